/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: it loads a playlist
 * from a file, expands the current playlist with tracks taken from string-array resources, or
 * saves it to a file, depending on the intent action. Each step records a PlaylistStatus both in
 * the volatile status field and in SharedPreferences, so the static helpers can report progress
 * from any ContextWrapper without a service instance. Results go out as local broadcasts carrying
 * the filename, playlist id or status name. A loaded or expanded playlist is kept in a static
 * field that EXPAND and SAVE read, so one of those steps or setCurrentPlaylist must come first.
 * CANCEL is caught in onStartCommand on the main thread, which sets a flag and signals the active
 * loader or expander.
 */
package com.talrora;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Shoutcastradio_1579437825_bf0b46feec_PlaylistManager extends IntentService {
	
	public static final String ACTION_PREFIX = "com.talrora.Shoutcastradio_1579437825_bf0b46feec.PlaylistManager.";
	public static final String 
		ACTION_LOAD = ACTION_PREFIX + "action.LOAD", 
		ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND",
		ACTION_SAVE = ACTION_PREFIX + "action.SAVE",
		ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String
		BROADCAST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED",
		BROADCAST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
		BROADCAST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED",
		BROADCAST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED",
		BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * The four resource-id extras are read only by EXPAND and must each name a string-array
	 * resource. A missing extra reads as 0, which names no resource.
	 */
	public static final String EXTRA_FILES_RES_ID = 
		"com.talrora.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = 
		"com.talrora.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = 
		"com.talrora.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = 
		"com.talrora.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	public static final String EXTRA_FILENAME = 
		"com.talrora.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = 
		"com.talrora.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = 
		"com.talrora.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = 
		"com.talrora.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = 
		"com.talrora.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * SharedPreferences file that holds only the persisted status, under the STATUS key.
	 */
	private static final String PREFS_NAME =
		"com.talrora.Shoutcastradio_1579437825_bf0b46feec.PlaylistManager";

	protected static final String 
		STATUS = 
			"STATUS";
	
	/**
	 * Static, so it outlives any single service instance and is shared by every instance in the
	 * process.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander expander;
	
	private volatile boolean cancelled;

	public Shoutcastradio_1579437825_bf0b46feec_PlaylistManager() {
		super("Shoutcastradio_1579437825_bf0b46feec_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness test in loadPlaylist, so a playlist loaded through
	 * this intent is never reported STALE, whatever its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
			ACTION_LOAD,
			null,
			context,
			Shoutcastradio_1579437825_bf0b46feec_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the playlist only when it is read as FRESH. In every other case it returns null
	 * after setting a status, and onHandleIntent sends that status in the NOT_LOADED broadcast.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// The time is taken before open, so the age does not include the time spent
				// opening the file.
				long now = System.currentTimeMillis();
				playlistStore.open(this, filename);
				// A cancelled or failed read returns null.
				if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
					// Example: now 10000, timestamp 4000 gives age 6000. With a max age of 5000
					// the playlist is reported STALE and not returned.
					long age = now - playlistStore.timestamp;
					// Too old (or dated in the future): report it as stale
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						updateStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistStore.read(this);
						updateStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else {
					updateStatus(playlistStore.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// This catch must come before the IOException catch because FileNotFoundException
				// is a subclass of IOException.
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. Enum valueOf throws
	 * IllegalArgumentException if the stored name matches no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sPrefs = cw.getSharedPreferences(
			PREFS_NAME,
			Context.MODE_PRIVATE);
		
		if (sPrefs != null && sPrefs.contains(STATUS)) {
			String name = sPrefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(name);
		}
		
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null filename and an empty filename all end as ERROR_SAVING with an error
	 * broadcast. The broadcast leaves out the filename extra when the filename is null.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (
			playlist == null
			|| filename == null
			|| "".equals(filename)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
	
		updateStatus(PlaylistStatus.SAVING);
		
		playlistStore = new Playlist.PlaylistLoader(playlist);
		if (playlistStore == null)
			return;
	
		try {
			playlistStore.write(this, filename);
			updateStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached only when write throws, because a successful write returns early.
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Callers must call this before broadcastError, because broadcastError sends the status held
	 * in the field at that moment.
	 */
	private void updateStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus(STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void persistStatus(String key, PlaylistStatus newStatus) {
		SharedPreferences preferences = getSharedPreferences(
			PREFS_NAME,
			Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());
				// commit writes synchronously, so a readStatus call made right after this returns
				// already sees the new value.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus readStatus = readStatus(cw); 
		return readStatus == PlaylistStatus.LOADING
			|| readStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus readStatus = readStatus(cw); 
		return readStatus == PlaylistStatus.SAVING
			|| readStatus == PlaylistStatus.EXPANDING; 
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method uses this manager, so broadcasts can only be sent after onCreate
		// has run.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is still reading or writing is told to cancel unless the status is SAVING,
		// so an active save is allowed to run to the end.
		if (status != PlaylistStatus.SAVING && playlistStore != null) {
			if (playlistStore.isReading() || playlistStore.isWriting()) {
				playlistStore.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
			}
		}
		if (expander != null) { 
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
	
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			updateStatus(PlaylistStatus.LOADING);
	
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// When the extra is absent, the max age defaults to one day (86,400,000 ms).
			// createLoadIntent instead passes 0, which turns the age check off.
			long maxAgeMillisecs = intent.getLongExtra(
				EXTRA_MAX_AGE_MILLISECS,
				DateUtils.DAY_IN_MILLIS);
			
			if (filename == null || "".equals(filename)) {
				updateStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
	
			Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
	
			// This runs after the load, so it catches a CANCEL flag set by onStartCommand during
			// the read, a cancelled loader, or an expander that a previous EXPAND left cancelled.
			if (
				cancelled 
				|| (
					playlistStore != null
					&& playlistStore.isCancelled())
				|| (
					expander != null 
					&& expander.isCancelled())) {
				updateStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// The status extra tells receivers why nothing was loaded: STALE, NOT_FOUND,
			// ERROR_LOADING or CANCELLED_LOADING.
			if (loadedPlaylist == null) {
				Intent bcastIntent = new Intent();
				bcastIntent.setAction(BROADCAST_NOT_LOADED);
				bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				bcastIntent.putExtra(EXTRA_STATUS, status.name());
				bcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(bcastIntent);
				return;
				
			}
	
			if (loadedPlaylist != null) {
				Intent bcastIntent = new Intent();
				bcastIntent.setAction(BROADCAST_LOADED);
				bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Keep the loaded playlist as the current one
				currentPlaylist = loadedPlaylist;
				bcastIntent.putExtra(EXTRA_FILENAME, filename);
				bcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
				broadcastManager.sendBroadcast(bcastIntent);
			}
	
		} else if (ACTION_EXPAND.equals(action)) {
			updateStatus(PlaylistStatus.EXPANDING);
			
			// Takes a local copy of the static field so the whole expand works on the same
			// playlist.
			Playlist playlist = currentPlaylist;
			if (playlist == null) {
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
	
			String playlistId = playlist.id; 
			
			int filesResId = 
				intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = 
				intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = 
				intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId =
				intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes the empty check, so null with the flag set still leads to
			// savePlaylist, which then reports ERROR_SAVING. Example: filename "" with the flag
			// true gives save false.
			boolean save = !"".equals(filename)
				&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	
			Playlist expandedPlaylist = null;
			
			if (cancelled) {
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				expandedPlaylist = null;
				return;
			} else if (playlist != null) {
				Resources resources = getResources();
				if (resources != null) {
		            expander = new Playlist.PlaylistExpander(
		            	playlist.id,
		            	playlist.name);
		            
		            if (expander != null) {
		            	// Each of the four arrays comes from the resource id given in the intent.
		            	// The shown code passes them to addTracks without checking their lengths.
		            	String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						
						// Copies the source playlist's metadata onto the expander so the built
						// playlist keeps it.
						expander.name = playlist.name; 
						expander.description = playlist.description; 
						expander.author = playlist.author; 
						expander.category = playlist.category; 
	
						expandedPlaylist = expander.addTracks(
							files,
							titles,
							descriptions,
							trackTypes).build();
		            }
				}
			}
			
			// Checked after build because onStartCommand can cancel the expander while addTracks
			// is running.
			if (expander != null && expander.isCancelled()) {
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			if (expandedPlaylist == null) {
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				
				return;
			}
	
			// The status becomes EXPANDED and the static playlist is replaced before any save
			// runs, so a failed save leaves the expanded playlist in memory with status
			// ERROR_SAVING.
			updateStatus(PlaylistStatus.EXPANDED);
			AudioService.onPlaylistExpanded(expandedPlaylist);
			if (expandedPlaylist != null) {
				Intent bcastIntent = new Intent();
				bcastIntent.setAction(BROADCAST_EXPANDED);
				bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				/*
				 * Keep the expanded playlist as the current one
				 */
				currentPlaylist = expandedPlaylist;
				bcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				broadcastManager.sendBroadcast(bcastIntent);
			}
			
			if (save) {
				savePlaylist(expandedPlaylist, filename);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again, or ERROR_SAVING when there is no current playlist or
			// no filename.
			updateStatus(PlaylistStatus.SAVING);
	
			savePlaylist(
				currentPlaylist,
				intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}

	/**
	 * Runs on the main thread before the intent joins the worker queue, so CANCEL takes effect
	 * while a long load or expand is still running. The intent is still passed to super, so it
	 * also reaches onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (playlistStore != null) {
					playlistStore.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
				}
				
				if (expander != null) {
					expander.cancel();
				}
				
				// Asks the service to stop. The onDestroy that follows also cancels a loader or
				// expander that is still active.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
