/*
 * Runs when an info lookup fails: it drops the owner's dialog 3 and reports the failure with the
 * unable_to_get_track_info string as a long toast. It writes no dialog fields and leaves
 * dialogPending unchanged.
 */
package com.talrora;

import android.widget.Toast;

/** Shows an error message to the user when the track info could not be retrieved. */
        final class Shoutcastradio_1579437608_cc61848b05_TrackInfoErrorRunnable implements Runnable {

            /** The activity that shows the message. */
            final Shoutcastradio_1579437608_cc61848b05 owner;

            Shoutcastradio_1579437608_cc61848b05_TrackInfoErrorRunnable(Shoutcastradio_1579437608_cc61848b05 owner) {
            	this.owner = owner;
            } // end constructor

            @Override
            public void run() {
            	// Dialog 3 is removed before the long toast, so it does not stay on screen over
            	// the error.
            	owner.removeDialog(3);
            	// The owner activity serves as the toast's context.
            	Toast.makeText(owner, R.string.unable_to_get_track_info, 
            									Toast.LENGTH_LONG).show();
            } // end run method
        } // end class
