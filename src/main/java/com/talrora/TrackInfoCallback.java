/*
 * Once track info arrives, fills the activity's track-info fields from the item and the loaded
 * artist, album and genre, then removes dialog 3 and shows dialog 2.
 */
package com.talrora;

final class TrackInfoCallback implements InfoCallback {
    TrackInfoCallback(Shoutcastradio_1579437691_9fe53ce3d8 activity, AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(final LoadResult info) {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and genre left blank.
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoGenre = info.genre;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoGenre = "";
        }
        outer.trackInfoComment = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfo();
        outer.trackInfoAvailable = true;
        // Runs after trackInfoAvailable is set true, so the controls see the info as available.
        outer.updateControls();
        outer.showDialog(2);
    }

    private final Shoutcastradio_1579437691_9fe53ce3d8 outer;
    private final AudioItem item;
}
