/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * each picked by the action of the incoming intent. Every step records its progress through
 * setStatus, which keeps a volatile in-memory copy and also commits the name to private
 * SharedPreferences, so readStatus and the is* helpers can query it from any context. Results go
 * out as local broadcasts carrying the filename, the playlist id or the status name. The last
 * loaded or expanded playlist sits in a static field shared by all instances. CANCEL is handled in
 * onStartCommand on the main thread, which flags and cancels the current loader and expander while
 * the worker may still be busy.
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

/**
 * <p>
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * </p>
 */
public class Shoutcastradio_1579437608_cc61848b05_PlaylistManager extends IntentService {
    /**
     * Every intent action and broadcast action of this class starts with this prefix, and
     * getActionPrefix hands it out so receivers can match them.
     */
    static final String actionPrefix = "com.talrora.Shoutcastradio_1579437608_cc61848b05.PlaylistManager.";
    static final String ACTION_LOAD = actionPrefix + "action.LOAD";
    static final String ACTION_EXPAND = actionPrefix + "action.EXPAND";
    static final String ACTION_SAVE = actionPrefix + "action.SAVE";
    static final String ACTION_CANCEL = actionPrefix + "action.CANCEL";

    // Parameters for LOAD
    static final String EXTRA_FILENAME           = "com.talrora.PlaylistManager.extra.FILENAME";
    /**
     * A long in milliseconds; a value of 0 or less turns off the age check in loadPlaylist
     * altogether.
     */
    static final String EXTRA_MAX_AGE_MILLISECS  = "com.talrora.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Parameters for EXPAND
    static final String EXTRA_TITLES_RES_ID = "com.talrora.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_FILES_RES_ID  = "com.talrora.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.talrora.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.talrora.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * A save after expanding also needs EXTRA_FILENAME on the same EXPAND intent.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.talrora.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Returned PLaylistStatus
    static final String EXTRA_STATUS = "com.talrora.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.talrora.PlaylistManager.extra.PLAYLIST_ID";

    // Broadcast actions
    static final String BROADCAST_ACTION_PLAYLIST_LOADED     = actionPrefix + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = actionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_ACTION_PLAYLIST_EXPANDED   = actionPrefix + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_ACTION_PLAYLIST_SAVED      = actionPrefix + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ACTION_ERROR               = actionPrefix + "broadcast.ERROR";

