/*
 * Binds the shared station screen to Shoutcastradio_1579437825_bf0b46feec_PlaylistManager, another
 * screen's manager, so its load intent, action prefix and current playlist come from there. The
 * callbacks made by the factory methods write failedUrl and the track fields. formatTrackInfo
 * builds infoText from the fields, and updateControls shows or hides that text in the header
 * according to trackInfoReady.
 */
package com.talrora;

import android.content.Intent;

/**
 * Station screen on Shoutcastradio_1579437825_bf0b46feec_PlaylistManager.
 */
public class Shoutcastradio_1579437915_a484cc93aa extends StationActivity
{
	/**
	 * Recorded by the stream callback on a not-playable or fetch error and shown by playStream
	 * only when the result is null.
	 */
	String failedUrl;
	String trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackDescription;
	boolean trackInfoReady;

	final void onStreamLoaded(AudioItem item, StreamLoadResult result)
	{
		playStream(item, result, failedUrl);
	}

	final void clearTrackInfo()
	{
		trackInfoReady = false;
		// Empty strings make lines leave out each field until it is set.
		trackTitle = trackArtist = trackAlbum = trackGenre = trackComment = trackDescription = "";
	}

	final void formatTrackInfo()
	{
		// The item's description goes on the last line; any empty field gives no line.
		infoText = lines(R.string.label_station, trackTitle, R.string.label_artist, trackArtist,
			R.string.label_album, trackAlbum, R.string.label_genre, trackGenre,
			R.string.label_comment, trackComment, R.string.label_description, trackDescription);
	}

	final void updateControls()
	{
		// The header row shows infoText only while the flag is true.
		refreshHeader(trackInfoReady);
	}

	@Override
	Intent createLoadIntent()
	{
		return Shoutcastradio_1579437825_bf0b46feec_PlaylistManager.createLoadIntent(this, playlistFile());
	}

	@Override
	String actionPrefix()
	{
		return Shoutcastradio_1579437825_bf0b46feec_PlaylistManager.getActionPrefix();
	}

	@Override
	Playlist getPlaylist()
	{
		return Shoutcastradio_1579437825_bf0b46feec_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setPlaylist(Playlist playlist)
	{
		Shoutcastradio_1579437825_bf0b46feec_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	ResourceLoader.LoadCallback streamCallback(AudioItem item)
	{
		return new Shoutcastradio_1579437915_a484cc93aa_StreamLoadCallback(this, item);
	}

	@Override
	InfoCallback infoCallback(AudioItem item)
	{
		return new Shoutcastradio_1579437915_a484cc93aa_TrackInfoCallback(this, item);
	}

	@Override
	Runnable itemInfo(AudioItem item)
	{
		return new Shoutcastradio_1579437915_a484cc93aa_ShowTrackInfoRunnable(this, item);
	}

	@Override
	Runnable infoFailure()
	{
		return new Shoutcastradio_1579437915_a484cc93aa_TrackInfoErrorRunnable(this);
	}
}
