/*
 * Binds the shared station screen to Shoutcastradio_1579437691_9fe53ce3d8_PlaylistManager and
 * keeps the track fields behind the info dialog and the header. The manager's static methods
 * supply the load intent, the action prefix and the current playlist. Each factory method passes
 * this screen and the item to a new callback or runnable. clearTrackInfo resets the fields
 * together, updateTrackInfo turns them into StationActivity.infoText, and updateControls passes
 * the ready flag on to the header.
 */
package com.talrora;

import android.content.Intent;

/**
 * Station screen on its own playlist manager, with named callback classes.
 */
public class Shoutcastradio_1579437691_9fe53ce3d8 extends StationActivity
{
	/**
	 * Passed to playStream, which shows it in the failure toast only when the stream result is
	 * null.
	 */
	String loadingSource;
	String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoGenre, trackInfoComment, trackInfoDescription;
	/**
	 * Passed to refreshHeader, so it decides whether the header row shows infoText.
	 */
	boolean trackInfoAvailable;

	final void onStreamLoaded(AudioItem item, StreamLoadResult result)
	{
		playStream(item, result, loadingSource);
	}

	final void clearTrackInfo()
	{
		trackInfoAvailable = false;
		// Empty strings rather than null, so lines leaves out every field until it is filled.
		trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoGenre = trackInfoComment = trackInfoDescription = "";
	}

	final void updateTrackInfo()
	{
		// Only fields that are not empty give a line, so a track with just a title yields a single
		// line.
		infoText = lines(R.string.label_station, trackInfoTitle, R.string.label_artist, trackInfoArtist,
			R.string.label_album, trackInfoAlbum, R.string.label_genre, trackInfoGenre,
			R.string.label_comment, trackInfoComment, R.string.label_description, trackInfoDescription);
	}

	final void updateControls()
	{
		refreshHeader(trackInfoAvailable);
	}

	@Override
	Intent createLoadIntent()
	{
		return Shoutcastradio_1579437691_9fe53ce3d8_PlaylistManager.createLoadIntent(this, playlistFile());
	}

	@Override
	String actionPrefix()
	{
		return Shoutcastradio_1579437691_9fe53ce3d8_PlaylistManager.getActionPrefix();
	}

	@Override
	Playlist getPlaylist()
	{
		return Shoutcastradio_1579437691_9fe53ce3d8_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setPlaylist(Playlist playlist)
	{
		Shoutcastradio_1579437691_9fe53ce3d8_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	ResourceLoader.LoadCallback streamCallback(AudioItem item)
	{
		return new StreamLoadCallback(this, item);
	}

	@Override
	InfoCallback infoCallback(AudioItem item)
	{
		return new TrackInfoCallback(this, item);
	}

	@Override
	Runnable itemInfo(AudioItem item)
	{
		return new ShowTrackInfoRunnable(this, item);
	}

	@Override
	Runnable infoFailure()
	{
		return new TrackInfoErrorRunnable(this);
	}
}
