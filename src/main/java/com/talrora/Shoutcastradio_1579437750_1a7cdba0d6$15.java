package com.talrora;

/**
 * Callback for a stream-info load on behalf of one item.
 */
final class Shoutcastradio_1579437750_1a7cdba0d6$15 implements ResourceLoader.LoadCallback {
  final Shoutcastradio_1579437750_1a7cdba0d6 this$0;

  final AudioItem val$item;

  Shoutcastradio_1579437750_1a7cdba0d6$15(Shoutcastradio_1579437750_1a7cdba0d6 paramActivity, AudioItem paramAudioItem) {
    this$0 = paramActivity;
    val$item = paramAudioItem;
  }

  @Override
  public final void onLoaded(LoadResult2 paramLoadResult2) {
    Shoutcastradio_1579437750_1a7cdba0d6.loadStreamInfo(this$0, val$item, paramLoadResult2);
  }

  @Override
  public final void onError(String paramString, int paramInt) {
    // Only ERROR_NOT_PLAYABLE and ERROR_FETCH record the url; all other codes are ignored.
    if ((paramInt == ResourceLoader.ERROR_NOT_PLAYABLE) || (paramInt == ResourceLoader.ERROR_FETCH))
      this$0.errorMessage = paramString;
  }
}
