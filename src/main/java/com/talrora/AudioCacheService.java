/*
 * Runs an Android service that tracks downloaded audio files in a map keyed by URI, with one map
 * for each cache file name, and drives separate download, save, load and update services through
 * intents. Public methods such as download, deleteCache and setCurrentKey change the current map
 * and start those services. Four inner receivers take the services' results from the local
 * broadcast manager, update item status and pending-download bookkeeping, and re-broadcast
 * AudioCache events. A static registry holds maps by file name so a saved or loaded map can be
 * looked up by name. onCreate must run first, because it sets up the broadcast manager, the
 * notification channel and the receivers that every later step uses.
 */
package com.talrora;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheListener
{
	/**
	 * Size argument passed to every AudioCacheMap this service builds: in the field initializer,
	 * in switchCache and in onCreate.
	 */
	static int defaultCacheSize()
	{
		return 1024;
	}

	/**
	 * Static, so it is shared by every instance in the process and outlives any one service. It
	 * stays null until the first registerCache call, so getCache returns null before then.
	 */
	private static Map<String, AudioCacheMap> cacheRegistry;

	/**
	 * A null or empty key is ignored. A null cache removes the entry instead of storing it, which
	 * is needed because ConcurrentHashMap rejects null values.
	 */
	public static void registerCache(String key, AudioCacheMap cache)
	{
		if (key == null || key.length() <= 0) return;
		if (cacheRegistry == null)
		{
			cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
		}
		if (cacheRegistry == null) return;
		if (cache != null)
		{
			cacheRegistry.put(key, cache);
		}
		else
		{
			cacheRegistry.remove(key);
		}
	}

	/**
	 * Returns null for an empty key, an uncreated registry or an unknown name. switchCache treats
	 * null as "no map in memory yet" and builds a new one.
	 */
	public static AudioCacheMap getCache(String key)
	{
		if (key == null || key.length() <= 0 || cacheRegistry == null) return null;
		return cacheRegistry.get(key);
	}

	/**
	 * Writes the flag "notfound_" plus the key into the private preferences file that
	 * loadOrMergeCache reads. Once the flag is set, that name is never sent to the loader for
	 * merging again. apply() writes asynchronously.
	 */
	private static void markNotFound(Context context, String key)
	{
		if (key == null || key.length() <= 0) return;
		SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putBoolean("notfound_" + key, true);
				editor.apply();
			}
		}
	}

	/**
	 * Handles FileDownloader results. A result counts for this service when it was tagged with the
	 * current cache name, or when the current map already holds its URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String filename = intent.getStringExtra("com.talrora.extra.AUDIO_CACHE_FILENAME");
			// The download method tags each request with currentKey. For example, a request
			// started under "a" while currentKey is still "a" gives true, even if the URI has
			// since left the map.
			boolean isCurrentKey = (filename != null && filename.equals(currentKey));
			if ("com.talrora.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String uriString = intent.getStringExtra("com.talrora.extra.FROM_URI");
				// The pending set is filled here as well as in download, so the later DOWNLOADED,
				// CANCELLED or ERROR result finds the URI pending. The set ignores duplicates, so
				// repeated DOWNLOADING broadcasts are harmless.
				if (uriString != null && uriString.length() > 0 && (isCurrentKey || currentCache.contains(uriString)))
				{
					String toPath = intent.getStringExtra("com.talrora.extra.TO_PATH");
					currentCache.setStatus(uriString, CacheItem.CacheStatus.DOWNLOADING);
					addPendingDownload(uriString);
					Intent cacheBroadcast = new Intent();
					cacheBroadcast.setAction("com.talrora.AudioCache.broadcast.DOWNLOADING");
					cacheBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					cacheBroadcast.putExtra("com.talrora.extra.FROM_URI", uriString);
					cacheBroadcast.putExtra("com.talrora.extra.TO_PATH", toPath);
					localBroadcastManager.sendBroadcast(cacheBroadcast);
				}
			}
			// The action strings differ, so only one branch handles a given broadcast even though
			// the DOWNLOADING branch does not return.
			if ("com.talrora.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String uriString = intent.getStringExtra("com.talrora.extra.FROM_URI");
				if (uriString != null && uriString.length() > 0)
				{
					if (isCurrentKey || currentCache.contains(uriString))
					{
						String toPath = intent.getStringExtra("com.talrora.extra.TO_PATH");
						currentCache.setSaved(uriString, true);
						currentCache.setStatus(uriString, CacheItem.CacheStatus.DOWNLOADED);
						boolean shouldAutoplay = intent.getBooleanExtra("com.talrora.extra.AUTOPLAY", false);
						if (shouldAutoplay)
						{
							// send() throws CanceledException if the PendingIntent was cancelled.
							// Swallowing it lets the status and counter bookkeeping below still
							// run.
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.talrora.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null)
							{
								try
								{
									autoplayIntent.send();
								}
								catch (PendingIntent.CanceledException e)
								{
									// just let it fail quietly
								}
							}
						}
						// Read before the removal below, because afterwards the set no longer
						// holds the URI and the check would always be false. A result for the
						// current key counts as pending even when the URI never reached the set.
						boolean isPendingDownload = (isCurrentKey || isPendingDownload(uriString));
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(uriString);
							if (pendingDownloads.isEmpty())
							{
								// The set is dropped when empty. addPendingDownload and
								// isPendingDownload both accept null.
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(uriString, toPath);
						if (isPendingDownload)
						{
							// check if there are any other pending downloads
							activeDownloads--;
							// activeDownloads counts the downloads that were started. At zero the
							// cache is saved if changed and the foreground notification is removed.
							// Clamping to zero keeps extra results from pushing it negative.
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// The download was tagged with another cache name (or none), so that file's
					// map is updated through AudioCacheUpdater. If the current map also holds the
					// URI, both this block and the one above run. Extras are copied first and then
					// overridden, so the name, key and path below win. All three must be
					// non-empty.
					if (!isCurrentKey)
					{
						String toPath = intent.getStringExtra("com.talrora.extra.TO_PATH");
						if (filename != null && !filename.isEmpty() && uriString != null && !uriString.isEmpty() && toPath != null && !toPath.isEmpty())
						{
							Intent downloadedIntent = new Intent("com.talrora.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null)
							{
								downloadedIntent.putExtras(intent.getExtras());
							}
							downloadedIntent.putExtra("com.talrora.extra.AUDIO_CACHE_FILENAME", filename);
							downloadedIntent.putExtra("com.talrora.extra.KEY", uriString);
							downloadedIntent.putExtra("com.talrora.extra.PATH", toPath);
							ContextCompat.startForegroundService(AudioCacheService.this, downloadedIntent);
						}
					}
				}
				return;
			}
			// Updates the shared foreground notification with the file name part of TO_PATH.
			// "/data/a/song.mp3" gives "song.mp3". "C:\x\b.mp3" has no '/', so the search falls
			// back to '\' and gives "b.mp3". A path with neither separator is shown whole.
			if ("com.talrora.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String uriString = intent.getStringExtra("com.talrora.extra.FROM_URI");
				if (uriString != null && uriString.length() > 0 && (isCurrentKey || currentCache.contains(uriString)))
				{
					long progress = intent.getLongExtra("com.talrora.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.talrora.extra.TOTAL_BYTES", 0);

					String toPath = intent.getStringExtra("com.talrora.extra.TO_PATH");
					String filenameOnly = "";
					if (toPath != null)
					{
						int pos = toPath.lastIndexOf('/');
						if (pos < 0) pos = toPath.lastIndexOf('\\');
						filenameOnly = (pos >= 0 ? toPath.substring(pos + 1) : toPath);
					}

					// Byte counts are cast to int because setProgress takes ints.
					Notification notification = getNotificationBuilder()
						.setContentText(filenameOnly)
						.setProgress((int)total, (int)progress, false)
						.build();
					// Uses the same id that startForeground used, so the foreground notification
					// is replaced in place rather than a second one appearing.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
				return;
			}
			// Sends no AudioCache broadcast of its own. Only the pending set and counter change
			// besides the item status.
			if ("com.talrora.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String uriString = intent.getStringExtra("com.talrora.extra.FROM_URI");
				if (uriString != null && uriString.length() > 0)
				{
					if (isCurrentKey || currentCache.contains(uriString))
					{
						currentCache.setStatus(uriString, CacheItem.CacheStatus.CANCELLED);
						boolean isPendingDownload = (isCurrentKey || isPendingDownload(uriString));
						if (isPendingDownload)
						{
							if (pendingDownloads != null)
							{
								pendingDownloads.remove(uriString);
								if (pendingDownloads.isEmpty())
								{
									pendingDownloads = null;
								}
							}
							// check if there are any other pending downloads
							activeDownloads--;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
				return;
			}
			if ("com.talrora.FileDownloader.broadcast.ERROR".equals(action))
			{
				String uriString = intent.getStringExtra("com.talrora.extra.FROM_URI");
				if (uriString != null && uriString.length() > 0)
				{
					if (isCurrentKey || currentCache.contains(uriString))
					{
						currentCache.setStatus(uriString, CacheItem.CacheStatus.ERROR);
						String errorMessage = intent.getStringExtra("com.talrora.extra.ERROR_MESSAGE");
						// A non-empty message goes out with the URI. Otherwise the generic error
						// is sent, whose FILE extra is empty.
						if (errorMessage != null && errorMessage.length() > 0)
						{
							Intent cacheBroadcast = new Intent();
							cacheBroadcast.setAction("com.talrora.AudioCache.broadcast.ERROR");
							cacheBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							cacheBroadcast.putExtra("com.talrora.extra.ERROR_MESSAGE", errorMessage);
							cacheBroadcast.putExtra("com.talrora.extra.FILE", uriString);
							localBroadcastManager.sendBroadcast(cacheBroadcast);
						}
						else
						{
							broadcastError();
						}
						boolean isPendingDownload = (isCurrentKey || isPendingDownload(uriString));
						if (isPendingDownload)
						{
							if (pendingDownloads != null)
							{
								pendingDownloads.remove(uriString);
								if (pendingDownloads.isEmpty())
								{
									pendingDownloads = null;
								}
							}
							// check if there are any other pending downloads
							activeDownloads--;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Only results naming the file in savingFilename are handled; others are ignored. Each outcome
	 * clears savingFilename, so the next save of that name is not skipped, and then starts any
	 * queued load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.talrora.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra("com.talrora.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename))
				{
					// Making lastSaveTime newer than lastChangeTime turns isDirty false until the
					// next status change. CANCELLED and ERROR leave it unchanged, so the cache
					// stays dirty after them.
					lastSaveTime = System.currentTimeMillis();
					Intent broadcast = new Intent();
					broadcast.setAction("com.talrora.AudioCache.broadcast.SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.talrora.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(broadcast);
					savingFilename = "";
					// loadCache clears queuedLoadKey itself when the names match. The assignment
					// after the call clears it in every case.
					if (queuedLoadKey != null && queuedLoadKey.length() > 0)
					{
						loadCache(queuedLoadKey);
						queuedLoadKey = "";
					}
				}
				return;
			}
			if ("com.talrora.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.talrora.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename))
				{
					broadcastCancelled(filename);
					savingFilename = "";
					if (queuedLoadKey != null && queuedLoadKey.length() > 0)
					{
						loadCache(queuedLoadKey);
						queuedLoadKey = "";
					}
				}
				return;
			}
			if ("com.talrora.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.talrora.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename))
				{
					broadcastError();
					savingFilename = "";
					if (queuedLoadKey != null && queuedLoadKey.length() > 0)
					{
						loadCache(queuedLoadKey);
						queuedLoadKey = "";
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheLoader results. Plain loads are matched against loadingFilename or
	 * currentKey. Loads started by loadOrMergeCache carry MERGE_AND_DELETE and are handled
	 * separately.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.talrora.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.talrora.extra.FILENAME");
				if (filename != null && filename.length() > 0)
				{
					// Merge path: the map loaded under another name absorbs the in-memory map and
					// becomes current under currentKey. Its file is deleted and flagged, and its
					// registry entry is dropped. Nothing happens, and nothing is broadcast, when
					// the name equals currentKey or no map is registered under it.
					if (intent.getBooleanExtra("com.talrora.extra.MERGE_AND_DELETE", false))
					{
						// do our best to get the latest cache and merge it with the current one
						boolean merged = false;
						if (filename != null && filename.length() > 0 && !filename.equals(currentKey))
						{
							AudioCacheMap fileCache = getCache(filename);
							if (fileCache != null)
							{
								if (fileCache != null)
								{
									// The callbacks move to the adopted map so its deletes and
									// status changes reach this service.
									fileCache.deleteCallback = deleteCallback;
									fileCache.statusListener = statusListener;
									if (fileCache != currentCache && currentCache != null)
									{
										fileCache.mergeFrom(currentCache);
									}
									currentCache = fileCache;
									// Re-registered under currentKey so a later save of currentKey
									// writes the merged map.
									registerCache(currentKey, currentCache);
								}
								File cacheFile = getFileStreamPath(filename);
								String path = cacheFile.getAbsolutePath();
								if (cacheFile.exists())
								{
									// The delete runs as a background task. Its result is ignored,
									// because the name is flagged below either way.
									new FileDeleteTask(new FileDeleteTask.DeleteResultListener()
									{
										@Override
										public void onResult(boolean delete)
										{
										}
									}).execute(path);
								}
								markNotFound(AudioCacheService.this, filename);

								// Done merging - clean up
								if (filename != null && filename.length() > 0)
								{
									if (cacheRegistry != null)
									{
										cacheRegistry.remove(filename);
									}
								}
								merged = true;
							}
						}
						if (merged)
						{
							// Bumping lastChangeTime makes isDirty true, so the next saveIfChanged
							// writes the merged map.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					}
					else if (filename.equals(currentKey))
					{
						// switchCache adopts the registry map and merges the in-memory items into
						// it. If none is registered, it builds an empty map. The load it then
						// requests is skipped, because loadingFilename still equals this name
						// until the line below clears it.
						switchCache(filename, true);
						if (filename.equals(queuedLoadKey))
						{
							queuedLoadKey = "";
						}
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFilename = "";
					}
				}
				return;
			}
			if ("com.talrora.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.talrora.extra.FILENAME");
				// loadOrMergeCache never sets loadingFilename, so cancellations of merge loads
				// never match here.
				if (filename != null && filename.equals(loadingFilename))
				{
					broadcastCancelled(filename);
					loadingFilename = "";
				}
				return;
			}
			if ("com.talrora.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String filename = intent.getStringExtra("com.talrora.extra.FILENAME");
				// A missing merge source is flagged so later loadOrMergeCache calls skip it. A
				// missing plain load reports an error only if it is the load in progress.
				if (intent.getBooleanExtra("com.talrora.extra.MERGE_AND_DELETE", false))
				{
					// remember that this file doesn't exist so it isn't requested again
					markNotFound(AudioCacheService.this, filename);
				}
				else if (filename != null && filename.equals(loadingFilename))
				{
					broadcastError();
					loadingFilename = "";
				}
				return;
			}
			if ("com.talrora.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.talrora.extra.FILENAME");
				if (intent.getBooleanExtra("com.talrora.extra.MERGE_AND_DELETE", false))
				{
					// ignore this if we're trying to merge & delete a file
				}
				else if (filename != null && filename.equals(loadingFilename))
				{
					broadcastError();
					loadingFilename = "";
				}
			}
		}
	}

	/**
	 * Handles results of the SET_DOWNLOADED requests that FileDownloaderReceiver forwards for
	 * other cache files. A result decrements the counter only when its key is in the pending set.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.talrora.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String from = intent.getStringExtra("com.talrora.extra.KEY");
				if (from != null && from.length() > 0)
				{
					String to = intent.getStringExtra("com.talrora.extra.PATH");
					boolean shouldAutoplay = intent.getBooleanExtra("com.talrora.extra.AUTOPLAY", false);
					if (shouldAutoplay)
					{
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.talrora.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null)
						{
							try
							{
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException e)
							{
								// just let it fail quietly
							}
						}
					}
					boolean isPendingDownload = isPendingDownload(from);
					if (isPendingDownload)
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(from);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						// SAVED always ends in a DOWNLOADED broadcast, whether or not the key was
						// pending. CANCELLED and ERROR only do bookkeeping.
						broadcastDownloaded(from, to);
						// check if there are any other pending downloads
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else
					{
						broadcastDownloaded(from, to);
					}
				}
				return;
			}
			if ("com.talrora.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String from = intent.getStringExtra("com.talrora.extra.KEY");
				if (from != null && from.length() > 0)
				{
					boolean isPendingDownload = isPendingDownload(from);
					if (isPendingDownload)
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(from);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						// check if there are any other pending downloads
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
				return;
			}
			if ("com.talrora.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String from = intent.getStringExtra("com.talrora.extra.KEY");
				if (from != null && from.length() > 0)
				{
					boolean isPendingDownload = isPendingDownload(from);
					if (isPendingDownload)
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(from);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						// check if there are any other pending downloads
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Set in onCreate. Every receiver registration and broadcast helper uses it.
	 */
	LocalBroadcastManager localBroadcastManager;
	/**
	 * Wall-clock milliseconds compared by isDirty. Both start at 0, so nothing is dirty before the
	 * first status change.
	 */
	private long lastChangeTime, lastSaveTime;
	/**
	 * Name of the file the saver or loader is working on, or "" when idle. Both are reset to "" in
	 * onCreate. startSaving and loadCache refuse a second request for the same name.
	 */
	private String savingFilename, loadingFilename;
	/**
	 * Cache file name the current map belongs to. "" means none, and setCurrentKey then switches
	 * without saving first.
	 */
	private String currentKey = "";
	private String queuedLoadKey = "";
	/**
	 * Installed on every map this service uses. It reports each file delete as a DELETED
	 * broadcast, or as an ERROR broadcast with a formatted message.
	 */
	private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback()
	{
		@Override
		public void onFileDeleted(String key, String path, boolean success)
		{
			if (success)
			{
				broadcastDeleted(key, path);
			}
			else
			{
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * The map every public method acts on. onDestroy sets it to null, which is why the accessors
	 * check for null. The status listener is attached in onCreate, not here.
	 */
	private AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
	/**
	 * Every status change bumps lastChangeTime, which marks the cache dirty, and broadcasts the
	 * enum name with the URI.
	 */
	private CacheListener.StatusListener statusListener = new CacheListener.StatusListener()
	{
		@Override
		public void onStatusChanged(String uri, CacheItem.CacheStatus status)
		{
			lastChangeTime = System.currentTimeMillis();
			Intent cacheBroadcast = new Intent();
			cacheBroadcast.setAction("com.talrora.AudioCache.broadcast.STATUS_CHANGE");
			cacheBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
			cacheBroadcast.putExtra("com.talrora.extra.STATUS", status.name());
			cacheBroadcast.putExtra("com.talrora.extra.FILE", uri);
			localBroadcastManager.sendBroadcast(cacheBroadcast);
			if (listener != null)
			{
				// forward the status change to the registered listener
				listener.onStatusChanged(uri, status);
			}
		}
	};
	/**
	 * Optional extra receiver of status changes. It is null-checked before each use.
	 */
	private CacheListener.StatusListener listener;

	/**
	 * Kept so onDestroy can unregister them. The null checks in onCreate prevent registering a
	 * receiver twice.
	 */
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * URIs whose download result is still due. It is created on first add and set back to null
	 * when emptied.
	 */
	private Set<String> pendingDownloads;
	private int activeDownloads;

	/**
	 * Built once and reused. Each caller sets only some fields, so earlier values persist:
	 * download clears the text, but a progress bar set by PROGRESS stays. The channel id must
	 * match the channel created in onCreate on Android O and later.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(Notification.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Example: lastChangeTime 5000 and lastSaveTime 4000 give true. After a SAVED result at 6000
	 * it gives false.
	 */
	private boolean isDirty()
	{
		return (lastChangeTime > lastSaveTime);
	}

	private void saveCache(String filename)
	{
		startSaving(filename, currentCache);
	}

	/**
	 * Records loadingFilename before starting the loader, so the loader's broadcasts can be
	 * matched to this request. No merge flag is sent, so the result goes to the plain LOADED
	 * branch.
	 */
	final void loadCache(String filename)
	{
		if (filename != null && filename.length() > 0)
		{
			if (!filename.equals(loadingFilename))
			{
				Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
				loadIntent.putExtra("com.talrora.extra.FILENAME", filename);
				loadingFilename = filename;
				startService(loadIntent);
				if (filename.equals(queuedLoadKey))
				{
					queuedLoadKey = "";
				}
			}
		}
	}

	/**
	 * With a registered map, it takes over the callbacks and, when shouldSave is set, the old
	 * map's items. Without one, it registers an empty map under newKey and requests a load.
	 * currentKey is updated last, in both cases.
	 */
	private void switchCache(String newKey, boolean shouldSave)
	{
		AudioCacheMap newCache = getCache(newKey);
		if (newCache == null)
		{
			currentCache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
			currentCache.statusListener = statusListener;
			registerCache(newKey, currentCache);
			loadCache(newKey);
		}
		else
		{
			newCache.deleteCallback = deleteCallback;
			newCache.statusListener = statusListener;
			// Skipped when both are the same object, so a map is never merged into itself.
			if (shouldSave && currentCache != null && newCache != currentCache)
			{
				newCache.mergeFrom(currentCache);
			}
			currentCache = newCache;
		}
		currentKey = newKey;
	}

	/**
	 * The cache is registered under the name before the saver starts, because the intent carries
	 * only the name. savingFilename blocks repeat requests for that file until the saver reports
	 * back.
	 */
	private void startSaving(String filename, AudioCacheMap cache)
	{
		// skip if there is nothing to save or this file is already being saved
		if (filename == null || filename.length() <= 0) return;
		if (cache == null) return;
		if (filename.equals(savingFilename)) return;

		Intent saveIntent = new Intent(this, AudioCacheSaver.class);
		registerCache(filename, cache);
		saveIntent.putExtra("com.talrora.extra.FILENAME", filename);
		savingFilename = filename;
		ContextCompat.startForegroundService(this, saveIntent);
	}

	/**
	 * Saves under currentKey. When currentKey is "", startSaving returns at once.
	 */
	private void saveIfChanged()
	{
		if (isDirty())
		{
			startSaving(currentKey, currentCache);
		}
	}

	/**
	 * newKey must not be null, since its length is read at once. With an existing key, the old map
	 * is registered and saved, and the switch does not merge. With no key yet, the switch merges,
	 * so items gathered before any key carry into the new map.
	 */
	public final void setCurrentKey(String newKey)
	{
		if (newKey.length() > 0)
		{
			if (currentCache != null)
			{
				if (newKey.equals(currentKey)) return;

				if (currentKey != null && currentKey.length() > 0)
				{
					// our first task is to save the current cache and
					// register it with the service
					registerCache(currentKey, currentCache);
					saveCache(currentKey);
				}
				else
				{
					// no need to save
					switchCache(newKey, true);
					return;
				}
			}
			// our second task is to load the other cache
			switchCache(newKey, false);
		}
	}

	/**
	 * The four setters below forward to the current map and do nothing after onDestroy.
	 */
	public final void setItemProgress(String uriString, int progress)
	{
		if (currentCache != null)
		{
			currentCache.setProgress(uriString, progress);
		}
	}

	public final void setItemStatusWithProgress(String uriString, int progress, CacheItem.CacheStatus status)
	{
		if (currentCache != null)
		{
			currentCache.setStatusWithProgress(uriString, progress, status);
		}
	}

	public final void setItemStatus(String uriString, CacheItem.CacheStatus status)
	{
		if (currentCache != null)
		{
			currentCache.setStatus(uriString, status);
		}
	}

	public final void setItemSaved(String uriString, boolean saved)
	{
		if (currentCache != null)
		{
			currentCache.setSaved(uriString, saved);
		}
	}

	/**
	 * Acts only while connected and only for cached items. It returns true for any cached item,
	 * even when the path is empty or the delete later fails, and the outcome arrives by broadcast.
	 * A file already gone from disk is marked unsaved and READY at once, with no broadcast.
	 */
	public final boolean deleteCache(String uriString)
	{
		if (currentCache == null || uriString == null || uriString.length() <= 0) return false;
		if (NetworkUtils.isConnected())
		{
			if (currentCache.isCached(uriString))
			{
				String path = currentCache.getCachedPath(uriString);
				if (path != null && path.length() > 0)
				{
					if (new File(path).exists())
					{
						new FileDeleteTask(new FileDeleteTask.DeleteResultListener()
						{
							// Runs after the background delete. The map changes only on success,
							// so a failed delete leaves the item saved.
							@Override
							public void onResult(boolean delete)
							{
								if (delete)
								{
									currentCache.setSaved(uriString, false);
									currentCache.setStatus(uriString, CacheItem.CacheStatus.READY);
									broadcastDeleted(uriString, path);
								}
								else
								{
									broadcastErrorMessage(uriString, getString(R.string.unable_to_delete_file, path));
								}
							}
						}).execute(path);
					}
					else
					{
						currentCache.setSaved(uriString, false);
						currentCache.setStatus(uriString, CacheItem.CacheStatus.READY);
					}
				}
				return true;
			}
		}
		return false;
	}

	private void addPendingDownload(String uriString)
	{
		if (pendingDownloads == null)
		{
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(uriString);
	}

	/**
	 * Safe for a null set or a null URI.
	 */
	final boolean isPendingDownload(String uriString)
	{
		return (pendingDownloads != null && uriString != null && pendingDownloads.contains(uriString));
	}

	private void startForegroundNotification(Notification notification)
	{
		// Raised once for each download that is started. It drops only on DOWNLOADED, CANCELLED
		// and ERROR results for pending uris.
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Same as download with no overwrite, no autoplay and no PendingIntent.
	 */
	public final boolean downloadSimple(String uriString)
	{
		return download(uriString, false, false, null);
	}

	/**
	 * Returns true when the URI is already pending, is already on disk or was just queued. It
	 * returns false with no map, with an empty URI or when offline. Example: a cached URI whose
	 * file exists, with overwrite false, is marked READY and announced as ALREADY_IN_CACHE, and no
	 * downloader is started.
	 */
	public final boolean download(String uriString, boolean overwrite, boolean startWhenFinished, PendingIntent autoplayIntent)
	{
		boolean pending = isPendingDownload(uriString);
		if (pending) return true;

		Notification notification = getNotificationBuilder()
			.setContentText("")
			.build();
		if (currentCache != null && uriString != null && uriString.length() > 0)
		{
			if (!overwrite && currentCache.isCached(uriString))
			{
				// double-check that the file still exists
				String path = currentCache.getCachedPath(uriString);
				File file = new File(path);
				if (file.exists())
				{
					currentCache.setStatus(uriString, CacheItem.CacheStatus.READY);
					broadcastAlreadyInCache(uriString, path);
					return true;
				}
			}
			if (NetworkUtils.isConnected())
			{
				// The counter and foreground notification are set before the downloader starts, so
				// no result can arrive before them.
				startForegroundNotification(notification);
				currentCache.setStatus(uriString, CacheItem.CacheStatus.QUEUED);
				// Makes sure the cache directory exists before a temp path inside it is assigned.
				// The mkdirs result is ignored.
				new File(currentCache.getDirectory()).mkdirs();
				String tempPath = currentCache.createTempPath(uriString);
				currentCache.setPath(uriString, tempPath);

				Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);
				downloadIntent.putExtra("com.talrora.extra.FROM_URI", uriString);
				// Read back from the map after setPath, so the downloader writes to the temp path
				// just assigned.
				downloadIntent.putExtra("com.talrora.extra.TO_PATH", currentCache.getCachedPath(uriString));
				downloadIntent.putExtra("com.talrora.extra.ACCEPT_HEADER", "audio/*");
				downloadIntent.putExtra("com.talrora.extra.AUTOPLAY", startWhenFinished);
				// Receivers compare this tag with currentKey. If the key changes before the result
				// arrives, the result is forwarded to AudioCacheUpdater instead.
				downloadIntent.putExtra("com.talrora.extra.AUDIO_CACHE_FILENAME", currentKey);
				downloadIntent.putExtra("com.talrora.extra.TIMESTAMP", System.currentTimeMillis());

				if (autoplayIntent != null)
				{
					downloadIntent.putExtra("com.talrora.extra.AUTOPLAY_INTENT", autoplayIntent);
				}

				downloadIntent.putExtra("com.talrora.extra.OVERWRITE", false);
				ArrayList<String> badMimeTypes = new ArrayList<>();
				badMimeTypes.add("text/html");
				downloadIntent.putStringArrayListExtra("com.talrora.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);

				startService(downloadIntent);
				// download and the DOWNLOADING broadcast both add the URI, and the set keeps it
				// once.
				addPendingDownload(uriString);
				return true;
			}
		}
		return false;
	}

	/**
	 * Only QUEUED or DOWNLOADING items are cancelled. Status, pending set and counter change
	 * later, when the downloader's CANCELLED broadcast arrives.
	 */
	public final void cancelDownload(String uriString)
	{
		if (currentCache == null || uriString == null || uriString.length() <= 0) return;
		CacheItem.CacheStatus status = currentCache.getStatus(uriString);
		boolean isPending = (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING);
		if (isPending)
		{
			Intent cancelIntent = new Intent("com.talrora.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
			cancelIntent.putExtra("com.talrora.extra.FROM_URI", uriString);
			cancelIntent.putExtra("com.talrora.extra.TIMESTAMP", System.currentTimeMillis());
			cancelIntent.putExtra("com.talrora.extra.AUDIO_CACHE_FILENAME", currentKey);
			startService(cancelIntent);
		}
	}

	/**
	 * Each broadcast helper adds CATEGORY_DEFAULT so it matches filters that require that
	 * category. All of them go through the local broadcast manager, so only this process receives
	 * them.
	 */
	final void broadcastDownloaded(String uriString, String toPath)
	{
		Intent cacheBroadcast = new Intent();
		cacheBroadcast.setAction("com.talrora.AudioCache.broadcast.DOWNLOADED");
		cacheBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		cacheBroadcast.putExtra("com.talrora.extra.FROM_URI", uriString);
		cacheBroadcast.putExtra("com.talrora.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(cacheBroadcast);
	}

	private void broadcastAlreadyInCache(String uriString, String toPath)
	{
		Intent cacheBroadcast = new Intent();
		cacheBroadcast.setAction("com.talrora.AudioCache.broadcast.ALREADY_IN_CACHE");
		cacheBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		cacheBroadcast.putExtra("com.talrora.extra.FROM_URI", uriString);
		cacheBroadcast.putExtra("com.talrora.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(cacheBroadcast);
	}

	final void broadcastDeleted(String uriString, String toPath)
	{
		Intent cacheBroadcast = new Intent();
		cacheBroadcast.setAction("com.talrora.AudioCache.broadcast.DELETED");
		cacheBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		cacheBroadcast.putExtra("com.talrora.extra.FROM_URI", uriString);
		cacheBroadcast.putExtra("com.talrora.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(cacheBroadcast);
	}

	final void broadcastErrorMessage(String uriString, String errorMessage)
	{
		Intent cacheBroadcast = new Intent();
		cacheBroadcast.setAction("com.talrora.AudioCache.broadcast.ERROR");
		cacheBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		cacheBroadcast.putExtra("com.talrora.extra.ERROR_MESSAGE", errorMessage);
		cacheBroadcast.putExtra("com.talrora.extra.FILE", uriString);
		localBroadcastManager.sendBroadcast(cacheBroadcast);
	}

	/**
	 * FILE is "" because no specific URI is known.
	 */
	final void broadcastError()
	{
		Intent cacheBroadcast = new Intent();
		cacheBroadcast.setAction("com.talrora.AudioCache.broadcast.ERROR");
		cacheBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		cacheBroadcast.putExtra("com.talrora.extra.FILE", "");
		localBroadcastManager.sendBroadcast(cacheBroadcast);
	}

	final void broadcastLoaded(String filename)
	{
		Intent cacheBroadcast = new Intent();
		cacheBroadcast.setAction("com.talrora.AudioCache.broadcast.LOADED");
		cacheBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		cacheBroadcast.putExtra("com.talrora.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(cacheBroadcast);
	}

	final void broadcastCancelled(String filename)
	{
		Intent cacheBroadcast = new Intent();
		cacheBroadcast.setAction("com.talrora.AudioCache.broadcast.CANCELLED");
		cacheBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		cacheBroadcast.putExtra("com.talrora.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(cacheBroadcast);
	}

	/**
	 * True for any URI present in the map, whatever its status.
	 */
	public final boolean isDownloading(String uriString)
	{
		return (currentCache != null && currentCache.contains(uriString));
	}

	public final boolean isCached(String uriString)
	{
		return (currentCache != null && currentCache.isCached(uriString));
	}

	/**
	 * This getter and the two below return "" once the map has been released in onDestroy.
	 */
	public final String getCachedPath(String uriString)
	{
		return (currentCache != null ? currentCache.getCachedPath(uriString) : "");
	}

	public final String getTempPath(String uriString)
	{
		return (currentCache != null ? currentCache.getTempPath(uriString) : "");
	}

	public final String getCacheDirectory()
	{
		return (currentCache != null ? currentCache.getDirectory() : "");
	}

	public final CacheItem getCacheItem(String uriString)
	{
		// Returns CacheItem.empty() rather than null once the map is gone.
		return (currentCache != null ? currentCache.getItem(uriString) : CacheItem.empty());
	}

	/**
	 * tag must not be null. It asks the loader to merge the named file into the current map and
	 * then delete it, unless the name is flagged as not found or is the current key.
	 * loadingFilename is not set, so repeated calls start repeated loads.
	 */
	public final void loadOrMergeCache(String tag)
	{
		if (tag.length() > 0)
		{
			// skip files that are already known not to exist
			boolean alreadyCheckedThisFile = false;
			if (tag.length() > 0)
			{
				SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
				if (prefs != null)
				{
					alreadyCheckedThisFile = prefs.getBoolean("notfound_" + tag, false);
				}
			}

			if (!alreadyCheckedThisFile && !tag.equals(currentKey))
			{
				Intent load = new Intent(this, AudioCacheLoader.class);
				load.putExtra("com.talrora.extra.FILENAME", tag);
				load.putExtra("com.talrora.extra.MERGE_AND_DELETE", true);
				startService(load);
			}
		}
	}

	/**
	 * The intent and its action are read without null checks. START_NOT_STICKY keeps the system
	 * from restarting the service with a null intent. An empty file name falls back to currentKey.
	 * If both are empty, the save or load below returns without effect.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		if (action.equals("com.talrora.AudioCache.action.START"))
		{
			return START_NOT_STICKY;
		}
		if (action.equals("com.talrora.AudioCache.action.SAVE_CACHE"))
		{
			String filename = intent.getStringExtra("com.talrora.extra.FILENAME");
			if (filename == null || filename.length() <= 0)
			{
				if (currentKey != null && currentKey.length() > 0)
				{
					filename = currentKey;
				}
			}
			// With ONLY_IF_CHANGED set, a save runs only when isDirty is true. Without it, the
			// save always runs.
			boolean saveIfChanged = intent.getBooleanExtra("com.talrora.extra.ONLY_IF_CHANGED", false);
			boolean shouldSave = (!saveIfChanged || isDirty());
			if (shouldSave)
			{
				saveCache(filename);
			}
		}
		else if (action.equals("com.talrora.AudioCache.action.LOAD_CACHE"))
		{
			String filename = intent.getStringExtra("com.talrora.extra.FILENAME");
			if (filename == null || filename.length() <= 0)
			{
				if (currentKey != null && currentKey.length() > 0)
				{
					filename = currentKey;
				}
			}
			loadCache(filename);
		}
		else if (action.equals("com.talrora.AudioCache.action.SET_ITEM"))
		{
			return START_NOT_STICKY;
		}
		else if (action.equals("com.talrora.AudioCache.action.DOWNLOAD"))
		{
			String uriString = intent.getStringExtra("com.talrora.extra.FROM_URI");
			boolean shouldOverwrite = intent.getBooleanExtra("com.talrora.extra.OVERWRITE", false);
			boolean startWhenFinished = intent.getBooleanExtra("com.talrora.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.talrora.extra.AUTOPLAY_INTENT");
			download(uriString, shouldOverwrite, startWhenFinished, autoplayIntent);
		}
		else if (action.equals("com.talrora.AudioCache.action.DELETE"))
		{
			String uriString = intent.getStringExtra("com.talrora.extra.FROM_URI");
			deleteCache(uriString);
		}
		return START_NOT_STICKY;
	}

	/**
	 * Returning true asks the system to call onRebind for later clients instead of onBind.
	 */
	@Override
	public boolean onUnbind(Intent intent)
	{
		return true;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Each bind gets a new LocalBinder that wraps this instance.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		return new LocalBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Must come first, because every receiver registration below uses it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from Android O. The channel is low importance, hidden
		// on the lock screen, with no badge, lights or vibration.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
		{
			NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);

			notificationManager.createNotificationChannel(notificationChannel);
		}

		// Covers a map that is null or the shared EMPTY map. The status listener is attached
		// whichever map ends up current.
		if (currentCache == null || currentCache == AudioCacheMap.EMPTY)
		{
			currentCache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
		}
		currentCache.statusListener = statusListener;

		if (downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.talrora.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.talrora.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.talrora.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.talrora.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.talrora.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		if (saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.talrora.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.talrora.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.talrora.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				// No save is in progress on a fresh start, so the first startSaving is not
				// skipped.
				savingFilename = "";
			}
		}
		if (loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.talrora.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.talrora.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.talrora.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.talrora.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFilename = "";
			}
		}
		if (updaterReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.talrora.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.talrora.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.talrora.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
			{
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	/**
	 * Receivers are unregistered first, so no result handlers run during teardown. Clearing
	 * savingFilename means the final saveIfChanged is not skipped as a duplicate. That save
	 * registers the map in the static registry, which outlives this instance. The callbacks are
	 * then detached so the map no longer calls into the destroyed service.
	 */
	@Override
	public void onDestroy()
	{
		if (downloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveIfChanged();
		if (currentCache != null)
		{
			currentCache.statusListener = null;
			currentCache.deleteCallback = null;
		}
		currentCache = null;
		super.onDestroy();
	}
}
