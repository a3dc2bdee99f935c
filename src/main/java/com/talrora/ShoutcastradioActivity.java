/*
 * Connects the shared station screen in StationActivity to ShoutcastradioPlaylistManager and to
 * four helper classes that write back into this activity's fields. When a load fails with certain
 * errors, the stream callback stores the url in failedUrl, and onLoadSuccess passes that url on to
 * playStream. The info callback and the info runnable each reset the info fields, fill them,
 * format infoText, set infoReady and show dialog 2.
 */
package com.talrora;

import android.content.Intent;

/**
 * Station screen on ShoutcastradioPlaylistManager.
 */
public class ShoutcastradioActivity extends StationActivity
{
	/**
	 * Written only by ShoutcastradioStreamLoadCallback on a fetch or not-playable error and passed
	 * unchanged to playStream. It is null until such an error arrives, and nothing in this class
	 * resets it.
	 */
	String failedUrl;
	String infoName, infoArtist, infoTitle, infoAlbum, infoComment, infoUrl;
	/**
	 * Passed to refreshHeader by updateControls. resetInfoDialogFields clears it, and the info
	 * helpers set it to true once the fields are filled.
	 */
	boolean infoReady;

	final void onLoadSuccess(AudioItem item, StreamLoadResult result)
	{
		playStream(item, result, failedUrl);
	}

	final void resetInfoDialogFields()
	{
		infoReady = false;
		infoName = infoArtist = infoTitle = infoAlbum = infoComment = infoUrl = "";
	}

	final void formatInfoForDisplay()
	{
		infoText = lines(R.string.label_station, infoName, R.string.label_artist, infoArtist,
			R.string.label_title, infoTitle, R.string.label_album, infoAlbum,
			R.string.label_comment, infoComment, R.string.label_url, infoUrl);
	}

	final void updateControls()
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
		return new ShoutcastradioStreamLoadCallback(this, item);
	}

	@Override
	InfoCallback infoCallback(AudioItem item)
	{
		return new ShoutcastradioTrackInfoCallback(this, item);
	}

	@Override
	Runnable itemInfo(AudioItem item)
	{
		return new ShoutcastradioShowTrackInfoRunnable(this, item);
	}

	@Override
	Runnable infoFailure()
	{
		return new ShoutcastradioTrackInfoErrorRunnable(this);
	}
}
