/*
 * Runs on the IntentService worker thread, one request at a time. It parses the JSON map file
 * named by FILENAME through AudioCacheMap.read and hands the parsed map to
 * AudioCacheService.registerCache under that same filename. It then reports the outcome in one
 * local broadcast whose action names the result.
 */
package com.talrora;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map file FILENAME of the app's files folder, registers the map with
 * AudioCacheService under that name and broadcasts LOADED, or FILE_NOT_FOUND or ERROR. Both
 * FILENAME and MERGE_AND_DELETE are echoed.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null) return;
		String filename = intent.getStringExtra("com.talrora.extra.FILENAME");
		Intent result = new Intent();
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.talrora.extra.FILENAME", filename);
		// MERGE_AND_DELETE is only passed through and reads as false when absent; nothing here
		// merges or deletes.
		result.putExtra("com.talrora.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.talrora.extra.MERGE_AND_DELETE", false));
		try
		{
			AudioCacheService.registerCache(filename, AudioCacheMap.read(getFileStreamPath(filename)));
			result.setAction("com.talrora.AudioCacheLoader.broadcast.LOADED");
		}
		catch (FileNotFoundException e)
		{
			// FileNotFoundException is caught before the general IOException, so a missing file is
			// told apart from one that exists but cannot be read or parsed.
			result.setAction("com.talrora.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
		}
		catch (IOException e)
		{
			result.setAction("com.talrora.AudioCacheLoader.broadcast.ERROR");
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
