/*
 * Runs ResourceLoader against a local stub HTTP server and records its callbacks, in order, as
 * strings. Playlist URLs must resolve to the stream they list. A refused connection, or a page
 * that is not a playlist, must report an error code through onError and then call onLoaded with
 * null; that final onLoaded is what ends each wait. Track info is read through Robolectric's fake
 * MediaMetadataRetriever, which is given metadata or an exception for each URL.
 */
package com.talrora;

import static org.junit.Assert.assertEquals;

import android.media.MediaMetadataRetriever;

import com.sun.net.httpserver.HttpServer;
import com.talrora.stubs.StationServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ResourceLoaderTest {
    private HttpServer server;
    private String base;
    /**
     * Created as a field, so the broadcast singleton is reset before each test; here it only runs
     * the looper and waits.
     */
    private final Harness harness = new Harness();
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, which is then read back from the server's
        // address.
        server = StationServer.start(0);
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private List<String> load(String url) {
        // Cleared on each call, so the list returned holds only this load's callbacks.
        events.clear();
        ResourceLoader.load(url, new ResourceLoader.LoadCallback() {
            @Override
            public void onLoaded(StreamLoadResult result) {
                events.add("loaded " + (result != null ? result.url : null));
            }

            @Override
            public void onError(String failed, int code) {
                events.add("error " + failed + " " + code);
            }
        });
        // Waits for onLoaded only, because every case ends with it; an onError that came before it
        // stays in the list.
        harness.until(() -> events.stream().anyMatch(e -> e.startsWith("loaded")));
        return events;
    }

    @Test
    public void playlistsResolveToTheirStream() {
        assertEquals(List.of("loaded " + base + "rock"), load(base + "rock.pls"));
        assertEquals(List.of("loaded " + base + "news"), load(base + "news.m3u"));
    }

    @Test
    public void aServerThatDoesNotAnswerGivesMinusOneThenNull() throws Exception {
        int port;
        // Binding and then closing a socket gives a port where nothing is expected to be
        // listening.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String url = "http://127.0.0.1:" + port + "/rock.pls";
        assertEquals(List.of("error " + url + " -1", "loaded null"), load(url));
    }

    @Test
    public void anHtmlPageGivesMinusThreeThenNull() {
        // The server root yields code -3, reported with the URL exactly as it was requested.
        assertEquals(List.of("error " + base + " -3", "loaded null"), load(base));
    }

    @Test
    public void trackInfoComesFromTheRetrieverOrFails() {
        String url = base + "jazz";
        // Metadata is keyed by the URL string, while the broken case below registers its exception
        // on a DataSource.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Title");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_GENRE, "Genre");
        LoadResult[] info = new LoadResult[1];
        ResourceLoader.loadInfo(url, result -> info[0] = result, () -> events.add("failed"));
        harness.until(() -> info[0] != null);
        assertEquals(Arrays.asList("Artist", "Title", "Album", "Genre"),
                Arrays.asList(info[0].artist, info[0].title, info[0].album, info[0].genre));

        String broken = base + "broken";
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException("unreadable"));
        ResourceLoader.loadInfo(broken, result -> events.add("info"), () -> events.add("failed"));
        // Either callback ends the wait; the list must hold only the failure.
        harness.until(() -> !events.isEmpty());
        assertEquals(List.of("failed"), events);
    }
}
