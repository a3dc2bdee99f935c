/*
 * Fills the activity's info fields from the item and an optional lookup result, formats infoText,
 * and shows dialog 2 with infoReady already true.
 */
package com.talrora;

 final class ShoutcastradioTrackInfoCallback
	implements InfoCallback {

	ShoutcastradioTrackInfoCallback(ShoutcastradioActivity activity,
			AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	/**
	 * Fills the info fields, then shows dialog 2. A null result shows empty artist, title and
	 * album instead of values left from an earlier item.
	 */
	@Override
	public final void onInfoLoaded(LoadResult loadresult) {
		outer.removeDialog(3);
		outer.resetInfoDialogFields();
		outer.infoName = item.title;
		if (loadresult != null) {
			// The result's values are copied as given. If one of them is null inside a non-null
			// result, that field holds null rather than an empty string when formatInfoForDisplay
			// runs.
			outer.infoArtist = loadresult.artist;
			outer.infoTitle = loadresult.title;
			outer.infoAlbum = loadresult.album;
		} else {
			outer.infoArtist = "";
			outer.infoTitle = "";
			outer.infoAlbum = "";
		}
		outer.infoComment = "";
		outer.infoUrl = item.url;
		outer.formatInfoForDisplay();
		// All fields are set before the header refresh and before the dialog reads them.
		outer.infoReady = true;
		outer.updateControls();
		outer.showDialog(2);
	}

	final ShoutcastradioActivity outer;
	final AudioItem item;
}
