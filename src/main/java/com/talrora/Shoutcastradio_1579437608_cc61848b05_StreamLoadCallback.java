/*
 * Given to the resource loader for one item. A successful load goes to the owner's onStreamLoaded
 * with that item, and a not-playable or fetch error leaves its path in owner.failedUrl. The stored
 * path is what the owner hands to playStream on its next successful load.
 */
package com.talrora;

/** Callback for the outcome of loading the track currently playing on an item. */
        final class Shoutcastradio_1579437608_cc61848b05_StreamLoadCallback implements ResourceLoader.LoadCallback {

            /** The activity that requested the load. */
            final Shoutcastradio_1579437608_cc61848b05 owner;

            /** The item for which we are loading a track currently playing. */
            final AudioItem item;

            /**
             * Constructor for this class.
             * @param owner the activity that requested the load.
             * @param item the item for which we are loading the currently playing.
             */
            Shoutcastradio_1579437608_cc61848b05_StreamLoadCallback(Shoutcastradio_1579437608_cc61848b05 owner, AudioItem item) {
            	// The item is final and fixed per callback, so each load request needs its own
            	// instance to report the right item.
            	this.owner = owner;
            	this.item = item;
            } // end constructor

            @Override
            public void onLoaded(StreamLoadResult loadResult) {
            	// Forwards the item together with the load result to the owner, which handles
            	// both.
            	owner.onStreamLoaded(item, loadResult);
            }
            
            /**
             * Codes other than ERROR_NOT_PLAYABLE and ERROR_FETCH are ignored here, so failedUrl keeps its
             * previous value and nothing is shown to the user.
             */
            @Override
            public void onError(String path, int result) {
            	// remember the path for the error codes ERROR_NOT_PLAYABLE and ERROR_FETCH
            	if ((result == ResourceLoader.ERROR_NOT_PLAYABLE) || (result == ResourceLoader.ERROR_FETCH)) {
            		// Each qualifying error overwrites the previous path, and onLoaded does not
            		// clear it. The owner therefore keeps the most recent failure until another
            		// one replaces it.
            		owner.failedUrl = path;
            	} // end if
            } // end onError
        } // end class
