package com.talrora;

import android.content.Intent;

/**
 * Station screen on Shoutcastradio_1579437825_bf0b46feec_PlaylistManager.
 */
public class Shoutcastradio_1579437915_a484cc93aa extends StationActivity
{
	String failedUrl;
	String trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackDescription;
	boolean trackInfoReady;

	static void access$3100(Shoutcastradio_1579437915_a484cc93aa activity, AudioItem item, LoadResult2 result)
	{
		activity.playStream(item, result, activity.failedUrl);
	}

	static void access$5200(Shoutcastradio_1579437915_a484cc93aa activity)
	{
		activity.trackInfoReady = false;
		activity.trackTitle = activity.trackArtist = activity.trackAlbum = activity.trackGenre = activity.trackComment = activity.trackDescription = "";
	}

	static void access$5000(Shoutcastradio_1579437915_a484cc93aa activity)
	{
		activity.infoText = activity.lines(R.string.label_station, activity.trackTitle, R.string.label_artist, activity.trackArtist,
			R.string.label_album, activity.trackAlbum, R.string.label_genre, activity.trackGenre,
			R.string.label_comment, activity.trackComment, R.string.label_description, activity.trackDescription);
	}

	static void access$5400(Shoutcastradio_1579437915_a484cc93aa activity)
	{
		activity.refreshHeader(activity.trackInfoReady);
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
		return new Shoutcastradio_1579437915_a484cc93aa$15(this, item);
	}

	@Override
	InfoCallback infoCallback(AudioItem item)
	{
		return new Shoutcastradio_1579437915_a484cc93aa$16(this, item);
	}

	@Override
	Runnable itemInfo(AudioItem item)
	{
		return new Shoutcastradio_1579437915_a484cc93aa$17(this, item);
	}

	@Override
	Runnable infoFailure()
	{
		return new Shoutcastradio_1579437915_a484cc93aa$18(this);
	}
}
