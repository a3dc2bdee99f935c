/*
 * Shows dialog 2 using only the item's title and description, with no lookup result involved.
 */
package com.talrora;

final class Shoutcastradio_1579437077_c80dc042f6_ShowTrackInfoRunnable implements Runnable {
    final Shoutcastradio_1579437077_c80dc042f6 outer;
    final AudioItem item;

    Shoutcastradio_1579437077_c80dc042f6_ShowTrackInfoRunnable(Shoutcastradio_1579437077_c80dc042f6 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        // This mirrors the InfoCallback path when no result is available. Only the title and
        // description carry data; the rest are empty.
        outer.removeDialog(3);
        outer.clearTrackInfo();
        // updateControls runs right after clearTrackInfo, so refreshHeader receives false here.
        // infoLoaded becomes true only near the end of run, and no second refresh follows it.
        outer.updateControls();
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoSong = "";
        outer.infoAlbum = "";
        outer.infoComment = "";
        outer.infoDescription = item.description;
        outer.formatTrackInfo();
        outer.infoLoaded = true;
        // infoLoaded is set before the dialog is shown.
        outer.showDialog(2);
    }
}
