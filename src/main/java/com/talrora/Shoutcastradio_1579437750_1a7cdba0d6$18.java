package com.talrora;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and leaves the track fields as they were.
 */
final class Shoutcastradio_1579437750_1a7cdba0d6$18 implements Runnable {
  final Shoutcastradio_1579437750_1a7cdba0d6 this$0;

  Shoutcastradio_1579437750_1a7cdba0d6$18(Shoutcastradio_1579437750_1a7cdba0d6 paramActivity) {
    this$0 = paramActivity;
  }

  @Override
  public final void run() {
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
