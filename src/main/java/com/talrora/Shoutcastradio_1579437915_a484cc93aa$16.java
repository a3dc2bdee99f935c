package com.talrora;

/**
 * Shows the track info dialog once the item's info has been loaded.
 */
final class Shoutcastradio_1579437915_a484cc93aa$16 implements InfoCallback {
	final Shoutcastradio_1579437915_a484cc93aa self;
	final AudioItem item;

	Shoutcastradio_1579437915_a484cc93aa$16(Shoutcastradio_1579437915_a484cc93aa outer, AudioItem item) {
		self = outer;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(LoadResult result) {
		self.removeDialog(3);
		Shoutcastradio_1579437915_a484cc93aa.access$5200(self);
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
		self.trackDescription = item.description;
		Shoutcastradio_1579437915_a484cc93aa.access$5000(self);
		// The flag is set before access$5400 and showDialog(2) run.
		self.trackInfoReady = true;
		Shoutcastradio_1579437915_a484cc93aa.access$5400(self);
		self.showDialog(2);
	}
}
