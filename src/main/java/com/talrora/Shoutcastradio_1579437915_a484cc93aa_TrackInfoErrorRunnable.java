/*
 * Runs when loading track info for the playing station fails. The track fields and the header are
 * left as they were.
 */
package com.talrora;

import android.widget.Toast;

/**
 * Tells the user that the track info could not be loaded.
 */
final class Shoutcastradio_1579437915_a484cc93aa_TrackInfoErrorRunnable implements Runnable {
	final Shoutcastradio_1579437915_a484cc93aa self;

	Shoutcastradio_1579437915_a484cc93aa_TrackInfoErrorRunnable(Shoutcastradio_1579437915_a484cc93aa outer) {
		self = outer;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed first, as in the success paths, then the long toast is shown.
		self.removeDialog(3);
		Toast.makeText(self, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
