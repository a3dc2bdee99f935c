/*
 * Plays one remote stream at a time as a started, unbound foreground service. Each PLAY start
 * posts the notification, drops any current MediaPlayer and prepares a new one asynchronously.
 * onPrepared starts playback, completion or an error stops the service, and onDestroy frees the
 * player. The playlist name shown comes from a static field set through the two playlist hooks, so
 * it outlives any one service instance.
 */
package com.talrora;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * The player. A PLAY intent plays the stream URL in the foreground, with a notification naming the
 * station TITLE and the playlist last handed to onPlaylistLoaded or onPlaylistExpanded. It stops
 * itself when the stream ends or fails.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
	MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	static final String ACTION_PLAY = "com.talrora.AudioService.action.PLAY";
	static final String EXTRA_URL = "com.talrora.AudioService.extra.URL";
	static final String EXTRA_TITLE = "com.talrora.AudioService.extra.TITLE";
	private static final String CHANNEL = "audio_player";

	/**
	 * volatile so a playlist set on another thread is seen here. onStartCommand reads it once into
	 * a local so the null check and the name use the same object.
	 */
	private static volatile Playlist playlist;
	private MediaPlayer player;

	static void onPlaylistLoaded(Playlist loaded)
	{
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded)
	{
		playlist = expanded;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Notification channels exist only from Android O on; on older versions the builder
		// ignores the channel id.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
		{
			getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(CHANNEL,
				getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && ACTION_PLAY.equals(intent.getAction()))
		{
			Playlist current = playlist;
			Notification notification = new NotificationCompat.Builder(this, CHANNEL)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(intent.getStringExtra(EXTRA_TITLE))
				.setContentText(current != null ? current.name : "")
				.setOngoing(true)
				.build();
			startForeground(R.id.audio_player_notification, notification);
			// Releasing first makes a new PLAY replace the stream that is playing rather than play
			// over it.
			release();
			player = new MediaPlayer();
			player.setOnPreparedListener(this);
			player.setOnCompletionListener(this);
			player.setOnErrorListener(this);
			try
			{
				player.setDataSource(intent.getStringExtra(EXTRA_URL));
				player.prepareAsync();
			}
			catch (IOException e)
			{
				// A rejected data source stops the service; the player made above is freed in
				// onDestroy.
				stopSelf();
			}
		}
		// START_NOT_STICKY: if the process is killed, the service is not restarted with a null
		// intent.
		return START_NOT_STICKY;
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer)
	{
		mediaPlayer.start();
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer)
	{
		stopSelf();
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
	{
		stopSelf();
		// Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
		return true;
	}

	private void release()
	{
		if (player != null)
		{
			player.release();
			player = null;
		}
	}

	@Override
	public void onDestroy()
	{
		release();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
