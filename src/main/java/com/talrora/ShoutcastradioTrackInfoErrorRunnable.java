/*
 * Runs when an info lookup fails: it removes dialog 3 and shows the unable_to_get_track_info
 * message as a long toast on the activity.
 */
package com.talrora;

import android.widget.Toast;

 final class ShoutcastradioTrackInfoErrorRunnable implements Runnable {

	ShoutcastradioTrackInfoErrorRunnable(ShoutcastradioActivity activity) {
		outer = activity;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// Dialog 3 is removed before the toast is shown.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final ShoutcastradioActivity outer;
}
