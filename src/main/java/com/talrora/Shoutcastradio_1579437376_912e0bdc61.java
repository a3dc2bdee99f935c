package com.talrora;

import android.content.Intent;

/**
 * Station screen on its own playlist manager.
 */
public class Shoutcastradio_1579437376_912e0bdc61 extends StationActivity
{
	String metadataUrl;
	String currentStation, currentTitle, currentArtist, currentAlbum, currentComment, currentDescription;
	boolean dialogPending;

	static void access$3100(Shoutcastradio_1579437376_912e0bdc61 activity, AudioItem item, LoadResult2 result)
	{
		activity.playStream(item, result, activity.metadataUrl);
	}

	static void access$5200(Shoutcastradio_1579437376_912e0bdc61 activity)
	{
		activity.dialogPending = false;
		activity.currentStation = activity.currentTitle = activity.currentArtist = activity.currentAlbum = activity.currentComment = activity.currentDescription = "";
	}

	static void access$5000(Shoutcastradio_1579437376_912e0bdc61 activity)
	{
		activity.infoText = activity.lines(R.string.label_station, activity.currentStation, R.string.label_artist, activity.currentArtist,
			R.string.label_title, activity.currentTitle, R.string.label_album, activity.currentAlbum,
			R.string.label_comment, activity.currentComment, R.string.label_description, activity.currentDescription);
	}

	static void access$5400(Shoutcastradio_1579437376_912e0bdc61 activity)
	{
		activity.refreshHeader(activity.dialogPending);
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
		return new Shoutcastradio_1579437376_912e0bdc61$15(this, item);
	}

	@Override
	InfoCallback infoCallback(AudioItem item)
	{
		return new Shoutcastradio_1579437376_912e0bdc61$16(this, item);
	}

	@Override
	Runnable itemInfo(AudioItem item)
	{
		return new Shoutcastradio_1579437376_912e0bdc61$17(this, item);
	}

	@Override
	Runnable infoFailure()
	{
		return new Shoutcastradio_1579437376_912e0bdc61$18(this);
	}
}
