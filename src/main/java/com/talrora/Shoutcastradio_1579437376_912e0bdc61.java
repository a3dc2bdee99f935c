/*
 * Connects the shared station screen in StationActivity to
 * Shoutcastradio_1579437376_912e0bdc61_PlaylistManager, exposing its key prefix and loaded
 * playlist, and to four helper classes that write into this activity's fields. The stream callback
 * may store a url in failedUrl, which onStreamLoaded passes to playStream. The info helpers clear
 * the current* fields, refill them, build infoText, set dialogPending and show dialog 2.
 */
package com.talrora;

import android.content.Intent;

/**
 * Station screen on its own playlist manager.
 */
public class Shoutcastradio_1579437376_912e0bdc61 extends StationActivity
{
	/**
	 * Holds the url from the last not-playable or fetch error. It is null until such an error
	 * occurs and is passed unchanged to playStream.
	 */
	String failedUrl;
	String currentStation, currentTitle, currentArtist, currentAlbum, currentComment, currentDescription;
	/**
	 * Given to refreshHeader by updateControls. clearTrackInfo sets it to false, and the info
	 * helpers set it to true once infoText is built.
	 */
	boolean dialogPending;

	final void onStreamLoaded(AudioItem item, StreamLoadResult result)
	{
		playStream(item, result, failedUrl);
	}

	final void clearTrackInfo()
	{
		dialogPending = false;
		currentStation = currentTitle = currentArtist = currentAlbum = currentComment = currentDescription = "";
	}

	final void formatTrackInfo()
	{
		infoText = lines(R.string.label_station, currentStation, R.string.label_artist, currentArtist,
			R.string.label_title, currentTitle, R.string.label_album, currentAlbum,
			R.string.label_comment, currentComment, R.string.label_description, currentDescription);
	}

	final void updateControls()
	{
		refreshHeader(dialogPending);
	}

	@Override
	Intent createLoadIntent()
	{
		return Shoutcastradio_1579437376_912e0bdc61_PlaylistManager.createLoadIntent(this, playlistFile());
	}

	@Override
	String actionPrefix()
	{
		return Shoutcastradio_1579437376_912e0bdc61_PlaylistManager.getKeyPrefix();
	}

	@Override
	Playlist getPlaylist()
	{
		return Shoutcastradio_1579437376_912e0bdc61_PlaylistManager.getLoadedPlaylist();
	}

	@Override
	void setPlaylist(Playlist playlist)
	{
		Shoutcastradio_1579437376_912e0bdc61_PlaylistManager.setLoadedPlaylist(playlist);
	}

	@Override
	ResourceLoader.LoadCallback streamCallback(AudioItem item)
	{
		return new Shoutcastradio_1579437376_912e0bdc61_StreamLoadCallback(this, item);
	}

	@Override
	InfoCallback infoCallback(AudioItem item)
	{
		return new Shoutcastradio_1579437376_912e0bdc61_TrackInfoCallback(this, item);
	}

	@Override
	Runnable itemInfo(AudioItem item)
	{
		return new Shoutcastradio_1579437376_912e0bdc61_ShowTrackInfoRunnable(this, item);
	}

	@Override
	Runnable infoFailure()
	{
		return new Shoutcastradio_1579437376_912e0bdc61_TrackInfoErrorRunnable(this);
	}
}
