package com.talrora;

import android.content.Intent;

/**
 * Station screen on its own playlist manager.
 */
public class Shoutcastradio_1579437077_c80dc042f6 extends StationActivity
{
	String errorMessage;
	String infoTitle, infoArtist, infoSong, infoAlbum, infoComment, infoDescription;
	boolean infoLoaded;

	static void access$3100(Shoutcastradio_1579437077_c80dc042f6 activity, AudioItem item, LoadResult2 result)
	{
		activity.playStream(item, result, activity.errorMessage);
	}

	static void access$5200(Shoutcastradio_1579437077_c80dc042f6 activity)
	{
		activity.infoLoaded = false;
		activity.infoTitle = activity.infoArtist = activity.infoSong = activity.infoAlbum = activity.infoComment = activity.infoDescription = "";
	}

	static void access$5000(Shoutcastradio_1579437077_c80dc042f6 activity)
	{
		activity.infoText = activity.lines(R.string.label_station, activity.infoTitle, R.string.label_artist, activity.infoArtist,
			R.string.label_title, activity.infoSong, R.string.label_album, activity.infoAlbum,
			R.string.label_comment, activity.infoComment, R.string.label_description, activity.infoDescription);
	}

	static void access$5400(Shoutcastradio_1579437077_c80dc042f6 activity)
	{
		activity.refreshHeader(activity.infoLoaded);
	}

	@Override
	Intent createLoadIntent()
	{
		return Shoutcastradio_1579437077_c80dc042f6_PlaylistManager.createLoadIntent(this, playlistFile());
	}

	@Override
	String actionPrefix()
	{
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
		return new Shoutcastradio_1579437077_c80dc042f6$15(this, item);
	}

	@Override
	InfoCallback infoCallback(AudioItem item)
	{
		return new Shoutcastradio_1579437077_c80dc042f6$16(this, item);
	}

	@Override
	Runnable itemInfo(AudioItem item)
	{
		return new Shoutcastradio_1579437077_c80dc042f6$17(this, item);
	}

	@Override
	Runnable infoFailure()
	{
		return new Shoutcastradio_1579437077_c80dc042f6$18(this);
	}
}
