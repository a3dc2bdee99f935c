/*
 * Runs playlist jobs one at a time on a worker thread, chosen by the intent action: loading a
 * saved playlist from a file, expanding the current playlist with tracks named in resource string
 * arrays, and saving the current playlist to a file. Each step records its progress in a status
 * field and also writes it to private shared preferences, so other components can poll it through
 * readStatus and the is... helpers without a service instance. Results go out as local broadcasts
 * carrying the filename, the playlist id or the status name. A loaded or expanded playlist is kept
 * in a static field, so expand and save requests act on whatever a load or setCurrentPlaylist last
 * put there. A cancel intent is caught in onStartCommand as soon as it arrives, flags the running
 * loader or expander, and stops the service.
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

public class Shoutcastradio_1579437691_9fe53ce3d8_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX =
        "com.talrora.Shoutcastradio_1579437691_9fe53ce3d8.PlaylistManager.";

    private static final String EXTRA_PREFIX =
        "com.talrora.PlaylistManager.";

    public static final String ACTION_LOAD    = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND  = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE    = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL  = ACTION_PREFIX + "action.CANCEL";

    /**
     * The only key this class writes to this preferences file is STATUS_PREF_KEY, through
     * saveStatusPref.
     */
    private static final String PREFS_NAME =
        "com.talrora.Shoutcastradio_1579437691_9fe53ce3d8.PlaylistManager";

    private static final String STATUS_PREF_KEY = "STATUS";

    public static final String ACTION_PLAYLIST_LOADED =
        ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED =
        ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED =
        ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED =
        ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR      =
        ACTION_PREFIX + "broadcast.ERROR";

    public static final String EXTRA_FILENAME   =
        EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MS =
        EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_FILES_RES_ID =
        EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
        EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
        EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
        EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
        EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Carries a PlaylistStatus as its name() string, so receivers can turn it back into a constant
     * with PlaylistStatus.valueOf.
     */
    public static final String EXTRA_STATUS =
        EXTRA_PREFIX + "extra.STATUS";

    public static final String EXTRA_PLAYLIST_ID =
        EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * Used when a load intent has no EXTRA_MAX_AGE_MS: 24 * 60 * 60 * 1000 = 86,400,000 ms, one
     * day.
     */
    private static final long DEFAULT_MAX_AGE_MS = 24L*60*60*1000;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so the playlist survives after the service stops once its queue is empty and a new
     * instance is created for the next request.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onHandleIntent assigns these on the worker thread while onStartCommand and
     * onDestroy read them on the main thread to cancel the work.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Shoutcastradio_1579437691_9fe53ce3d8_PlaylistManager() {
        super("Shoutcastradio_1579437691_9fe53ce3d8_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so a saved file is accepted whatever
     * its timestamp.
     */
    static Intent createLoadIntent(Context c, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, c,
            Shoutcastradio_1579437691_9fe53ce3d8_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MS, 0L);
        return intent;
    }

    /**
     * Set on the main thread by a cancel intent and never cleared, so it stays set for the rest of
     * this instance's life.
     */
    private volatile boolean cancelled;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Returns UNKNOWN when the key is absent; otherwise saveStatusPref has stored status.name(),
     * which valueOf turns back into the same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus pStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences pref = c.
            getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(pref != null && pref.contains(STATUS_PREF_KEY)) {
            pStatus = PlaylistStatus.
                valueOf(pref.getString(STATUS_PREF_KEY,
                    PlaylistStatus.UNKNOWN.name()));
        }

        return pStatus;
    }

    /**
     * These helpers read the stored value, not the field, so they report the last status written
     * even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper c) {
        return (readStatus(c) == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * The clock is read before open, so age runs from the start of the request. For example, with
     * maxAgeMs 86,400,000 and a saved timestamp 90,000,000 ms earlier, age exceeds the limit, the
     * status becomes STALE and null is returned. Every path except a successful read returns null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMs) {
        Playlist p = null;
        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            try {
                long time = System.currentTimeMillis();
                loader.open(this, filename);
                // If the open was cancelled or failed, p stays null and the status says which. The
                // caller then reports it through the cancel check or the NOT_LOADED broadcast.
                if(!loader.isCancelled() && !loader.isFailed()) {
                    long age = (time - loader.timestamp);
                    // a positive max age rejects saved playlists that are too old or from the future
                    if(maxAgeMs > 0 && (age < 0 || age > maxAgeMs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        p = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist here, before onHandleIntent runs its
                        // cancel check or sends the LOADED broadcast.
                        AudioService.onPlaylistLoaded(p);
                    }
                } else {
                    setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
                }
            } catch(FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING with an error
     * broadcast. A successful write returns early, so the error tail at the end runs only on bad
     * input or an IOException.
     */
    private void savePlaylist(Playlist p, String filename) {
        if(p != null && filename != null && !filename.equals("")) {
            setStatus(PlaylistStatus.SAVING);
            // Keeping the writer in loader lets a cancel intent set its cancel mode while the
            // write is running.
            loader = new Playlist.PlaylistLoader(p);
            if(loader == null) {
                return;
            }
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch(IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper depends on this; onCreate runs before any intent reaches
        // onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread even while the worker is busy, so a cancel acts
        // at once here instead of waiting its turn in the queue. The intent is still passed to
        // super, which queues it for the empty branch in onHandleIntent.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if(loader != null) {
                loader.cancelMode =
                    Playlist.PlaylistLoader.CancelMode.CANCEL;
            }
            if(expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A read or write in progress is cancelled unless the status is SAVING, which lets a save
        // that has started run to the end. An expander that is running or pending is cancelled in
        // every case.
        if(status != PlaylistStatus.SAVING && loader != null &&
            (loader.isReading() || loader.isWriting())) {
            loader.cancelMode =
                Playlist.PlaylistLoader.CancelMode.CANCEL;
        }
        if(expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null) {
            return;
        }

        final String action = intent.getAction();

        if(ACTION_LOAD.equals(action)) {
            // LOADING is stored before the filename is checked, so pollers see the job as soon as
            // it starts.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // createLoadIntent passes 0 explicitly; only intents built elsewhere without this
            // extra get the one-day default.
            final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MS,
                DEFAULT_MAX_AGE_MS);
            if(filename == null || filename.equals("")) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            final Playlist p = loadPlaylist(filename, maxAgeMs);
            // A cancel can arrive after loadPlaylist has already returned a playlist; in that case
            // currentPlaylist keeps its old value and an error broadcast with CANCELLED_LOADING is
            // sent instead of LOADED.
            if(cancelled ||
                (loader != null && loader.isCancelled()) ||
                (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if(p != null) {
                if(p != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Becomes the playlist that later expand and save requests work on.
                    currentPlaylist = p;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Holds STALE, NOT_FOUND or ERROR_LOADING.
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if(ACTION_EXPAND.equals(action)) {
            // The expanded playlist keeps the current one's id, name, album, author, genre and
            // image URL, and takes its tracks from four parallel string arrays in resources.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist p = currentPlaylist;
            if(p != null) {
                String playlistId = p.id;
                // The ids default to 0, which is not a valid resource id; getStringArray throws
                // Resources.NotFoundException for it, so callers need to supply all four.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(
                    EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(
                    EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Needs the flag and a filename that is not empty. A null filename passes this
                // test: with the flag set, savePlaylist(expanded, null) is called and reports
                // ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                Playlist expanded = null;
                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, p.id);
                    return;
                } else if(p != null) {
                    Resources res = getResources();
                    if(res != null) {
                        expander = new Playlist.PlaylistExpander(
                            p.id, p.name);
                        if(expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(
                                descriptionsResId);
                            String[] trackTypes = res.getStringArray(
                                trackTypesResId);
                            expander.album = p.album;
                            expander.author = p.author;
                            expander.genre = p.genre;
                            expander.imageUrl = p.imageUrl;
                            expanded = expander.addTracks(files, titles,
                                    descriptions, trackTypes).build();
                        }
                    }
                }
                // Cancellation is checked before success, so an expander cancelled during the
                // build reports CANCELLED_EXPANDING even if build returned a playlist.
                if(expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if(expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expanded);
                    if(expanded != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the current one, so a later ACTION_SAVE
                        // writes the expanded version.
                        currentPlaylist = expanded;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // Runs after the EXPANDED broadcast, so receivers see EXPANDED first and then
                    // SAVED or ERROR.
                    if(saveAfterExpanding) {
                        savePlaylist(expanded, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                // With no current playlist there is no id to report, so the error broadcast
                // carries neither filename nor id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if(ACTION_SAVE.equals(action)) {
            // savePlaylist stores SAVING again, or ERROR_SAVING if the current playlist is null or
            // the filename is null or empty.
            setStatus(PlaylistStatus.SAVING);
            Playlist p = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(p, filename);
        } else if(ACTION_CANCEL.equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The current status name tells receivers which failure happened; a null filename or id leaves
     * that extra out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The field is set first, then the preference; commit writes synchronously on the worker
     * thread, so the stored status already matches when the broadcast that follows is sent.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref(STATUS_PREF_KEY, status);
    }

    private void saveStatusPref(final String key, final PlaylistStatus status) {
        SharedPreferences pref = getSharedPreferences(
            PREFS_NAME, MODE_PRIVATE);
        if(pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if(editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }
}
