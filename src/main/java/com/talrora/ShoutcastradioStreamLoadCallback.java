/*
 * One callback is created per item and handed to the resource loader. A successful load goes to
 * onLoadSuccess with the item bound at construction. A fetch or not-playable error records its url
 * in the activity's failedUrl, which the next playStream call receives.
 */
package com.talrora;

 /**
  * Forwards stream load results to the activity for a single item.
  */
 final class ShoutcastradioStreamLoadCallback
		implements ResourceLoader.LoadCallback {

	ShoutcastradioStreamLoadCallback(ShoutcastradioActivity activity,
			AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onLoaded(StreamLoadResult loadresult) {
		outer.onLoadSuccess(item, loadresult);
	}

	@Override
	public final void onError(String url, int code) {
		// Only ERROR_FETCH and ERROR_NOT_PLAYABLE store the url. Other codes leave it unchanged.
		switch (code) {
		case ResourceLoader.ERROR_FETCH:
		case ResourceLoader.ERROR_NOT_PLAYABLE:
			outer.failedUrl = url;
			break;
		}
	}

	final ShoutcastradioActivity outer;
	final AudioItem item;
}
