/*
 * Binds the shared station screen to ShoutcastradioPlaylistManager and holds the track fields for
 * this screen's info dialog and header. The callbacks and runnables made by the four factory
 * methods write failedUrl and the track fields directly. updateTrackViews then turns the fields
 * into infoText, and prepareDisplay shows or hides that text in the header according to infoReady.
 */
package com.talrora;

import android.content.Intent;

/**
 * Station screen on ShoutcastradioPlaylistManager, whose action prefix is this screen's.
 */
public class Shoutcastradio_1579437750_1a7cdba0d6 extends StationActivity
{
	/**
	 * Set by the stream callback on a not-playable or fetch error and shown by playStream when the
	 * result is null; it keeps its last value across taps.
	 */
	String failedUrl;
	String trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackLocation;
	boolean infoReady;

	final void onStreamLoaded(AudioItem item, StreamLoadResult result)
	{
		playStream(item, result, failedUrl);
	}

	final void clearTrackInfo()
	{
		infoReady = false;
		// Empty strings make lines skip each field until it is filled.
		trackTitle = trackArtist = trackAlbum = trackGenre = trackComment = trackLocation = "";
	}

	final void updateTrackViews()
	{
		// The location appears under the url label; empty fields are left out of the text.
		infoText = lines(R.string.label_station, trackTitle, R.string.label_artist, trackArtist,
			R.string.label_album, trackAlbum, R.string.label_genre, trackGenre,
			R.string.label_comment, trackComment, R.string.label_url, trackLocation);
	}

	final void prepareDisplay()
	{
		refreshHeader(infoReady);
	}

	@Override
	Intent createLoadIntent()
	{
		return ShoutcastradioPlaylistManager.createLoadIntent(this, playlistFile());
	}

	@Override
	String actionPrefix()
	{
		return ShoutcastradioPlaylistManager.getActionPrefix();
	}

	@Override
	Playlist getPlaylist()
	{
		return ShoutcastradioPlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setPlaylist(Playlist playlist)
	{
		ShoutcastradioPlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	ResourceLoader.LoadCallback streamCallback(AudioItem item)
	{
		return new Shoutcastradio_1579437750_1a7cdba0d6_StreamLoadCallback(this, item);
	}

	@Override
	InfoCallback infoCallback(AudioItem item)
	{
		return new Shoutcastradio_1579437750_1a7cdba0d6_TrackInfoCallback(this, item);
	}

	@Override
	Runnable itemInfo(AudioItem item)
	{
		return new Shoutcastradio_1579437750_1a7cdba0d6_ShowTrackInfoRunnable(this, item);
	}

	@Override
	Runnable infoFailure()
	{
		return new Shoutcastradio_1579437750_1a7cdba0d6_TrackInfoErrorRunnable(this);
	}
}
