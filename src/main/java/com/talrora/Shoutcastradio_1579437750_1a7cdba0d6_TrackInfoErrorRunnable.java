/*
 * Runs when loading info for the playing station fails. It closes the progress dialog and shows a
 * long toast.
 */
package com.talrora;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and leaves the track fields as they were.
 */
final class Shoutcastradio_1579437750_1a7cdba0d6_TrackInfoErrorRunnable implements Runnable {
  final Shoutcastradio_1579437750_1a7cdba0d6 outer;

  Shoutcastradio_1579437750_1a7cdba0d6_TrackInfoErrorRunnable(Shoutcastradio_1579437750_1a7cdba0d6 activity) {
    outer = activity;
  }

  @Override
  public final void run() {
    // Without this, the progress dialog from showInfo would stay open behind the toast.
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
