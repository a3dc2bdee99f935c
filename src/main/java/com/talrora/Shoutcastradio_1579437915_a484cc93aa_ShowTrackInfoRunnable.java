/*
 * For a long-pressed station that is not playing, it fills the track fields from the item's title
 * and description and opens dialog 2.
 */
package com.talrora;

/**
 * Shows the track info dialog with only the item's own details.
 */
final class Shoutcastradio_1579437915_a484cc93aa_ShowTrackInfoRunnable implements Runnable {
	final Shoutcastradio_1579437915_a484cc93aa self;
	final AudioItem item;

	Shoutcastradio_1579437915_a484cc93aa_ShowTrackInfoRunnable(Shoutcastradio_1579437915_a484cc93aa outer, AudioItem item) {
		self = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		self.removeDialog(3);
		self.clearTrackInfo();
		// This runs while trackInfoReady is still false, so the header hides the info. The flag is
		// set only afterwards.
		self.updateControls();
		self.trackTitle = item.title;
		self.trackArtist = "";
		self.trackAlbum = "";
		self.trackGenre = "";
		self.trackComment = "";
		// The description comes from the item, so it is shown even with no loaded info.
		self.trackDescription = item.description;
		self.formatTrackInfo();
		self.trackInfoReady = true;
		self.showDialog(2);
	}
}
