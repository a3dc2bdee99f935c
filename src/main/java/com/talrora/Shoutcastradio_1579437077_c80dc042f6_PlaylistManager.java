/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, one queued intent at a
 * time, and announces each outcome through a LocalBroadcastManager. Every step records a
 * PlaylistStatus both in the status field and under the "STATUS" key of a private
 * SharedPreferences file, which the static isLoading, isSaving, isExpanding and readStatus helpers
 * read from other components. The static currentPlaylist carries the playlist between intents: a
 * successful load or expand stores it, and later EXPAND and SAVE intents read it. A CANCEL intent
 * is handled in onStartCommand on the main thread, setting flags and cancelling the live loader or
 * expander that the worker checks after each step.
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

public class Shoutcastradio_1579437077_c80dc042f6_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives one service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist; it is assigned in broadcastPlaylistLoaded and
     * broadcastPlaylistExpanded.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;
    /**
     * The volatile fields are written on the main thread by onStartCommand and onDestroy and read
     * on the worker thread in onHandleIntent, so each side sees the other's latest value.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status;
    private static final String PREFS = "com.talrora.Shoutcastradio_1579437077_c80dc042f6.PlaylistManager";
    private static final String LOAD_ACTION = "com.talrora.Shoutcastradio_1579437077_c80dc042f6.PlaylistManager.action.LOAD";
    private static final String SAVE_ACTION = "com.talrora.Shoutcastradio_1579437077_c80dc042f6.PlaylistManager.action.SAVE";
    private static final String EXPAND_ACTION = "com.talrora.Shoutcastradio_1579437077_c80dc042f6.PlaylistManager.action.EXPAND";
    private static final String CANCEL_ACTION = "com.talrora.Shoutcastradio_1579437077_c80dc042f6.PlaylistManager.action.CANCEL";
    private static final String PLAYLIST_NOT_LOADED_ACTION = "com.talrora.Shoutcastradio_1579437077_c80dc042f6.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_LOADED_ACTION = "com.talrora.Shoutcastradio_1579437077_c80dc042f6.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_SAVED_ACTION = "com.talrora.Shoutcastradio_1579437077_c80dc042f6.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED_ACTION = "com.talrora.Shoutcastradio_1579437077_c80dc042f6.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ERROR_ACTION = "com.talrora.Shoutcastradio_1579437077_c80dc042f6.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.talrora.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.talrora.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Value in milliseconds; a value of zero or less turns off the staleness check in
     * loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE = "com.talrora.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.talrora.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.talrora.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.talrora.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.talrora.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.talrora.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.talrora.PlaylistManager.extra.STATUS";

    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus ps = readStatus(cw);
        // EXPANDING counts as loading here and as saving in isSaving, since an expand can end in a
        // save.
        return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus ps = readStatus(cw);
        return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when the key has never been written; a stored name that matches no constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(name);
        }
        return result;
    }

    public Shoutcastradio_1579437077_c80dc042f6_PlaylistManager() {
        // The name given to super names the worker thread that runs onHandleIntent.
        super("Shoutcastradio_1579437077_c80dc042f6_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method sends through this instance, so it must exist before
        // onHandleIntent runs, which the service lifecycle provides.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The cancel work happens here, before the intent joins the queue, because onHandleIntent
        // would only see it after the current LOAD or EXPAND has finished.
        if (intent != null && CANCEL_ACTION.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still queued by super, and reaches the empty branch in
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader that is writing during a SAVING status is left running, so a save in progress
        // is not cut off when the service is destroyed.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
            // cancel the loading process if it has started
            loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            // cancel the expander if it has started
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // Each LOAD, EXPAND or SAVE intent first sets its working status, so isLoading and the
            // other helpers report it while the work runs.
            if (LOAD_ACTION.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;
                // A null or empty filename skips loading and reports ERROR_LOADING through the
                // error broadcast.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                    // Checked after loadPlaylist returns, so a cancel that arrives during the load
                    // wins even if a playlist was read, and no loaded broadcast is sent.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        // Besides broadcasting, this stores the playlist as currentPlaylist for
                        // later EXPAND and SAVE intents.
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        // The status stays as loadPlaylist left it: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastPlaylistNotLoaded(filename);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            } else if (EXPAND_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // put together a Playlist instance based on the selected
                // resource arrays
                final Playlist playlist = currentPlaylist;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // Missing resource extras default to 0, and getStringArray on id 0 throws
                    // Resources.NotFoundException.
                    final int filesID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descsID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename is null, which passes the empty-string check, so
                    // savePlaylist later rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expanded = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            final Resources res = getResources();
                            if (res != null) {
                                // The expander is stored in the field before building, so a CANCEL
                                // handled meanwhile can reach it through expander.cancel().
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                                if (expander != null) {
                                    String[] audioFiles = res.getStringArray(filesID);
                                    String[] titles = res.getStringArray(titlesID);
                                    String[] descs = res.getStringArray(descsID);
                                    String[] types = res.getStringArray(typesID);
                                    // The source playlist's metadata is copied onto the expander
                                    // so the built playlist keeps it alongside the new tracks.
                                    expander.author = playlist.author;
                                    expander.description = playlist.description;
                                    expander.genre = playlist.genre;
                                    expander.imageUrl = playlist.imageUrl;
                                    expanded = expander.addTracks(audioFiles, titles, descs, types).build();
                                }
                            }
                        }
                    }
                    // Catches a cancel that landed while addTracks or build was running.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, as the broadcast below
                        // does.
                        AudioService.onPlaylistExpanded(expanded);
                        broadcastPlaylistExpanded(expanded);
                        // Saving happens inside the same intent, so the status moves from EXPANDED
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (SAVE_ACTION.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds now; a null playlist or missing filename
                // ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (CANCEL_ACTION.equals(action)) {
                // this should be handled by onStartCommand() when
                // an intent is sent with this action, it is still here
                // to indicate that we recognize this action though
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        // Replacing the field points onStartCommand and onDestroy at this load when they cancel.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                final long loadStartTime = System.currentTimeMillis();
                // FileNotFoundException must be caught before IOException below, because it is a
                // subclass; it yields NOT_FOUND and other I/O failures yield ERROR_LOADING.
                loader.open(this, filename);
                // If the loader is cancelled or has an error, the result stays null.
                if (!loader.isCancelled() && !loader.isFailed()) {

                    final long loadTime = loader.timestamp;
                    final long diff = loadStartTime - loadTime;
                    // Stale when the saved timestamp is in the future (diff below zero) or older
                    // than maxAge; for example, with maxAge one day (86,400,000 ms) and a
                    // timestamp 100,000,000 ms before loadStartTime, diff exceeds maxAge and the
                    // status becomes STALE with a null result.
                    if (maxAge > 0 && (diff < 0 || diff > maxAge)) {
                        // expired
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The playlist body is read only when fresh, and AudioService is told of
                        // it before onHandleIntent broadcasts it.
                        result = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                } else {
                    // Only a cancelled or failed loader reaches this branch; cancellation takes
                    // precedence in the reported status.
                    setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Validates inputs first, so a null playlist or a null or empty filename reports
        // ERROR_SAVING without touching the loader.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // A new loader wraps the playlist to write it; since status is SAVING, onDestroy will not
        // cancel this loader.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.write(this, filename);
                // Any IOException from write skips this success path and falls through to the
                // ERROR_SAVING report below.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The in-memory status feeds the broadcast extras and onDestroy, and the persisted copy feeds
     * readStatus in other components.
     */
    private void setStatus(PlaylistStatus ps) {
        status = ps;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String pref, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(pref, status.name());
                // commit writes synchronously, so the new status is on disk when setStatus returns
                // and readStatus sees it right away.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent i = new Intent();
            i.setAction(PLAYLIST_LOADED_ACTION);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            i.putExtra(EXTRA_FILENAME, filename);
            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(i);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent i = new Intent();
        i.setAction(PLAYLIST_NOT_LOADED_ACTION);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers why nothing was loaded, such as STALE, NOT_FOUND or
        // ERROR_LOADING.
        i.putExtra(EXTRA_STATUS, status.name());
        i.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(i);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(PLAYLIST_SAVED_ACTION);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(i);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent i = new Intent();
            i.setAction(PLAYLIST_EXPANDED_ACTION);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(i);
        }

    }

    /**
     * Filename and playlist id extras are added only when non-null, so receivers must allow for
     * either to be absent.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent i = new Intent();
        i.setAction(ERROR_ACTION);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcaster.sendBroadcast(i);
    }

    /**
     * Builds an explicit intent for this service; callers start it with this intent to trigger a
     * LOAD.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(LOAD_ACTION, null, context, Shoutcastradio_1579437077_c80dc042f6_PlaylistManager.class);
        result.putExtra(Shoutcastradio_1579437077_c80dc042f6_PlaylistManager.EXTRA_FILENAME, filename);
        // a max age of 0 disables the staleness check when loading
        result.putExtra(Shoutcastradio_1579437077_c80dc042f6_PlaylistManager.EXTRA_MAX_AGE, 0L);
        return result;
    }

    /**
     * Exposes the preferences file name so other code can open the same file and read or watch the
     * "STATUS" key.
     */
    public static String getPreferencesName() {
        return PREFS;
    }
}
