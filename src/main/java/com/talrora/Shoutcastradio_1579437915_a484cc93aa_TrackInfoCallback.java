/*
 * Runs when info for the playing station arrives. It rebuilds the track fields from the item and
 * the result, formats them, refreshes the header and opens dialog 2. showInfo uses it only when
 * the long-pressed item's url equals the playing one.
 */
package com.talrora;

/**
 * Shows the track info dialog once the item's info has been loaded.
 */
final class Shoutcastradio_1579437915_a484cc93aa_TrackInfoCallback implements InfoCallback {
	final Shoutcastradio_1579437915_a484cc93aa self;
	final AudioItem item;

	Shoutcastradio_1579437915_a484cc93aa_TrackInfoCallback(Shoutcastradio_1579437915_a484cc93aa outer, AudioItem item) {
		self = outer;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(LoadResult result) {
		// Closes progress dialog 3, which showInfo opened before the load.
		self.removeDialog(3);
		self.clearTrackInfo();
		self.trackTitle = item.title;
		// A null result clears artist, album and genre, so the dialog does not show values from a
		// previous track.
		if (result != null) {
			self.trackArtist = result.artist;
			self.trackAlbum = result.album;
			self.trackGenre = result.genre;
		} else {
			self.trackArtist = "";
			self.trackAlbum = "";
			self.trackGenre = "";
		}
		self.trackComment = "";
		// The description is taken from the item, not from the result.
		self.trackDescription = item.description;
		self.formatTrackInfo();
		// The flag is set before updateControls and showDialog(2) run.
		self.trackInfoReady = true;
		self.updateControls();
		self.showDialog(2);
	}
}
