/*
 * Handles a finished info lookup. It clears the activity's track fields, fills them from the item
 * and the optional result, and rebuilds infoText. Only then does it set infoLoaded, refresh the
 * header and show dialog 2.
 */
package com.talrora;

final class Shoutcastradio_1579437077_c80dc042f6_TrackInfoCallback implements InfoCallback {
    final Shoutcastradio_1579437077_c80dc042f6 outer;
    final AudioItem item;

    Shoutcastradio_1579437077_c80dc042f6_TrackInfoCallback(Shoutcastradio_1579437077_c80dc042f6 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onInfoLoaded(LoadResult result) {
        outer.removeDialog(3);
        // clearTrackInfo first sets infoLoaded to false, so the flag stays false while the fields
        // are rewritten.
        outer.clearTrackInfo();
        outer.infoTitle = item.title;
        // A null result leaves empty strings rather than nulls in the artist, song and album
        // fields.
        if(result != null) {
            // Result values are copied as they are, so a null artist, title or album inside a
            // non-null result stays null.
            outer.infoArtist = result.artist;
            outer.infoSong = result.title;
            outer.infoAlbum = result.album;
        } else {
            outer.infoArtist = "";
            outer.infoSong = "";
            outer.infoAlbum = "";
        }

        // The comment is always cleared, and the description always comes from the item itself.
        outer.infoComment = "";
        outer.infoDescription = item.description;
        outer.formatTrackInfo();
        // The fields are filled and the flag is set before dialog 2 is shown.
        outer.infoLoaded = true;
        outer.updateControls();
        outer.showDialog(2);
    }
}
