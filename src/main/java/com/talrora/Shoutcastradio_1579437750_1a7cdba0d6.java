package com.talrora;

import android.content.Intent;

/**
 * Station screen on ShoutcastradioPlaylistManager, whose action prefix is this screen's.
 */
public class Shoutcastradio_1579437750_1a7cdba0d6 extends StationActivity
{
	String errorMessage;
	String trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackLocation;
	boolean infoReady;

	static void loadStreamInfo(Shoutcastradio_1579437750_1a7cdba0d6 activity, AudioItem item, LoadResult2 result)
	{
		activity.playStream(item, result, activity.errorMessage);
	}

	static void clearTrackInfo(Shoutcastradio_1579437750_1a7cdba0d6 activity)
	{
		activity.infoReady = false;
		activity.trackTitle = activity.trackArtist = activity.trackAlbum = activity.trackGenre = activity.trackComment = activity.trackLocation = "";
	}

	static void updateTrackViews(Shoutcastradio_1579437750_1a7cdba0d6 activity)
	{
		activity.infoText = activity.lines(R.string.label_station, activity.trackTitle, R.string.label_artist, activity.trackArtist,
			R.string.label_album, activity.trackAlbum, R.string.label_genre, activity.trackGenre,
			R.string.label_comment, activity.trackComment, R.string.label_url, activity.trackLocation);
	}

	static void prepareDisplay(Shoutcastradio_1579437750_1a7cdba0d6 activity)
	{
		activity.refreshHeader(activity.infoReady);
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
		return new Shoutcastradio_1579437750_1a7cdba0d6$15(this, item);
	}

	@Override
	InfoCallback infoCallback(AudioItem item)
	{
		return new Shoutcastradio_1579437750_1a7cdba0d6$16(this, item);
	}

	@Override
	Runnable itemInfo(AudioItem item)
	{
		return new Shoutcastradio_1579437750_1a7cdba0d6$17(this, item);
	}

	@Override
	Runnable infoFailure()
	{
		return new Shoutcastradio_1579437750_1a7cdba0d6$18(this);
	}
}
