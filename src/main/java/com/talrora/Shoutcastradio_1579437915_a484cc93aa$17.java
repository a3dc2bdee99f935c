package com.talrora;

/**
 * Shows the track info dialog with only the item's own details.
 */
final class Shoutcastradio_1579437915_a484cc93aa$17 implements Runnable {
	final Shoutcastradio_1579437915_a484cc93aa self;
	final AudioItem item;

	Shoutcastradio_1579437915_a484cc93aa$17(Shoutcastradio_1579437915_a484cc93aa outer, AudioItem item) {
		self = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		self.removeDialog(3);
		Shoutcastradio_1579437915_a484cc93aa.access$5200(self);
		Shoutcastradio_1579437915_a484cc93aa.access$5400(self);
		self.trackTitle = item.title;
		self.trackArtist = "";
		self.trackAlbum = "";
		self.trackGenre = "";
		self.trackComment = "";
		self.trackDescription = item.description;
		Shoutcastradio_1579437915_a484cc93aa.access$5000(self);
		self.trackInfoReady = true;
		self.showDialog(2);
	}
}
