/*
 * One loader callback per item. A successful load is forwarded with its bound item to
 * onStreamLoaded. A not-playable or fetch error stores the reported url in the activity's
 * failedUrl for the next playStream call.
 */
package com.talrora;

final class Shoutcastradio_1579437077_c80dc042f6_StreamLoadCallback implements ResourceLoader.LoadCallback {
    final Shoutcastradio_1579437077_c80dc042f6 outer;
    final AudioItem item;

    Shoutcastradio_1579437077_c80dc042f6_StreamLoadCallback(Shoutcastradio_1579437077_c80dc042f6 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onLoaded(StreamLoadResult loaded) {
        // The loaded result goes to the outer activity together with the item this callback was
        // created for.
        outer.onStreamLoaded(item, loaded);
    }

    @Override
    public final void onError(String url, int code) {
        // Only ERROR_NOT_PLAYABLE and ERROR_FETCH store the url. Every other code is ignored.
        if(code == ResourceLoader.ERROR_NOT_PLAYABLE || code == ResourceLoader.ERROR_FETCH) {
            // A later qualifying error overwrites the earlier url, and onLoaded does not clear it.
            outer.failedUrl = url;
        }

    }
}
