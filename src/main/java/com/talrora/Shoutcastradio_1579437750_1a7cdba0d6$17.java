package com.talrora;

/**
 * Fallback that shows an item with only its title and location.
 */
final class Shoutcastradio_1579437750_1a7cdba0d6$17 implements Runnable {
  final Shoutcastradio_1579437750_1a7cdba0d6 this$0;

  final AudioItem val$item;

  Shoutcastradio_1579437750_1a7cdba0d6$17(Shoutcastradio_1579437750_1a7cdba0d6 paramActivity, AudioItem paramAudioItem) {
    this$0 = paramActivity;
    val$item = paramAudioItem;
  }

  @Override
  public final void run() {
    this$0.removeDialog(3);
    Shoutcastradio_1579437750_1a7cdba0d6.clearTrackInfo(this$0);
    // Here prepareDisplay runs before the track fields are filled and before infoReady is set, the
    // reverse of the info-loaded path.
    Shoutcastradio_1579437750_1a7cdba0d6.prepareDisplay(this$0);
    this$0.trackTitle = val$item.title;
    this$0.trackArtist = "";
    this$0.trackAlbum = "";
    this$0.trackGenre = "";
    this$0.trackComment = "";
    this$0.trackLocation = val$item.url;
    Shoutcastradio_1579437750_1a7cdba0d6.updateTrackViews(this$0);
    this$0.infoReady = true;
    this$0.showDialog(2);
  }
}
