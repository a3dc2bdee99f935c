/*
 * Runs the same five scenarios against each of the seven StationActivity subclasses. Each test
 * starts a StationServer on a free loopback port and may first write a playlist file named after
 * the screen class. It then launches the activity, waits through Harness until the RecyclerView
 * has rows, and lays the list out by hand so rows have view holders. Finally it clicks or
 * long-clicks rows and checks the service intents Harness recorded, plus the toasts and dialogs
 * that Robolectric's shadows captured.
 */
package com.talrora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.talrora.stubs.StationServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;

/** The seven station screens, each run from the activity itself. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationActivityTest {

    /**
     * The name pattern {0} labels each run with its screen class, so a failure shows which of the
     * seven broke.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each inner array is one set of constructor arguments, here a single activity class.
        return Arrays.asList(new Object[][]{
                {ShoutcastradioActivity.class}, {Shoutcastradio_1579437077_c80dc042f6.class},
                {Shoutcastradio_1579437376_912e0bdc61.class}, {Shoutcastradio_1579437608_cc61848b05.class},
                {Shoutcastradio_1579437691_9fe53ce3d8.class}, {Shoutcastradio_1579437750_1a7cdba0d6.class},
                {Shoutcastradio_1579437915_a484cc93aa.class},
        });
    }

    /**
     * Besides picking the activity, its simple name plus ".playlist" is the file the activity
     * stores and loads its stations from.
     */
    private final Class<? extends StationActivity> screen;
    /**
     * JUnit makes a new test instance per test method, so each test gets a fresh Harness.
     */
    private final Harness harness = new Harness();
    private HttpServer server;
    private String base;
    /**
     * URL on a port that was bound and then released in setUp, so normally nothing listens there
     * and loading it fails.
     */
    private String dead;
    /**
     * Set by launch(); position 0 is the header row and stations follow from position 1.
     */
    private RecyclerView list;

    public StationActivityTest(Class<? extends StationActivity> screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the OS pick a free port, so runs never collide on a fixed one.
        server = StationServer.start(0);
        // Ends in "/" so station paths append directly, e.g. base + "rock.pls".
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // try-with-resources closes the socket at once, keeping only its port number for the dead
        // URL.
        try (ServerSocket socket = new ServerSocket(0)) {
            dead = "http://127.0.0.1:" + socket.getLocalPort() + "/dead.pls";
        }
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    /** Saves the screen's playlist: two stations on the stand-in and one that nothing serves. */
    private void savePlaylist() throws Exception {
        Playlist playlist = new Playlist("test", "Test Stations");
        playlist.tracks.add(new AudioItem(base + "rock.pls", "Rock Radio", "Rock", "audio/x-scpls"));
        playlist.tracks.add(new AudioItem(base + "jazz.m3u", "Jazz Radio", "Jazz", "audio/x-mpegurl"));
        // Third track, so it sits at position 3 below the header and the two live stations.
        playlist.tracks.add(new AudioItem(dead, "Dead Radio", "Gone", "audio/x-scpls"));
        new Playlist.PlaylistLoader(playlist).write(harness.app, screen.getSimpleName() + ".playlist");
    }

    private StationActivity launch() {
        // setup() drives the activity through create, start and resume.
        StationActivity activity = Robolectric.buildActivity(screen).setup().get();
        // Assumes the content view's first child is the RecyclerView; any other layout fails this
        // cast.
        list = (RecyclerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Stations load off the main thread, so wait for more than the header alone before
        // touching rows.
        harness.until(() -> list.getAdapter().getItemCount() > 1);
        // Robolectric performs no real layout, and without this row() finds no view holders and
        // returns null.
        layOut();
        return activity;
    }

    private void layOut() {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 3000);
    }

    private RecyclerView.ViewHolder row(int position) {
        // Null for a position that has not been laid out; callers then fail with a
        // NullPointerException.
        return list.findViewHolderForAdapterPosition(position);
    }

    private String text(int position, int id) {
        return ((TextView) row(position).itemView.findViewById(id)).getText().toString();
    }

    /** Taps the rock station and waits until AudioService plays its stream. */
    private void playRock() {
        // The stub's rock.pls points at base + "rock", so this is the URL the service is expected
        // to receive.
        String stream = base + "rock";
        // Registers the stream with the shadow player: 600000 ms long, prepared with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream), new ShadowMediaPlayer.MediaInfo(600000, 0));
        // Position 1 is the first station, Rock Radio.
        row(1).itemView.performClick();
        harness.until(() -> harness.starts.containsKey(AudioService.class));
        // Takes the latest recorded start intent as the service start, so no other start may
        // follow it.
        Intent play = harness.started.get(harness.started.size() - 1);
        assertEquals(stream, play.getStringExtra(AudioService.EXTRA_URL));
    }

    private AlertDialog awaitInfoDialog() {
        // ProgressDialog extends AlertDialog, so it is excluded to wait past the loading dialog to
        // the info dialog.
        harness.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void aNewInstallExpandsTheStationsAndASecondStartLoadsThem() {
        launch();
        String[] titles = harness.app.getResources().getStringArray(R.array.station_titles);
        // With no saved playlist the stations come from the station_titles array, one row each
        // plus the header.
        assertEquals(1 + titles.length, list.getAdapter().getItemCount());
        assertEquals(harness.app.getString(R.string.app_name), text(0, android.R.id.text1));
        assertEquals(titles[0], text(1, android.R.id.text1));
        assertTrue(list.getItemDecorationAt(0) instanceof SelectiveDividerItemDecoration);
        // Only station rows take part in the selective divider; the header does not.
        assertFalse(row(0) instanceof SelectiveDividerItemDecoration.DividerAware);
        assertTrue(((SelectiveDividerItemDecoration.DividerAware) row(1)).showsDivider());

        File saved = harness.app.getFileStreamPath(screen.getSimpleName() + ".playlist");
        // The playlist is written in the background; the second launch must find it on disk to
        // take the load path.
        harness.until(() -> saved.length() > 0);
        launch();
        assertEquals(1 + titles.length, list.getAdapter().getItemCount());
        // Counts EXPAND intents over both launches; exactly one proves the second start loaded the
        // file instead of expanding again.
        assertEquals(1, harness.started.stream().filter(i -> i.getAction().endsWith("action.EXPAND")).count());
    }

    @Test
    public void tappingAStationPlaysItsStreamAndADeadOneSaysWhy() throws Exception {
        savePlaylist();
        launch();
        // The header shows the saved playlist's title, which proves the file was loaded rather
        // than expanded.
        assertEquals("Test Stations", text(0, android.R.id.text1));
        playRock();

        row(3).itemView.performClick();
        harness.until(() -> ShadowToast.getLatestToast() != null);
        // The expected text is the unable_to_play string formatted with the dead station's URL.
        assertEquals(harness.app.getString(R.string.unable_to_play, dead), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressingThePlayingStationShowsItsTrackInfo() throws Exception {
        // Metadata is keyed by the stream URL the player opened, not by the .pls URL in the
        // playlist.
        ShadowMediaMetadataRetriever.addMetadata(base + "rock", MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata(base + "rock", MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
        savePlaylist();
        launch();
        playRock();

        row(1).itemView.performLongClick();
        // Checked at once after the long press: the progress dialog is shown before the lookup
        // finishes.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        AlertDialog info = awaitInfoDialog();
        String message = shadowOf(info).getMessage().toString();
        assertTrue(message, message.contains("The Artist") && message.contains("The Album"));
        assertEquals("Rock Radio", shadowOf(info).getTitle().toString());
        // The header rebinds once the track info arrives, so lay out again before reading its
        // second line.
        layOut();
        assertTrue(text(0, android.R.id.text2).contains("The Artist"));
        assertEquals(View.VISIBLE, row(0).itemView.findViewById(android.R.id.text2).getVisibility());
    }

    @Test
    public void longPressingAStationThatIsNotPlayingShowsItsOwnDetails() throws Exception {
        savePlaylist();
        launch();
        // Jazz is not playing, so its dialog shows the playlist item's own title and details.
        row(2).itemView.performLongClick();
        AlertDialog info = awaitInfoDialog();
        assertEquals("Jazz Radio", shadowOf(info).getTitle().toString());
        assertTrue(shadowOf(info).getMessage().toString().contains("Jazz Radio"));

        info.dismiss();
        // Rock was never played in this test either, so it gets its own details too.
        row(1).itemView.performLongClick();
        info = awaitInfoDialog();
        assertEquals("Rock Radio", shadowOf(info).getTitle().toString());
        assertTrue(shadowOf(info).getMessage().toString().contains("Rock Radio"));
    }

    @Test
    public void aFailingTrackInfoLookupSaysSo() throws Exception {
        // Lookups on the rock stream now throw, which should end in the unable_to_get_track_info
        // toast instead of a dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(base + "rock"), new IllegalArgumentException("unreadable"));
        savePlaylist();
        launch();
        playRock();

        row(1).itemView.performLongClick();
        harness.until(() -> ShadowToast.getLatestToast() != null);
        assertEquals(harness.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
