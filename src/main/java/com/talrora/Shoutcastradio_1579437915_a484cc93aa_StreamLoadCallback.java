/*
 * Posts the outcome of a tapped station's load back to the screen, which plays the stream or shows
 * failedUrl in a toast.
 */
package com.talrora;

/**
 * Receives the result of loading the item's resource and remembers the URL
 * for the result codes ERROR_NOT_PLAYABLE and ERROR_FETCH.
 */
final class Shoutcastradio_1579437915_a484cc93aa_StreamLoadCallback implements ResourceLoader.LoadCallback {
	final Shoutcastradio_1579437915_a484cc93aa self;
	final AudioItem item;

	Shoutcastradio_1579437915_a484cc93aa_StreamLoadCallback(Shoutcastradio_1579437915_a484cc93aa outer, AudioItem item) {
		self = outer;
		this.item = item;
	}

	@Override
	public final void onLoaded(StreamLoadResult result) {
		// The item captured when the row was tapped is handed on, so the station that plays
		// matches the tap.
		self.onStreamLoaded(item, result);
	}

	/**
	 * Other result codes leave failedUrl unchanged, so an earlier recorded URL is not cleared.
	 */
	@Override
	public final void onError(String url, int result) {
		if (result == ResourceLoader.ERROR_NOT_PLAYABLE
				|| result == ResourceLoader.ERROR_FETCH) {
			self.failedUrl = url;
		}
	}
}
