/*
 * Passes a finished stream load on to the activity for the item it was created with, and on
 * failure only notes the source.
 */
package com.talrora;

final class StreamLoadCallback implements ResourceLoader.LoadCallback {
    StreamLoadCallback(Shoutcastradio_1579437691_9fe53ce3d8 activity, AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(StreamLoadResult result) {
        outer.onStreamLoaded(item, result);
    }

    @Override
    public final void onError(String src, int state) {
        // Remember the source reported with these two load states
        if (state == ResourceLoader.ERROR_NOT_PLAYABLE  ||  state == ResourceLoader.ERROR_FETCH) {
            // Any other error state leaves loadingSource unchanged and reports nothing.
            outer.loadingSource = src;
        }
    }

    private final Shoutcastradio_1579437691_9fe53ce3d8 outer;
    private final AudioItem item;
}
