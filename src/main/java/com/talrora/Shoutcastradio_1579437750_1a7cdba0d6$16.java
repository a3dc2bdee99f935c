package com.talrora;

/**
 * Fills the track fields for one item from loaded info.
 */
final class Shoutcastradio_1579437750_1a7cdba0d6$16 implements InfoCallback {
  final Shoutcastradio_1579437750_1a7cdba0d6 this$0;

  final AudioItem val$item;

  Shoutcastradio_1579437750_1a7cdba0d6$16(Shoutcastradio_1579437750_1a7cdba0d6 paramActivity, AudioItem paramAudioItem) {
    this$0 = paramActivity;
    val$item = paramAudioItem;
  }

  @Override
  public final void onInfoLoaded(LoadResult paramLoadResult) {
    this$0.removeDialog(3);
    Shoutcastradio_1579437750_1a7cdba0d6.clearTrackInfo(this$0);
    this$0.trackTitle = val$item.title;
    // A null result leaves artist, album and genre blank. Title and location always come from the
    // item.
    if (paramLoadResult != null) {
      this$0.trackArtist = paramLoadResult.artist;
      this$0.trackAlbum = paramLoadResult.album;
      this$0.trackGenre = paramLoadResult.genre;
    } else {
      this$0.trackArtist = "";
      this$0.trackAlbum = "";
      this$0.trackGenre = "";
    }
    this$0.trackComment = "";
    this$0.trackLocation = val$item.url;
    Shoutcastradio_1579437750_1a7cdba0d6.updateTrackViews(this$0);
    // infoReady is set after the views are updated and before prepareDisplay and showDialog(2)
    // run.
    this$0.infoReady = true;
    Shoutcastradio_1579437750_1a7cdba0d6.prepareDisplay(this$0);
    this$0.showDialog(2);
  }
}
