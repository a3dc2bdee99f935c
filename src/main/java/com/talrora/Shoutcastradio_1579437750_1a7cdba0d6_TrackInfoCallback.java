/*
 * Runs when info for the playing station's stream arrives. It rebuilds the screen's track fields
 * from the item and the result, formats them into infoText and opens dialog 2. showInfo hands it
 * to ResourceLoader.loadInfo only when the long-pressed item's url equals the playing one.
 */
package com.talrora;

/**
 * Fills the track fields for one item from loaded info.
 */
final class Shoutcastradio_1579437750_1a7cdba0d6_TrackInfoCallback implements InfoCallback {
  final Shoutcastradio_1579437750_1a7cdba0d6 outer;

  final AudioItem item;

  Shoutcastradio_1579437750_1a7cdba0d6_TrackInfoCallback(Shoutcastradio_1579437750_1a7cdba0d6 activity, AudioItem audioItem) {
    outer = activity;
    item = audioItem;
  }

  @Override
  public final void onInfoLoaded(LoadResult result) {
    // Dialog 3 is the progress dialog opened by showInfo.
    outer.removeDialog(3);
    outer.clearTrackInfo();
    outer.trackTitle = item.title;
    // A null result leaves artist, album and genre blank. Title and location always come from the
    // item.
    if (result != null) {
      outer.trackArtist = result.artist;
      outer.trackAlbum = result.album;
      outer.trackGenre = result.genre;
    } else {
      outer.trackArtist = "";
      outer.trackAlbum = "";
      outer.trackGenre = "";
    }
    // On this path the comment is always blank, so lines drops it.
    outer.trackComment = "";
    outer.trackLocation = item.url;
    outer.updateTrackViews();
    // infoReady is set after the views are updated and before prepareDisplay and showDialog(2)
    // run.
    outer.infoReady = true;
    outer.prepareDisplay();
    outer.showDialog(2);
  }
}
