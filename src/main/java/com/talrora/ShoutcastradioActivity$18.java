package com.talrora;

import android.widget.Toast;

 final class ShoutcastradioActivity$18 implements Runnable {

	ShoutcastradioActivity$18(ShoutcastradioActivity activity) {
		outer = activity;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the toast is shown.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}

	final ShoutcastradioActivity outer;
}
