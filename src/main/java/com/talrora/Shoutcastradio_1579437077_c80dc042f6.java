/*
 * Connects the shared station screen in StationActivity to
 * Shoutcastradio_1579437077_c80dc042f6_PlaylistManager and to four helper classes that write into
 * this activity's fields. A load error may leave a url in failedUrl, which onStreamLoaded passes
 * to playStream. The info helpers clear the six info fields, fill them, build infoText, set
 * infoLoaded and show dialog 2.
 */
package com.talrora;

import android.content.Intent;

/**
 * Station screen on its own playlist manager.
 */
public class Shoutcastradio_1579437077_c80dc042f6 extends StationActivity
{
	/**
	 * Set by the stream callback on fetch or not-playable errors and handed unchanged to
	 * playStream. It is null until the first such error.
	 */
	String failedUrl;
	String infoTitle, infoArtist, infoSong, infoAlbum, infoComment, infoDescription;
	/**
	 * Passed to refreshHeader by updateControls. clearTrackInfo sets it to false, and the info
	 * helpers set it to true after infoText is built.
	 */
	boolean infoLoaded;

	final void onStreamLoaded(AudioItem item, StreamLoadResult result)
	{
		playStream(item, result, failedUrl);
	}

	final void clearTrackInfo()
	{
		infoLoaded = false;
		infoTitle = infoArtist = infoSong = infoAlbum = infoComment = infoDescription = "";
	}

	final void formatTrackInfo()
	{
		infoText = lines(R.string.label_station, infoTitle, R.string.label_artist, infoArtist,
			R.string.label_title, infoSong, R.string.label_album, infoAlbum,
			R.string.label_comment, infoComment, R.string.label_description, infoDescription);
	}

	final void updateControls()
	{
		refreshHeader(infoLoaded);
	}

	@Override
	Intent createLoadIntent()
	{
		return Shoutcastradio_1579437077_c80dc042f6_PlaylistManager.createLoadIntent(this, playlistFile());
	}

	@Override
	String actionPrefix()
	{
		// The prefix is the manager's preferences name with a trailing dot, so a name of "radio"
		// gives "radio.".
		return Shoutcastradio_1579437077_c80dc042f6_PlaylistManager.getPreferencesName() + ".";
	}

	@Override
	Playlist getPlaylist()
	{
		return Shoutcastradio_1579437077_c80dc042f6_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setPlaylist(Playlist playlist)
	{
		Shoutcastradio_1579437077_c80dc042f6_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	ResourceLoader.LoadCallback streamCallback(AudioItem item)
	{
		return new Shoutcastradio_1579437077_c80dc042f6_StreamLoadCallback(this, item);
	}

	@Override
	InfoCallback infoCallback(AudioItem item)
	{
		return new Shoutcastradio_1579437077_c80dc042f6_TrackInfoCallback(this, item);
	}

	@Override
	Runnable itemInfo(AudioItem item)
	{
		return new Shoutcastradio_1579437077_c80dc042f6_ShowTrackInfoRunnable(this, item);
	}

	@Override
	Runnable infoFailure()
	{
		return new Shoutcastradio_1579437077_c80dc042f6_TrackInfoErrorRunnable(this);
	}
}
