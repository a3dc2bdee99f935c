/*
 * Records a finished download on the worker thread. It picks the map AudioCacheService has
 * registered for AUDIO_CACHE_FILENAME, else reads that file, else starts a new map of the default
 * size. It then marks KEY as downloaded at PATH, writes the map back to the same file and
 * broadcasts the outcome.
 */
package com.talrora;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED records the download of KEY at PATH in the cache file AUDIO_CACHE_FILENAME, which
 * is not the current one: in its registered map if there is one, else in the map read from the
 * file, or a new map. It broadcasts SAVED, or ERROR, with the request's extras. It is started in
 * the foreground.
 */
public class AudioCacheUpdater extends IntentService
{
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		startForeground(R.id.audio_cache_update_notification, AudioCacheSaver.notification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Any other action, or a null intent, ends the request without a broadcast.
		if (intent == null || !"com.talrora.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
		String filename = intent.getStringExtra("com.talrora.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.talrora.extra.KEY");
		Intent result = new Intent("com.talrora.AudioCacheUpdater.broadcast.ERROR");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// All request extras are copied, so receivers get KEY, PATH and the filename back with
		// either result.
		result.putExtras(intent.getExtras());
		try
		{
			File file = getFileStreamPath(filename);
			AudioCacheMap cache = AudioCacheService.getCache(filename);
			// A registered map is updated in place so the file and the map in memory agree. A read
			// failure of an existing file throws IOException and ends as ERROR without writing.
			if (cache == null)
			{
				cache = (file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null));
			}
			cache.setPath(key, intent.getStringExtra("com.talrora.extra.PATH"));
			cache.setSaved(key, true);
			// The status is set after path and saved, so a status listener on a registered map
			// sees DOWNLOADED only once the entry is complete.
			cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
			cache.write(file);
			result.setAction("com.talrora.AudioCacheUpdater.broadcast.SAVED");
		}
		catch (IOException e)
		{
			// reported as ERROR
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
