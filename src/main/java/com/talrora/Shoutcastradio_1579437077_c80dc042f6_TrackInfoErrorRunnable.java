/*
 * Runs when an info lookup fails: it removes dialog 3 and shows the unable_to_get_track_info
 * string as a long toast over the activity.
 */
package com.talrora;

import android.widget.Toast;

final class Shoutcastradio_1579437077_c80dc042f6_TrackInfoErrorRunnable implements Runnable {
    final Shoutcastradio_1579437077_c80dc042f6 outer;

    Shoutcastradio_1579437077_c80dc042f6_TrackInfoErrorRunnable(Shoutcastradio_1579437077_c80dc042f6 activity) {
        outer = activity;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
