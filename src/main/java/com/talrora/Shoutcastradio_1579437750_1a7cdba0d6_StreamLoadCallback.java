/*
 * Passes a tapped station's load result to the screen, which either plays the stream or, when the
 * result is null, reports the url that onError recorded here.
 */
package com.talrora;

/**
 * Callback for a stream load on behalf of one item.
 */
final class Shoutcastradio_1579437750_1a7cdba0d6_StreamLoadCallback implements ResourceLoader.LoadCallback {
  final Shoutcastradio_1579437750_1a7cdba0d6 outer;

  final AudioItem item;

  Shoutcastradio_1579437750_1a7cdba0d6_StreamLoadCallback(Shoutcastradio_1579437750_1a7cdba0d6 activity, AudioItem audioItem) {
    outer = activity;
    item = audioItem;
  }

  @Override
  public final void onLoaded(StreamLoadResult result) {
    // The item captured at tap time goes along, so the station that plays is the one tapped.
    outer.onStreamLoaded(item, result);
  }

  @Override
  public final void onError(String url, int code) {
    // Only ERROR_NOT_PLAYABLE and ERROR_FETCH record the url; all other codes are ignored.
    if ((code == ResourceLoader.ERROR_NOT_PLAYABLE) || (code == ResourceLoader.ERROR_FETCH))
      outer.failedUrl = url;
  }
}
