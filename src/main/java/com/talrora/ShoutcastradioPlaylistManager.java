/*
 * An IntentService that loads, expands and saves a Playlist on its single worker thread, handling
 * one queued intent at a time and reporting each outcome through local broadcasts. Each status
 * change is kept in a volatile field and also written to a private SharedPreferences file, so the
 * static helpers can read it from any context. The static currentPlaylist is set by a successful
 * load or expand and read by expand and save, so it must be set before either of those runs.
 * Cancel intents are handled in onStartCommand on the main thread: it sets the cancelled flag and
 * cancels the running worker or expander while onHandleIntent is still busy.
 */
package com.talrora;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class ShoutcastradioPlaylistManager extends IntentService {

	/**
	 * Each ACTION_ string below begins with this prefix, and getActionPrefix returns it to
	 * callers.
	 */
	private static final String ACTION_PREFIX = "com.talrora.Shoutcastradio_1579437750_1a7cdba0d6.PlaylistManager.";

	private static final String ACTION_LOAD = "com.talrora.Shoutcastradio_1579437750_1a7cdba0d6.PlaylistManager.action.LOAD";

	private static final String ACTION_EXPAND = "com.talrora.Shoutcastradio_1579437750_1a7cdba0d6.PlaylistManager.action.EXPAND";

	private static final String ACTION_SAVE = "com.talrora.Shoutcastradio_1579437750_1a7cdba0d6.PlaylistManager.action.SAVE";

	private static final String ACTION_CANCEL = "com.talrora.Shoutcastradio_1579437750_1a7cdba0d6.PlaylistManager.action.CANCEL";

	private static final String ACTION_PLAYLIST_LOADED = "com.talrora.Shoutcastradio_1579437750_1a7cdba0d6.PlaylistManager.broadcast.PLAYLIST_LOADED";

	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.talrora.Shoutcastradio_1579437750_1a7cdba0d6.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	private static final String ACTION_PLAYLIST_EXPANDED = "com.talrora.Shoutcastradio_1579437750_1a7cdba0d6.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	private static final String ACTION_PLAYLIST_SAVED = "com.talrora.Shoutcastradio_1579437750_1a7cdba0d6.PlaylistManager.broadcast.PLAYLIST_SAVED";

	private static final String ACTION_ERROR = "com.talrora.Shoutcastradio_1579437750_1a7cdba0d6.PlaylistManager.broadcast.ERROR";

	/**
	 * The extra keys use a shorter prefix than the actions and are shared by request intents and
	 * broadcasts.
	 */
	private static final String EXTRA_FILENAME = "com.talrora.PlaylistManager.extra.FILENAME";

	private static final String EXTRA_MAX_AGE_MILLISECS = "com.talrora.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_STATUS = "com.talrora.PlaylistManager.extra.STATUS";

	private static final String EXTRA_PLAYLIST_ID = "com.talrora.PlaylistManager.extra.PLAYLIST_ID";

	private static final String EXTRA_FILES_RES_ID = "com.talrora.PlaylistManager.extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID = "com.talrora.PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.talrora.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.talrora.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.talrora.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Status is stored in this preferences file under the STATUS key; readStatus and storeStatus
	 * must use the same name.
	 */
	private static final String PLAYLIST_MANAGER_PREFS_FILENAME = "com.talrora.Shoutcastradio_1579437750_1a7cdba0d6.PlaylistManager";

	private static final String STATUS = "STATUS";

	/**
	 * 86400000 ms is 24 hours. It applies only when a load intent carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * The field is volatile because onHandleIntent writes it on the worker thread and onDestroy
	 * reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * The same field holds the loader for both loading and saving; the main thread sets its
	 * cancelMode on cancel or destroy.
	 */
	private volatile Playlist.PlaylistLoader worker;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Only a cancel intent sets this, and nothing here resets it, so later load or expand intents
	 * in the same instance report cancellation.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcaster;

	/**
	 * Static, so the playlist outlives a single service instance and can be read or set through
	 * the static accessors.
	 */
	private static Playlist currentPlaylist;

	public ShoutcastradioPlaylistManager() {
		// The name given to IntentService becomes the name of its worker thread.
		super("Shoutcastradio_1579437750_1a7cdba0d6_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent ret = new Intent(ACTION_LOAD, null, context,
				ShoutcastradioPlaylistManager.class);
		ret.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check, because loadPlaylist compares ages only
		// when maxAgeMillis > 0.
		ret.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return ret;
	}

	/**
	 * Returns null for a stale file, a cancelled or failed open, or an exception; in every case
	 * the status says which one. Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms
	 * before loadTime, the age exceeds the limit, so STALE is stored and null returned without
	 * reading tracks.
	 */
	private final Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist ret = null;
		worker = new Playlist.PlaylistLoader();
		if (worker != null) {
			PlaylistStatus failStatus;
			try {
				// Time is taken before opening, so the age is measured from the start of the load.
				long loadTime = System.currentTimeMillis();
				worker.open(this, filename);
				if (!worker.isCancelled() && !worker.isFailed()) {
					long ageMilliseconds = loadTime - worker.timestamp;
					// A negative age means a timestamp in the future, and it is treated as stale
					// as well.
					if (maxAgeMillis > 0L
							&& (ageMilliseconds < 0L || ageMilliseconds > maxAgeMillis)) {
						updateStatus(PlaylistStatus.STALE);
						return ret;
					}
					// Tracks are read only after the header passes the checks, and AudioService is
					// told before onHandleIntent sends its broadcast.
					ret = worker.read(this);
					updateStatus(PlaylistStatus.FRESH);
					AudioService
							.onPlaylistLoaded(ret);
				} else {
					// A cancelled or failed load without an exception returns null.
					updateStatus(worker.isCancelled() ? PlaylistStatus.CANCELLED_LOADING
							: PlaylistStatus.ERROR_LOADING);
				}
				return ret;
			} catch (FileNotFoundException fnfe) {
				failStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				failStatus = PlaylistStatus.ERROR_LOADING;
			}
			updateStatus(failStatus);
		}
		return ret;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException if
	 * the stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(
				PLAYLIST_MANAGER_PREFS_FILENAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(STATUS)) {
				ret = PlaylistStatus.valueOf(preferences.getString(STATUS,
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return ret;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private final void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		// A null playlist or a null or empty filename skips the write and falls through to
		// ERROR_SAVING and an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);
			worker = new Playlist.PlaylistLoader(playlist);
			if (worker == null) {
				return;
			}
			try {
				worker.write(this, filename);
				success = true;
				updateStatus(PlaylistStatus.SAVED);
				sendPlaylistSaved(filename);
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		if (!success) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);
		}
	}

	/**
	 * Keeps the field and the stored copy in step, so the static helpers see the same state as
	 * this instance.
	 */
	private void updateStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus(STATUS, status);
	}

	private void sendPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void storeStatus(String key, PlaylistStatus status) {
		SharedPreferences sp = getSharedPreferences(
				PLAYLIST_MANAGER_PREFS_FILENAME, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call made after updateStatus
				// returns sees the new value.
				editor.commit();
			}
		}
	}

	private void sendError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status sent is whatever updateStatus stored just before this call, such as
		// CANCELLED_LOADING or ERROR_SAVING.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any onHandleIntent call, so the broadcaster is ready for every send
		// below.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish when the service is destroyed, while a read or
		// write under any other status is told to cancel.
		if (status != PlaylistStatus.SAVING) {
			if (worker != null && (worker.isReading() || worker.isWriting())) {
				worker.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so a missing filename moves
				// from LOADING to ERROR_LOADING.
				updateStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMilliseconds = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					Playlist loadedPlaylist = loadPlaylist(filename,
							maxAgeMilliseconds);
					// Checked after the load returns, so a load that finished is still reported as
					// cancelled if a cancel arrived meanwhile.
					if (cancelled
							|| (worker != null && worker.isCancelled())
							|| (expander != null && expander
									.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						sendError(filename, null);
					} else {
						if (loadedPlaylist != null) {
							if (loadedPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent
										.setAction(ACTION_PLAYLIST_LOADED);
								broadcastIntent
										.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced only after a successful load.
								currentPlaylist = loadedPlaylist;
								broadcastIntent.putExtra(EXTRA_FILENAME,
										filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
										loadedPlaylist.id);
								broadcaster.sendBroadcast(broadcastIntent);

							}
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is STALE, NOT_FOUND or ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					sendError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				Playlist unexpandedPlaylist = currentPlaylist;
				if (unexpandedPlaylist != null) {
					Playlist expandedPlaylist = null;
					String playlistId = unexpandedPlaylist.id;
					// Missing resource-id extras default to 0.
					int fileArrayResourceId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					int titlesArrayResourceId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					int descriptionsArrayResourceId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesArrayResourceId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, so with the flag set the save
					// is still tried and savePlaylist reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && intent
							.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					// A cancel received before this point stops expansion before any resources are
					// read.
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, unexpandedPlaylist.id);
						return;
					} else {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(
									unexpandedPlaylist.id,
									unexpandedPlaylist.name);
							if (expander != null) {
								String[] fileArray = res
										.getStringArray(fileArrayResourceId);
								String[] titlesArray = res
										.getStringArray(titlesArrayResourceId);
								String[] descriptionsArray = res
										.getStringArray(descriptionsArrayResourceId);
								String[] trackTypesArray = res
										.getStringArray(trackTypesArrayResourceId);
								// Metadata is copied from the unexpanded playlist, while the
								// tracks come from the four resource arrays.
								expander.description = (unexpandedPlaylist.description);
								expander.author = (unexpandedPlaylist.author);
								expander.genre = (unexpandedPlaylist.genre);
								expander.imageUrl = (unexpandedPlaylist.imageUrl);
								expandedPlaylist = ((expander
										.addTracks(fileArray, titlesArray,
												descriptionsArray,
												trackTypesArray)).build());
							}
						}
					}
					// An expander cancelled during addTracks or build is reported as cancelled
					// even if build returned a playlist.
					if (expander != null && expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, playlistId);
					} else if (expandedPlaylist != null) {
						updateStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the expanded playlist, before currentPlaylist is
						// replaced.
						AudioService
								.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						// Saving starts after the EXPANDED broadcast, so listeners see the
						// expansion before any save status.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						sendError(null, playlistId);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is stored here and again inside savePlaylist for valid input, so an
				// invalid request still passes through SAVING before ERROR_SAVING.
				updateStatus(PlaylistStatus.SAVING);
				Playlist playlistToSave = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToSave, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, which lets a cancel
		// reach work that onHandleIntent is running now.
		boolean cancel = (intent != null && ACTION_CANCEL.equals(intent
				.getAction()));
		if (cancel) {
			cancelled = true;
			if (worker != null) {
				worker.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still passed on and queued, and onHandleIntent ignores it when it
		// comes up.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * These helpers read the stored status rather than the field, so they need only a context and
	 * no running service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

}
