/*
 * Handles a finished station-info lookup for one item. It clears the owner's dialog fields and
 * fills station and description from the item. Title, artist and album come from the result when
 * there is one. It then builds infoText, flags dialogPending, refreshes the header and shows
 * dialog 2.
 */
package com.talrora;

/** Callback for the station info of an item; fills in the values of the track info dialog and shows it. */
        final class Shoutcastradio_1579437376_912e0bdc61_TrackInfoCallback implements InfoCallback {

            /** The activity that requested the info. */
            final Shoutcastradio_1579437376_912e0bdc61 owner;

            /** The item for which we are loading a station. */
            final AudioItem item;

            /**
             * Constructor for this class.
             * @param owner the activity that requested the info.
             * @param item the item for which we are loading a station.
             */
            Shoutcastradio_1579437376_912e0bdc61_TrackInfoCallback(Shoutcastradio_1579437376_912e0bdc61 owner, AudioItem item) {
            	this.owner = owner;
            	this.item = item;
            } // end constructor

			@Override
			public void onInfoLoaded(LoadResult info) {
            	// Dialog 3 is removed first, so it is no longer on screen when dialog 2 is shown
            	// below.
            	owner.removeDialog(3);
            	// clearTrackInfo also sets dialogPending to false, so it stays false until every
            	// field below has been written.
            	owner.clearTrackInfo();
                // update the values displayed in the dialog
            	owner.currentStation = item.title;
            	// Without station info the track fields are blanked, so values left over from an
            	// earlier item are never shown for this one.
            	if (info != null) {
            		// The result's values are copied unchanged, so a null title, artist or album
            		// in a non-null result reaches formatTrackInfo as null.
            		owner.currentTitle = info.title;
            		owner.currentArtist = info.artist;
            		owner.currentAlbum = info.album;
            	} else {
            		owner.currentTitle = "";
            		owner.currentArtist = "";
            		owner.currentAlbum = "";
                } // end if - we found info for the station
            	// The comment is always cleared, whether or not info was found.
            	owner.currentComment = "";
            	owner.currentDescription = item.description;
            	// The dialog fields must all be set before the dialog is flagged and shown below.
            	owner.formatTrackInfo();
            	// flag that the dialog is being shown
                owner.dialogPending = true;
            	// This runs after dialogPending is set, so refreshHeader receives true on this
            	// path.
            	owner.updateControls();
                // show the dialog
                owner.showDialog(2);
			} // end onInfoLoaded method
        } // end class