    /**
     * Static, so it outlives each service instance and stays readable through getLoadedPlaylist;
     * only the LOAD and EXPAND success paths and setLoadedPlaylist assign it.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * setStatus is its only writer.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on every load and on every save, so onDestroy and CANCEL act on the most recent
     * loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only when onStartCommand gets a CANCEL intent on the main thread, and read by
     * onHandleIntent on the worker thread.
     */
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate; every broadcast goes through it.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * <p>
     * Creates an {@code Intent} to load a playlist from a file.
     * </p>
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1579437608_cc61848b05_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 skips the staleness check, so a load started from this intent never ends
        // as STALE.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the read playlist only when open succeeds and the file is young enough; otherwise it
     * returns null with status set to STALE, CANCELLED_LOADING, ERROR_LOADING or NOT_FOUND. A
     * successful read reaches AudioService before onHandleIntent stores it in loadedPlaylist.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long startTimeMillisecs = System.currentTimeMillis();
                loader.open(this, filename);
                // If open was cancelled or failed, playlist stays null and the status says which.
                // The caller then reports cancellation or NOT_LOADED with that status.
                if ( ! loader.isCancelled() && ! loader.isFailed()) {
                    long filetimeMillisecs = loader.timestamp;
                    long elapsedMillisecs = startTimeMillisecs - filetimeMillisecs;
                    // Example: a max age of 86,400,000 ms (one day) and a file timestamp
                    // 172,800,000 ms before the start give an elapsed time larger than the max, so
                    // the result is STALE and nothing is read; a timestamp later than the start
                    // makes elapsed negative, which is STALE too.
                    if (maxAgeMillisecs > 0L  &&  (elapsedMillisecs < 0L || elapsedMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.read(this); // may be interrupted by setting the loader's cancel mode
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else {
                    setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                // FileNotFoundException extends IOException, so this catch has to stay before the
                // general one for NOT_FOUND to be reported.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the name setStatus last committed, so the preferences file name and the "STATUS" key
     * must match those in putStatus; with no entry stored it returns UNKNOWN. A stored name that
     * is not a PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.talrora.Shoutcastradio_1579437608_cc61848b05.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null  &&  prefs.contains("STATUS")) {
            String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * <p>
     * Return a {@code String} that is used as a prefix for this class’s {@code Intent} actions.
     * </p>
     */
    public static String getActionPrefix() {
        return actionPrefix;
    }

    /**
     * Return a {@code Playlist} that was loaded from a previous LOAD or EXPAND action,
     * or {@code null} if no {@code Playlist} has been successfully loaded yet.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Allows clients to set a loaded {@code Playlist} manually.
     */
    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Shoutcastradio_1579437608_cc61848b05_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, since an EXPAND intent may go on
     * to save.
     */
    static boolean isLoading(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * <p>
     * Creates a {@code PlaylistManager}.
     * </p>
     */
    public Shoutcastradio_1579437608_cc61848b05_PlaylistManager() {
        super(Shoutcastradio_1579437608_cc61848b05_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop any in-progress loading, expanding or saving

        if (status != PlaylistStatus.SAVING) {
            // While status is SAVING the loader is left alone, so a write under way runs on; in
            // any other status a reading or writing loader is cancelled.
            if (loader != null  &&  (loader.isReading()  ||  loader.isWriting())) {
                loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
            }
        }

        // Cancelling the expander aborts a build still running on the worker thread.
        if (expander != null  &&  (expander.isPending()  ||  expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * <p>
     * Called when a new {@code Intent} is received from a client.
     * </p>
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Status becomes LOADING before the filename is checked, so a missing or empty
                // filename passes through LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // One day applies only when the intent lacks the extra.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;
                if (filename != null  &&  ! "".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation wins over any result: a playlist read before the cancel is not
                    // stored, and the error broadcast carries CANCELLED_LOADING and the filename.
                    if (cancelled  ||  (loader != null  &&  loader.isCancelled())  ||  (expander != null  &&  expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            // Playlist was successfully loaded
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = playlist;  // Keep a static reference to the loaded playlist
                            localIntent.putExtra(EXTRA_FILENAME, filename);
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(localIntent);
                        }
                    } else {
                        // Playlist was not loaded
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // This is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                        localIntent.putExtra(EXTRA_STATUS, status.name());
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(localIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expanding works on the static loadedPlaylist, so a LOAD or setLoadedPlaylist
                // must come first; otherwise the final else reports ERROR_EXPANDING with neither
                // filename nor id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist loadedPlaylist = getLoadedPlaylist();
                String playlistId = null;
                if (loadedPlaylist != null) {
                    playlistId = loadedPlaylist.id;
                    // Each resource id defaults to 0 when its extra is absent, and getStringArray
                    // rejects 0 with Resources.NotFoundException.
                    int titlesIndex = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int filesIndex = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int descriptionsIndex = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesIndex = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename stops the save here; a null filename with the flag
                    // set still makes doSave true, and savePlaylist then ends in ERROR_SAVING.
                    final boolean saveAfterExpanding = ! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    final boolean doSave = saveAfterExpanding;
                    Playlist playlist = null;
                    // A CANCEL that arrived before this point returns early without building
                    // anything.
                    if (cancelled) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } else if (loadedPlaylist != null) {
                        // Get a Resources object to load arrays of expansion data
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // Create a new PlaylistExpander for the loaded playlist
                            expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
                            if (expander != null) {
                                // Get the sources for the playlist from the resources
                                final String[] files = resources.getStringArray(filesIndex);
                                final String[] titles = resources.getStringArray(titlesIndex);
                                final String[] descriptions = resources.getStringArray(descriptionsIndex);
                                final String[] types = resources.getStringArray(typesIndex);
                                expander.author = loadedPlaylist.author;
                                expander.imageUrl = loadedPlaylist.imageUrl;
                                expander.album = loadedPlaylist.album;
                                expander.genre = loadedPlaylist.genre;
                                playlist = expander.addTracks(files, titles, descriptions, types)
                                        .build(); // may be aborted by calling expander.cancel()
                            }
                        }
                    }

                    // Playlist expanding was successful if playlist is not null
                    if (expander != null  &&  expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Receives the expanded playlist, which becomes loadedPlaylist only below.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            // Notify others that the playlist has been expanded
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Shoutcastradio_1579437608_cc61848b05_PlaylistManager.loadedPlaylist = playlist; // NOTE: we store the expanded playlist as the current playlist!
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(localIntent);
                        }
                        // The save uses the expanded playlist, and savePlaylist moves status from
                        // EXPANDED on to SAVING, then to SAVED or ERROR_SAVING.
                        if (doSave)
                            savePlaylist(playlist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever the static loadedPlaylist holds; with none, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // We call onStartCommand to handle this action.
            }
        }
    }

    /**
     * Runs on the main thread for each start request before the intent joins the worker queue,
     * which is how CANCEL can reach a request that onHandleIntent is still working on.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Cancel any in-progress loading, expanding or saving
                cancelled = true;   // force cancel even if the loader or expander has not been cancelled yet

                if (loader != null)
                    loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;

                if (expander != null)
                    expander.cancel();

                // stopSelf leads to onDestroy, which checks the loader and expander again; the
                // intent is still passed to super, and onHandleIntent treats CANCEL as a no-op.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * error starts true so that a null playlist or a null or empty filename falls straight through
     * to ERROR_SAVING; it turns false once the inputs pass and true again only on an IOException.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean error = true;
        if (playlist != null  &&  filename != null  &&  ! "".equals(filename)) {
            error = false;
            setStatus(PlaylistStatus.SAVING);
            // The loader field now holds this writer, which CANCEL can reach, though onDestroy
            // leaves it running while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    error = true;
                }
            }
        }

        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * broadcastError and the NOT_LOADED broadcast read status, so callers must set it before
     * broadcasting.
     */
    private void setStatus(final PlaylistStatus playlistStatus) {
        status = playlistStatus;
        putStatus("STATUS", status);
    }

    private void putStatus(final String key, final PlaylistStatus playlistStatus) {
        SharedPreferences prefs = getSharedPreferences("com.talrora.Shoutcastradio_1579437608_cc61848b05.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, playlistStatus.name());
                // commit writes synchronously, so once setStatus returns, readStatus in this
                // process sees the new name.
                prefsEditor.commit();
            }
        }
    }

    /**
     * The filename and id extras are added only when non-null, so receivers must expect either to
     * be missing; EXTRA_STATUS always carries the status current at send time.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ACTION_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename       != null)
            localIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            localIntent.putExtra(EXTRA_PLAYLIST_ID , playlistId);
        broadcaster.sendBroadcast(localIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(localIntent);
    }
}
