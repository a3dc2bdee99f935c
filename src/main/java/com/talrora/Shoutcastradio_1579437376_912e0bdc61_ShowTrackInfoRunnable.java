/*
 * Fills the owner's dialog fields from the item alone, taking the station from its title and the
 * description from its description, builds infoText, and shows dialog 2.
 */
package com.talrora;

/** Fills in the values of the track info dialog without station info and shows it. */
        final class Shoutcastradio_1579437376_912e0bdc61_ShowTrackInfoRunnable implements Runnable {

            /** The activity that shows the dialog. */
            final Shoutcastradio_1579437376_912e0bdc61 owner;

            /** The item for which we are loading a station. */
            final AudioItem item;

            /**
             * Constructor for this class.
             * @param owner the activity that shows the dialog.
             * @param item the item for which we are loading a station.
             */
            Shoutcastradio_1579437376_912e0bdc61_ShowTrackInfoRunnable(Shoutcastradio_1579437376_912e0bdc61 owner, AudioItem item) {
            	this.owner = owner;
            	this.item = item;
            } // end constructor

			@Override
			public void run() {
            	// Same steps as the station-info callback with no info: dialog 3 is removed before
            	// dialog 2 is shown.
            	owner.removeDialog(3);
            	// clearTrackInfo blanks all six fields and sets dialogPending to false before any
            	// field is refilled.
            	owner.clearTrackInfo();
            	// This is called right after clearTrackInfo, so refreshHeader is given false.
            	// Unlike the info callback, no refresh follows once dialogPending turns true.
            	owner.updateControls();
                // update the values displayed in the dialog
            	owner.currentStation = item.title;
        		// No station info exists on this path, so title, artist and album are always blank
        		// and only station and description are filled.
        		owner.currentTitle = "";
        		owner.currentArtist = "";
        		owner.currentAlbum = "";
            	owner.currentComment = "";
            	// item.description is copied as is, so if it is null, currentDescription is null
            	// when formatTrackInfo runs.
            	owner.currentDescription = item.description;
            	// Runs after all the fields are set, before the dialog is flagged and shown.
            	owner.formatTrackInfo();
            	// flag that the dialog is being shown
                owner.dialogPending = true;
                // show the dialog
                owner.showDialog(2);
			} // end run method
        } // end class
