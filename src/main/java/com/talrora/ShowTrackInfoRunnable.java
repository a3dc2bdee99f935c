/*
 * Fills the activity's track-info fields from the AudioItem alone, leaving artist, album, genre
 * and comment blank, then removes dialog 3 and shows dialog 2.
 */
package com.talrora;

final class ShowTrackInfoRunnable implements Runnable {
    final Shoutcastradio_1579437691_9fe53ce3d8 outer;
    final AudioItem item;

    ShowTrackInfoRunnable(Shoutcastradio_1579437691_9fe53ce3d8 activity, AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        // Controls are updated here while trackInfoAvailable still holds its earlier value, since
        // it is set true only further down.
        outer.updateControls();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoGenre = "";
        outer.trackInfoComment = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfo();
        outer.trackInfoAvailable = true;
        outer.showDialog(2);
    }
}
