/*
 * Runs one set of tests against each of six IntentService playlist managers. The managers share
 * their extras but differ in the prefix of their actions and broadcasts, and in the name of their
 * static playlist accessor. Each test starts the manager through the harness with LOAD, EXPAND,
 * SAVE or CANCEL intents and waits for the broadcast that ends the request. It then checks the
 * broadcast order, the STATUS extra, the stored status and the static playlist. Static members are
 * reached by reflection, because their names change from class to class.
 */
package com.talrora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.IntentService;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The six playlist managers, each run with its own intents. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extras use this one prefix for every manager, unlike actions and broadcasts, which include
     * the variant.
     */
    private static final String EXTRA = "com.talrora.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // Each row gives the manager class, the variant string placed in its action prefix, and
        // the suffix of its static get and set playlist methods.
        return Arrays.asList(new Object[][]{
                {ShoutcastradioPlaylistManager.class, "Shoutcastradio_1579437750_1a7cdba0d6", "CurrentPlaylist"},
                {Shoutcastradio_1579437077_c80dc042f6_PlaylistManager.class, "Shoutcastradio_1579437077_c80dc042f6", "CurrentPlaylist"},
                {Shoutcastradio_1579437376_912e0bdc61_PlaylistManager.class, "Shoutcastradio_1579437376_912e0bdc61", "LoadedPlaylist"},
                {Shoutcastradio_1579437608_cc61848b05_PlaylistManager.class, "Shoutcastradio_1579437608_cc61848b05", "LoadedPlaylist"},
                {Shoutcastradio_1579437691_9fe53ce3d8_PlaylistManager.class, "Shoutcastradio_1579437691_9fe53ce3d8", "CurrentPlaylist"},
                {Shoutcastradio_1579437825_bf0b46feec_PlaylistManager.class, "Shoutcastradio_1579437825_bf0b46feec", "CurrentPlaylist"},
        });
    }

    private final Class<? extends IntentService> manager;
    private final String prefix;
    private final String playlistAccessor;
    private Harness harness;

    public PlaylistManagerTest(Class<? extends IntentService> manager, String variant, String playlistAccessor) {
        this.manager = manager;
        // For example, the second row yields actions such as
        // com.talrora.Shoutcastradio_1579437077_c80dc042f6.PlaylistManager.action.LOAD.
        this.prefix = "com.talrora." + variant + ".PlaylistManager.";
        this.playlistAccessor = playlistAccessor;
    }

    @Before
    public void setUp() {
        // A new harness per test also resets the local broadcast singleton, so broadcasts from one
        // test never reach the next; only these five actions are recorded.
        harness = new Harness().record(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
                prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
    }

    private void setPlaylist(Playlist playlist) {
        // Calls setCurrentPlaylist or setLoadedPlaylist, depending on the row's accessor name.
        ReflectionHelpers.callStaticMethod(manager, "set" + playlistAccessor, ClassParameter.from(Playlist.class, playlist));
    }

    private Playlist playlist() {
        return ReflectionHelpers.callStaticMethod(manager, "get" + playlistAccessor);
    }

    private PlaylistStatus status() {
        // readStatus is looked up by its ContextWrapper parameter type, so the application is
        // passed declared as that type.
        return ReflectionHelpers.callStaticMethod(manager, "readStatus",
                ClassParameter.from(android.content.ContextWrapper.class, harness.app));
    }

    /** Sends the intent and waits for the broadcast that ends it. */
    private Intent run(Intent intent, String... ends) {
        // Only broadcasts from this index on can end the wait, so an earlier broadcast with the
        // same action doesn't end it early.
        int before = harness.broadcasts.size();
        harness.start(manager, intent);
        harness.until(() -> {
            for (int i = before; i < harness.broadcasts.size(); i++) {
                if (Arrays.asList(ends).contains(harness.broadcasts.get(i).getAction())) return true;
            }
            return false;
        });
        // Returns whatever broadcast is newest when the wait ends; callers rely on the ending
        // broadcast being that one.
        return harness.broadcasts.get(harness.broadcasts.size() - 1);
    }

    private Intent load(String filename, long maxAge) {
        // Any of the three outcomes ends the wait, so a failed load returns its broadcast instead
        // of timing out.
        return run(new Intent(prefix + "action.LOAD").setClass(harness.app, manager)
                        .putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge),
                prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED", prefix + "broadcast.ERROR");
    }

    private void expandAndSave(String filename) {
        // EXPAND starts from this preset empty playlist. The resource arrays are passed by id, and
        // the wait ends on PLAYLIST_SAVED, so the save after the expand must finish as well.
        setPlaylist(new Playlist("stations", "Stations"));
        run(new Intent(prefix + "action.EXPAND").setClass(harness.app, manager)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.station_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.station_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.station_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.station_track_types)
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true), prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
    }

    @Test
    public void expandSavesThePlaylistAndLoadReadsItBack() throws Exception {
        expandAndSave("stations.json");
        // Indexes 0 and 1 hold because the harness is new and nothing else has been broadcast yet.
        assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", harness.broadcasts.get(0).getAction());
        assertEquals(prefix + "broadcast.PLAYLIST_SAVED", harness.broadcasts.get(1).getAction());
        assertEquals(PlaylistStatus.SAVED, status());
        assertTrue(harness.app.getFileStreamPath("stations.json").exists());
        // The manager's playlist must be the very object held in AudioService's static field.
        assertSame(playlist(), ReflectionHelpers.getStaticField(AudioService.class, "playlist"));

        // Clearing the static playlist means the title checks below can only pass if the data was
        // read from the file.
        setPlaylist(null);
        Intent loaded = load("stations.json", 0);
        assertEquals(prefix + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals(PlaylistStatus.FRESH, status());
        // Only this variant is checked for also writing the status into its shared preferences
        // under STATUS.
        if (manager == Shoutcastradio_1579437077_c80dc042f6_PlaylistManager.class) {
            assertEquals("FRESH", harness.app.getSharedPreferences(
                    Shoutcastradio_1579437077_c80dc042f6_PlaylistManager.getPreferencesName(), 0).getString("STATUS", null));
        }
        List<String> titles = Arrays.asList(harness.app.getResources().getStringArray(R.array.station_titles));
        // Track count and order must match the station_titles resource, one track per title.
        assertEquals(titles.size(), playlist().tracks.size());
        for (int i = 0; i < titles.size(); i++) {
            assertEquals(titles.get(i), playlist().tracks.get(i).title);
        }
    }

    @Test
    public void loadReportsStaleMissingAndUnreadableFiles() throws Exception {
        expandAndSave("old.json");
        File file = harness.app.getFileStreamPath("old.json");
        // Backdating the file by a minute makes it older than the 1000 ms maximum age passed
        // below, so the load must report STALE.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 60000));
        Intent stale = load("old.json", 1000);
        assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));

        // A missing file still ends in a broadcast, with NOT_FOUND as its status.
        assertEquals("NOT_FOUND", load("missing.json", 0).getStringExtra(EXTRA + "STATUS"));

        // Bytes that are not a playlist must give ERROR_LOADING, both in the broadcast and in the
        // stored status.
        try (FileOutputStream out = new FileOutputStream(harness.app.getFileStreamPath("garbage.json"))) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        Intent unreadable = load("garbage.json", 0);
        assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", unreadable.getAction());
        assertEquals("ERROR_LOADING", unreadable.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
    }

    @Test
    public void saveWithoutPlaylistAndCancelledLoadAndExpandReportErrors() throws Exception {
        // With no playlist set, SAVE must end in the ERROR broadcast with ERROR_SAVING.
        setPlaylist(null);
        Intent error = run(new Intent(prefix + "action.SAVE").setClass(harness.app, manager)
                .putExtra(EXTRA + "FILENAME", "none.json"), prefix + "broadcast.ERROR");
        assertEquals("ERROR_SAVING", error.getStringExtra(EXTRA + "STATUS"));

        expandAndSave("cancel.json");
        // This LOAD is not waited for, so the CANCEL sent next must end in a CANCELLED_LOADING
        // error.
        harness.start(manager, new Intent(prefix + "action.LOAD").setClass(harness.app, manager)
                .putExtra(EXTRA + "FILENAME", "cancel.json"));
        Intent cancelled = run(new Intent(prefix + "action.CANCEL").setClass(harness.app, manager), prefix + "broadcast.ERROR");
        assertEquals("CANCELLED_LOADING", cancelled.getStringExtra(EXTRA + "STATUS"));

        // The cancelled service refuses a later expand with one error; the load after it marks
        // the end of the expand.
        int before = harness.broadcasts.size();
        harness.start(manager, new Intent(prefix + "action.EXPAND").setClass(harness.app, manager));
        harness.start(manager, new Intent(prefix + "action.LOAD").setClass(harness.app, manager)
                .putExtra(EXTRA + "FILENAME", "cancel.json"));
        // The wait ends once the load's refusal, the last one expected, arrives.
        harness.until(() -> harness.broadcasts.size() > before && "CANCELLED_LOADING".equals(
                harness.broadcasts.get(harness.broadcasts.size() - 1).getStringExtra(EXTRA + "STATUS")));
        List<String> statuses = new ArrayList<>();
        for (Intent intent : harness.broadcasts.subList(before, harness.broadcasts.size())) {
            statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
        }
        // Both later requests are refused, in the order they were sent.
        assertEquals(Arrays.asList("CANCELLED_EXPANDING", "CANCELLED_LOADING"), statuses);
    }
}
