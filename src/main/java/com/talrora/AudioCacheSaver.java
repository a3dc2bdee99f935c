/*
 * Saves a registered cache map on the IntentService worker thread. It looks up the map
 * AudioCacheService holds for FILENAME, writes it with AudioCacheMap.write to the same name in the
 * app's files folder, and reports the outcome in a local broadcast carrying FILENAME. notification
 * is shared with AudioCacheUpdater, which shows it under its own id.
 */
package com.talrora;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file of the app's files
 * folder and broadcasts SAVED, or ERROR. It is started in the foreground.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	/** The foreground notification of the cache file services, on AudioCacheService's channel. */
	static Notification notification(Context context)
	{
		return new NotificationCompat.Builder(context, "audio_cache")
			.setSmallIcon(android.R.drawable.stat_sys_download)
			.setContentTitle(context.getString(R.string.app_name))
			.build();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Each start command enters the foreground before the intent is queued, so the service
		// stays foregrounded while its writes wait and run.
		startForeground(R.id.audio_cache_save_notification, notification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null) return;
		String filename = intent.getStringExtra("com.talrora.extra.FILENAME");
		// The broadcast starts as ERROR and switches to SAVED only after a write succeeds, so both
		// a name with no registered map and a failed write report ERROR.
		Intent result = new Intent("com.talrora.AudioCacheSaver.broadcast.ERROR");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.talrora.extra.FILENAME", filename);
		AudioCacheMap cache = AudioCacheService.getCache(filename);
		if (cache != null)
		{
			try
			{
				cache.write(getFileStreamPath(filename));
				result.setAction("com.talrora.AudioCacheSaver.broadcast.SAVED");
			}
			catch (IOException e)
			{
				// reported as ERROR
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
