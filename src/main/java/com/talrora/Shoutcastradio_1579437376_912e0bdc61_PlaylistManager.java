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

/**
 * Service for handling loading, saving, and expanding playlists on a background thread.
 */
public class Shoutcastradio_1579437376_912e0bdc61_PlaylistManager extends IntentService {

	/** The playlist most recently loaded or expanded. */
	private static Playlist loadedPlaylist;
	
	/** The object used for loading or saving a playlist during this intent. */
	private volatile Playlist.PlaylistLoader store;
	
	/** The object used for expanding a playlist during this intent. */
	private volatile Playlist.PlaylistExpander expander;

	/** Whether the current request has been cancelled by the user. */
	private volatile boolean cancelled;

	/** The manager used for sending broadcasts to the client. */
	private LocalBroadcastManager broadcaster;

	/** The current status of the service. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/** The name of the shared preferences in which the status is stored. */
	private static final String PREFS_NAME =
			"com.talrora.Shoutcastradio_1579437376_912e0bdc61.PlaylistManager";
	
	/** The key under which the status is stored in the shared preferences. */
	private static final String KEY_STATUS = "STATUS";
	
	/** The action for an intent to load a playlist. */
	private static final String ACTION_LOAD =
			"com.talrora.Shoutcastradio_1579437376_912e0bdc61.PlaylistManager.action.LOAD";
	
	/** The action for an intent to save the currently loaded playlist. */
	private static final String ACTION_SAVE =
			"com.talrora.Shoutcastradio_1579437376_912e0bdc61.PlaylistManager.action.SAVE";
	
	/** The action for an intent to expand a playlist. */
	private static final String ACTION_EXPAND =
			"com.talrora.Shoutcastradio_1579437376_912e0bdc61.PlaylistManager.action.EXPAND";

	/** The action for an intent to cancel any load/save/expansion operation. */
	private static final String ACTION_CANCEL =
			"com.talrora.Shoutcastradio_1579437376_912e0bdc61.PlaylistManager.action.CANCEL";
	
	/** The parameter name in a bundle indicating the filename of the playlist. */
	public static final String EXTRA_FILENAME =
			"com.talrora.PlaylistManager.extra.FILENAME";
	
	/** The parameter name in a bundle indicating the maximum age in milliseconds beyond which a loaded playlist
	 *  is treated as stale. */
	public static final String EXTRA_MAXAGE_MSECS =
			"com.talrora.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/** The parameter name in a bundle indicating the resource ID of the files to use when expanding a playlist. */
	public static final String EXTRA_FILES_RES_ID =
			"com.talrora.PlaylistManager.extra.FILES_RES_ID";
	
	/** The parameter name in a bundle indicating the resource ID of the titles to use when expanding a playlist. */
	public static final String EXTRA_TITLES_RES_ID =
			"com.talrora.PlaylistManager.extra.TITLES_RES_ID";
	
	/** The parameter name in a bundle indicating the resource ID of the descriptions to use when expanding a 
	 * playlist. */
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.talrora.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	/** The parameter name in a bundle indicating the resource ID of the track types to use when expanding a 
	 * playlist. */
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.talrora.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/** The parameter name in a bundle indicating whether the playlist should be saved to file after it has been
	 * expanded. */
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.talrora.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** The action for broadcasts indicating a playlist was successfully loaded. */
	public static final String BROADCAST_PLAYLIST_LOADED =
			"com.talrora.Shoutcastradio_1579437376_912e0bdc61.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/** The action for broadcasts indicating a playlist was not loaded. */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.talrora.Shoutcastradio_1579437376_912e0bdc61.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	/** The action for broadcasts indicating a playlist was successfully expanded. */
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.talrora.Shoutcastradio_1579437376_912e0bdc61.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	/** The action for broadcasts indicating a playlist was successfully saved. */
	public static final String BROADCAST_PLAYLIST_SAVED =
			"com.talrora.Shoutcastradio_1579437376_912e0bdc61.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/** The action for broadcasts indicating an error of some description has occurred. */
	public static final String BROADCAST_ERROR =
			"com.talrora.Shoutcastradio_1579437376_912e0bdc61.PlaylistManager.broadcast.ERROR";
	
