package com.talrora;

import android.widget.Toast;

final class Shoutcastradio_1579437077_c80dc042f6$18 implements Runnable {
    final Shoutcastradio_1579437077_c80dc042f6 outer;

    Shoutcastradio_1579437077_c80dc042f6$18(Shoutcastradio_1579437077_c80dc042f6 activity) {
        outer = activity;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
