/*
 * Fills this screen's track fields for a long-pressed station that is not playing, using only the
 * item's title and url, and then opens dialog 2. showInfo posts it through the handler after
 * opening progress dialog 3.
 */
package com.talrora;

/**
 * Fallback that shows an item with only its title and location.
 */
final class Shoutcastradio_1579437750_1a7cdba0d6_ShowTrackInfoRunnable implements Runnable {
  final Shoutcastradio_1579437750_1a7cdba0d6 outer;

  final AudioItem item;

  Shoutcastradio_1579437750_1a7cdba0d6_ShowTrackInfoRunnable(Shoutcastradio_1579437750_1a7cdba0d6 activity, AudioItem audioItem) {
    outer = activity;
    item = audioItem;
  }

  @Override
  public final void run() {
    // Closes the progress dialog that showInfo opened.
    outer.removeDialog(3);
    outer.clearTrackInfo();
    // Here prepareDisplay runs before the track fields are filled and before infoReady is set, the
    // reverse of the info-loaded path.
    outer.prepareDisplay();
    outer.trackTitle = item.title;
    outer.trackArtist = "";
    outer.trackAlbum = "";
    outer.trackGenre = "";
    outer.trackComment = "";
    outer.trackLocation = item.url;
    outer.updateTrackViews();
    // Because this flag is set after prepareDisplay, the header refresh above ran while it was
    // still false.
    outer.infoReady = true;
    outer.showDialog(2);
  }
}