	/** The status of the service at the end of this intent. */
	public static final String EXTRA_STATUS =
			"com.talrora.PlaylistManager.extra.STATUS";

	/** The ID of the playlist in the broadcast. */
	public static final String EXTRA_PLAYLIST_ID =
			"com.talrora.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Creates an intent to load a playlist in a background thread, storing the result for the client to access.
	 * Depending on the result of the load operation, an appropriate broadcast should be received.
	 *
	 * @param context the context performing this operation
	 * @param fileName the name of the file to load
	 * @return the intent to be passed to startService
	 */
	static Intent createLoadIntent(final Context context, final String fileName) {
		// A max age of 0 means no age limit in loadPlaylist. Load intents without this extra fall
		// back to one day in handleActionLoad.
		Intent intent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1579437376_912e0bdc61_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAXAGE_MSECS, 0L);
		return intent;
	}

	/**
	 * Loads the playlist.
	 * 
	 * @param filename the name of the file to load.
	 * @param maxAgeMillis the maximum age in milliseconds beyond which a loaded playlist is treated as stale; no
	 * limit if not positive.
	 * @return the loaded playlist, or null if unable to load or the playlist is stale
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		// A new loader for every call. It is kept in the field so that onStartCommand and
		// onDestroy can cancel it while it runs.
		this.store = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (this.store != null) {
			try {
				// Taken before loading, so age is measured from the start of the load.
				long loadStartTime = System.currentTimeMillis();
				this.store.open(this, filename);
				// only keep the loaded playlist if it has an age within acceptable limits
				if (!this.store.isCancelled() && !this.store.isFailed()) {
					// Example: timestamp = loadStartTime - 90000000 with the default 86400000 gives a
					// stale playlist. A negative age (timestamp after loadStartTime) is also stale
					// unless maxAgeMillis <= 0.
					long age = loadStartTime - this.store.timestamp;
					if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
						// store the loaded playlist for later access by calling activities
						playlist = this.store.read(this);
						updateStatus(PlaylistStatus.FRESH);
						// AudioService is told only about fresh playlists, never about stale ones.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						// the playlist is stale
						updateStatus(PlaylistStatus.STALE);
					} // end if-else - deal with max age logic
				} else {
					updateStatus(this.store.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
				} // end if-else - loading neither cancelled nor failed
			} catch (FileNotFoundException e1) {
				// This catch must come before the IOException catch, because FileNotFoundException
				// extends IOException.
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e1) {
				e1.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			} // end try-catch
		} // end if - loader constructed
		return playlist;
	} // end method loadPlaylist

	/**
	 * Reads the status of the service from shared preferences.
	 * 
	 * @return the last recorded status
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		// Returned when nothing has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((sharedPref != null) && sharedPref.contains(KEY_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
			// constant, for example after a constant is renamed.
			status = PlaylistStatus.valueOf(
					sharedPref.getString(
							KEY_STATUS,
							PlaylistStatus.UNKNOWN.name()));
		} // end if - shared prefs are found with the target key
		return status;
	} // end method readStatus
	
	/**
	 * @return the common prefix of the names used by this service.
	 */
	public static String getKeyPrefix() {
		// Shared by PREFS_NAME, the actions and the broadcasts. The EXTRA_ names use the shorter
		// "com.talrora.PlaylistManager." prefix and do not start with this one.
		return "com.talrora.Shoutcastradio_1579437376_912e0bdc61.PlaylistManager.";
	} // end method getKeyPrefix
	
	/**
	 * Sets the loaded playlist to the one provided by the user.
	 * @param playlist the new playlist
	 */
	static void setLoadedPlaylist(final Playlist playlist) {
		// Static, so it outlives any service instance and is what the next SAVE or EXPAND intent
		// works on.
		loadedPlaylist = playlist;
	} // end method setLoadedPlaylist

	/**
	 * Performs the logic for saving a playlist to local storage.
	 *
	 * @param playlist the playlist to save
	 * @param filename the filename that it should be saved as
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an
		// error broadcast.
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);
			this.store = new Playlist.PlaylistLoader(playlist);
			if (this.store == null) {
				return;
			}
			try {
				this.store.write(this, filename);
				// Status is stored before the broadcast, so receivers that call readStatus already
				// see SAVED.
				updateStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e1) {
				e1.printStackTrace();
			} // end try-catch
		} // end if - we have a playlist and a file name to save it as
		// Reached for invalid input and for an IOException during the save.
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	} // end method savePlaylist
	
	/**
	 * Updates the status of the service and stores it in the shared preferences.
	 * @param status the new status
	 */
	private void updateStatus(final PlaylistStatus status) {
		// The field feeds the status extras of broadcasts. The preferences feed the static
		// readStatus queries, which need no service instance.
		this.status = status;
		putStatus(KEY_STATUS, status);
	} // end method updateStatus

	/**
	 * Broadcasts that a playlist was successfully saved.
	 *
	 * @param filename the name of the file that was saved
	 */
	private void broadcastPlaylistSaved(final String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		this.broadcaster.sendBroadcast(intent);
	} // end method broadcastPlaylistSaved

	/**
	 * Adds the status to shared preferences.
	 * @param key the key under which the status will be stored in the shared preferences. The value will be the 
	 * PlaylistStatus name
	 * @param status the status to save
	 */
	private void putStatus(final String key, final PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows.
				editor.commit();
			} // end if - we have an editor for the prefs
		} // end if - we have some shared prefs
	} // end method putStatus

	/**
	 * Broadcast that an error has occurred.
	 * 
	 * @param filename (optional) the file involved with the error
	 * @param playlistId (optional) the ID of the playlist for which the error occurred
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status, so receivers can tell which operation failed and how.
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		} // end if - we have a file
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		} // end if - we have a playlist ID
		this.broadcaster.sendBroadcast(intent);
	} // end method broadcastError
	
	/** 
	 * @return the playlist that is currently loaded
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist; 
	} // end method getLoadedPlaylist

	/** @return whether the manager is busy expanding a playlist. */
	static boolean isExpanding(final ContextWrapper context) {
		// Reads the stored status, so the answer reflects the last update even when no service
		// instance exists.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	} // end method isExpanding
	
	/** @return whether the manager is busy loading or expanding a playlist. */
	static boolean isLoading(final ContextWrapper context) {
		PlaylistStatus current = readStatus(context);
		return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
	} // end method isLoading
	
	/**
	 * @return whether the manager is busy saving or expanding a playlist.
	 * @param context the context in which this service is running
	 */
	static boolean isBusy(final ContextWrapper context) {
		// LOADING does not count as busy here, unlike in isLoading.
		PlaylistStatus current = readStatus(context);
		return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
	} // end method isBusy

	/**
	 * Creates an instance of the PlaylistManager.
	 */
	public Shoutcastradio_1579437376_912e0bdc61_PlaylistManager() {
		// The name is given to the worker thread; IntentService handles queued intents one at a
		// time on it.
		super("Shoutcastradio_1579437376_912e0bdc61_PlaylistManager");
	} // end constructor

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this, so nothing may broadcast before onCreate.
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	} // end method onCreate

	@Override
	public void onDestroy() {
		// A store that is saving is never cancelled here while the status is SAVING, so a save in
		// progress is not cut short by destruction.
		if (this.status != PlaylistStatus.SAVING) {
			// cancel any load that is in progress
			if ((this.store != null) && (this.store.isReading() || this.store.isWriting())) {
				this.store.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
			} // end if - we have a store object
		} // end if - we are not saving
		// The expander is cancelled both while running and while still pending.
		if ((this.expander != null) && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		} // end if - we have an expander
		super.onDestroy();
	} // end method onDestroy

  	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
  			final String action = intent.getAction();
  			if (ACTION_LOAD.equals(action)) {
  				handleActionLoad(intent);
  			} else if (ACTION_EXPAND.equals(action)) {
  				handleActionExpand(intent);
  			} else if (ACTION_SAVE.equals(action)) {
  				// Also set inside savePlaylist when its inputs are valid. The playlist saved is
  				// whatever was last loaded, expanded or set.
  				updateStatus(PlaylistStatus.SAVING);
  				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
  			} else if (ACTION_CANCEL.equals(action)) {
  				// cancelling is handled in onStartCommand
  			} // end if-else - which action should we handle?
		} // end if - we have an intent
	} // end method onHandleIntent
  	
  	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
  			final String action = intent.getAction();
  			// onStartCommand runs before the intent is queued, so CANCEL reaches a store or
  			// expander still working on an earlier intent.
  			if (ACTION_CANCEL.equals(action)) {
  				// Once set, this stays true for the rest of this instance, so later load and
  				// expand intents it handles take their cancelled branches.
  				this.cancelled = true;
  				if (this.store != null) {
  					this.store.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
  				} // end if - we have a store to halt
  				if (this.expander != null) {
  					this.expander.cancel();
  				} // end if - we have an expander
  				// The CANCEL intent is still queued by super.onStartCommand; onHandleIntent
  				// ignores it.
  				stopSelf();
  			} // end if- we want to cancel this request
		} // end if - we have an intent
		return super.onStartCommand(intent, flags, startId);
	} // end method onStartCommand

	/**
	 * Handle an intent to load the given playlist.
	 * @param intent the intent to process
	 */
	private void handleActionLoad(final Intent intent) {
		// Stored first, so isLoading reports true for the whole load.
		updateStatus(PlaylistStatus.LOADING);
		// get the name of the file we want to load
		final String filename = intent.getStringExtra(EXTRA_FILENAME);
		// get the age beyond which the loaded playlist is treated as stale
		final long maxAgeMillis = intent.getLongExtra(EXTRA_MAXAGE_MSECS, DateUtils.DAY_IN_MILLIS);
		// A missing or empty name is reported as ERROR_LOADING without touching the loader.
		if ((filename == null) || "".equals(filename)) {
			updateStatus(PlaylistStatus.ERROR_LOADING);
			broadcastError(filename, null);
		} else {
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// Any cancel flag discards the result, even a successfully loaded playlist, and
			// reports CANCELLED_LOADING instead.
			if (!this.cancelled && ((this.store == null) || !this.store.isCancelled()) 
					&& ((this.expander == null) || !this.expander.isCancelled())) {
				if (playlist != null) {
					broadcastPlaylistLoaded(filename, playlist);
				} else {
					// The status extra holds whatever loadPlaylist left: STALE, NOT_FOUND or
					// ERROR_LOADING.
					Intent notLoaded = new Intent();
					notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					notLoaded.putExtra(EXTRA_STATUS, this.status.name());
					notLoaded.putExtra(EXTRA_FILENAME, filename);
					this.broadcaster.sendBroadcast(notLoaded);
				} // end if-else - did we manage to load the playlist
			} else {
				updateStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} // end if-else - should we process the result or exit early?
		} // end if-else - do we have a valid file name to load?
	} // end method handleActionLoad

	/**
	 * Broadcast that a playlist has been loaded.
	 * @param playlist the playlist that is now loaded
	 * @param filename the name of the file that was loaded
	 */
	private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Replaced before sending, so receivers that call getLoadedPlaylist get this playlist.
			loadedPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			this.broadcaster.sendBroadcast(intent);
		} // end if - we managed to load a playlist
	} // end method broadcastPlaylistLoaded

	/**
	 * Handle an intent to expand the loaded playlist.
	 * @param intent the intent to process
	 */
	private void handleActionExpand(final Intent intent) {
		// Stored first, so isExpanding, isLoading and isBusy all report true during expansion.
		updateStatus(PlaylistStatus.EXPANDING);
		// get the loadedPlaylist to expand
		Playlist playlist = Shoutcastradio_1579437376_912e0bdc61_PlaylistManager.loadedPlaylist;
		if (playlist != null) {
			String playlistId = playlist.id;
			Playlist expandedPlaylist = null;
			// get resource IDs of data that we will use to expand the playlist
			final int resFilesID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int resTitlesID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int resDescriptionsID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int resTrackTypesID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			// get file name of playlist in case we want to save it after expanding
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// "".equals(null) is false, so a missing filename still allows a save; savePlaylist
			// then reports ERROR_SAVING.
			final boolean saveAfterExpanding = (!"".equals(filename) 
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
			if (this.cancelled) {
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
				expandedPlaylist = expand(playlist, resFilesID, resTitlesID, resDescriptionsID, resTrackTypesID);
			} // end if-else - were we cancelled?
			// An expander cancelled during expand discards its result and reports
			// CANCELLED_EXPANDING.
			if ((this.expander != null) && this.expander.isCancelled()) {
				// we were cancelled, so do nothing with the results of the expansion
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (expandedPlaylist != null) {
				// Order: store the status, notify AudioService, broadcast (which replaces
				// loadedPlaylist), then save if requested.
				updateStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expandedPlaylist);
				broadcastPlaylistExpanded(expandedPlaylist);
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				} // end if - we want to save the playlist at this point
			} else {
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			} // end if-else - have we expanded the loadedPlaylist?
		} else {
			updateStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, null);
		} // end if-else - found a loadedPlaylist to update?
	} // end method handleActionExpand

	/**
	 * Broadcast that a playlist has been expanded.
	 * @param playlist the playlist that is now expanded.  
	 */
	private void broadcastPlaylistExpanded(final Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Replaced before sending, so receivers and a following SAVE intent work on the
			// expanded playlist.
			loadedPlaylist = playlist; 
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			this.broadcaster.sendBroadcast(intent);
		} // end if - we have a playlist
	} // end method broadcastPlaylistExpanded

	/**
	 * Returns the expanded playlist if successful, null if unsuccessful.
	 *
	 * @param playlist the playlist to be expanded.
	 * @param resFilesID the resource ID of the file names to expand with.
	 * @param resTitlesID the resource ID of the titles to expand with.
	 * @param resDescriptionsID the resource ID of the descriptions to expand with.
	 * @param resTrackTypesID the resource ID of the track types to expand with.
	 */
	private Playlist expand(final Playlist playlist, final int resFilesID, final int resTitlesID, final int resDescriptionsID, final int resTrackTypesID) {
		Playlist expandedPlaylist = null;
		Resources resources = getResources();
		if (resources != null) {
			// Kept in the field so onStartCommand and onDestroy can cancel the expansion while it
			// runs.
			this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
			if (this.expander != null) {
				// Each lookup throws if its resource ID does not exist.
				String[] files = resources.getStringArray(resFilesID);
				String[] titles = resources.getStringArray(resTitlesID);
				String[] descriptions = resources.getStringArray(resDescriptionsID);
				String[] trackTypes = resources.getStringArray(resTrackTypesID);
				Playlist.PlaylistExpander current = this.expander;
				// The id and name go to the constructor; these four fields are copied from the
				// source playlist.
				current.category = playlist.category;
				current.author = playlist.author;
				current.genre = playlist.genre;
				current.language = playlist.language;
				expandedPlaylist = current.addTracks(files, titles, descriptions, trackTypes).build();
			} // end if - we managed to construct an expander to expand the playlist
		} // end if - we managed to get some resources
		return expandedPlaylist;
	} // end method expand

} // end class PlaylistManager
