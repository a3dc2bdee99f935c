/*
 * Fills the activity's info fields from the item alone, using its title as the name and its url as
 * the URL, then formats them and shows dialog 2. Artist, title, album and comment are all set
 * empty.
 */
package com.talrora;

 final class ShoutcastradioShowTrackInfoRunnable implements Runnable {

	ShoutcastradioShowTrackInfoRunnable(ShoutcastradioActivity activity,
			AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	/**
	 * Same info dialog as the lookup callback, with no track data. Here the header refresh runs
	 * before the name and URL are set.
	 */
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.resetInfoDialogFields();
		outer.updateControls();
		outer.infoName = item.title;
		outer.infoArtist = "";
		outer.infoTitle = "";
		outer.infoAlbum = "";
		outer.infoComment = "";
		outer.infoUrl = item.url;
		outer.formatInfoForDisplay();
		outer.infoReady = true;
		outer.showDialog(2);
	}

	final ShoutcastradioActivity outer;
	final AudioItem item;
}
