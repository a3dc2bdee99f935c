/*
 * Drives AudioCacheService through Robolectric against a local stub HTTP server, and observes it
 * through the broadcasts recorded by Harness and through direct calls on the bound service. The
 * tests cover downloading, the cache check, refusing an HTML answer, cancelling, deleting,
 * eviction, saving and loading the map, switching cache keys and merging a tag file.
 */
package com.talrora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;
import com.talrora.stubs.StationServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefixes of the extra keys, and of the action and broadcast names, used by the service.
     */
    private static final String EXTRA = "com.talrora.extra.";
    private static final String CACHE = "com.talrora.AudioCache.";

    private HttpServer server;
    private String base;
    private Harness harness;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        server = StationServer.start(0);
        // A stream that trickles in for 10 s, so a download of it can be cancelled while it runs.
        server.createContext("/slow", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 500; i++) {
                    out.write(new byte[1000]);
                    out.flush();
                    Thread.sleep(20);
                }
            } catch (Exception e) {
                // the client went away
            }
        });
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Every broadcast the tests wait on or count must be listed here to be recorded.
        harness = new Harness().record(CACHE + "broadcast.DOWNLOADING", CACHE + "broadcast.DOWNLOADED",
                CACHE + "broadcast.ALREADY_IN_CACHE", CACHE + "broadcast.DELETED", CACHE + "broadcast.ERROR",
                CACHE + "broadcast.LOADED", CACHE + "broadcast.SAVED", "com.talrora.FileDownloader.broadcast.PROGRESS");
        service = newService();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @SuppressWarnings("unchecked")
    private AudioCacheService newService() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // The service is reached through its local binder, so the tests can call its methods
        // directly.
        return ((LocalBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
    }

    private void command(Intent intent) {
        // Each command goes in as start id 1 with no flags.
        controller.withIntent(intent).startCommand(0, 1);
    }

    private void download(String uri) {
        // Counting first lets download wait for a new DOWNLOADED broadcast even after earlier
        // downloads.
        int downloaded = harness.count(CACHE + "broadcast.DOWNLOADED");
        command(new Intent(CACHE + "action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri));
        harness.until(() -> harness.count(CACHE + "broadcast.DOWNLOADED") > downloaded);
    }

    private void waitFor(String action, int count) {
        harness.until(() -> harness.count(CACHE + "broadcast." + action) >= count);
    }

    @Test
    public void downloadSavesTheFileReportsProgressAndAutoplays() {
        String uri = base + "rock";
        // The autoplay intent must be broadcast once the download finishes.
        PendingIntent autoplay = PendingIntent.getBroadcast(harness.app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        command(new Intent(CACHE + "action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        waitFor("DOWNLOADED", 1);

        CacheItem item = service.getCacheItem(uri);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);
        assertTrue(item.saved);
        // The file size and the final progress report must both equal the full body size served
        // for rock.
        assertEquals(417 * 48, new File(item.path).length());
        assertEquals(1, harness.count(CACHE + "broadcast.DOWNLOADING"));
        assertEquals(417 * 48, harness.last("com.talrora.FileDownloader.broadcast.PROGRESS").getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
        assertEquals("test.AUTOPLAY", shadowOf(harness.app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void aCachedFileIsNotFetchedAgainAndAnHtmlAnswerIsRefused() {
        String uri = base + "jazz";
        download(uri);
        command(new Intent(CACHE + "action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri));
        waitFor("ALREADY_IN_CACHE", 1);
        // The second request is answered from the cache, so FileDownloader is started only once.
        assertEquals(1, (int) harness.starts.get(FileDownloader.class));
        assertTrue(shadowOf(service).isForegroundStopped());

        // The base url is answered with an HTML page, which must be refused with an error that
        // names text/html.
        command(new Intent(CACHE + "action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", base));
        waitFor("ERROR", 1);
        Intent error = harness.last(CACHE + "broadcast.ERROR");
        assertEquals(base, error.getStringExtra(EXTRA + "FILE"));
        assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.CacheStatus.ERROR, service.getCacheItem(base).status);
        assertFalse(service.isCached(base));
        // A refused download leaves no temp file behind.
        assertFalse(new File(service.getTempPath(base)).exists());
    }

    @Test
    public void cancellingARunningDownloadRemovesThePartialFile() {
        String uri = base + "slow";
        command(new Intent(CACHE + "action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri));
        File partial = new File(service.getTempPath(uri));
        // Waits until part of the slow stream has been written, so the cancel hits a running
        // download.
        harness.until(() -> partial.length() > 0);
        service.cancelDownload(uri);
        harness.until(() -> service.getCacheItem(uri).status == CacheItem.CacheStatus.CANCELLED);
        harness.until(() -> !partial.exists());
        assertFalse(service.isCached(uri));
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheItem() {
        String uri = base + "pop";
        download(uri);
        String path = service.getCachedPath(uri);
        command(new Intent(CACHE + "action.DELETE").putExtra(EXTRA + "FROM_URI", uri));
        waitFor("DELETED", 1);
        assertFalse(new File(path).exists());
        assertEquals(CacheItem.CacheStatus.READY, service.getCacheItem(uri).status);
        assertFalse(service.isCached(uri));
    }

    @Test
    public void aFullCacheEvictsTheLeastRecentlyUsedFile() {
        String uri = base + "blues";
        download(uri);
        String path = service.getCachedPath(uri);
        // Adding as many new items as the default cache size makes blues the least recently used
        // entry, so it is evicted.
        for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++) {
            service.setItemStatus(base + "other" + i, CacheItem.CacheStatus.READY);
        }
        waitFor("DELETED", 1);
        assertEquals(uri, harness.last(CACHE + "broadcast.DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(new File(path).exists());
        // The evicted entry must not still count as downloading.
        assertFalse(service.isDownloading(uri));
    }

    @Test
    public void aSavedCacheLoadsIntoANewServiceInstance() {
        String uri = base + "folk";
        download(uri);
        String path = service.getCachedPath(uri);
        command(new Intent(CACHE + "action.SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved5"));
        waitFor("SAVED", 1);
        controller.destroy();
        AudioCacheService.registerCache("saved5", null);

        AudioCacheService second = newService();
        // Setting the key makes the new instance load the map saved under saved5.
        second.setCurrentKey("saved5");
        waitFor("LOADED", 1);
        assertTrue(second.isCached(uri));
        assertEquals(path, second.getCachedPath(uri));
    }

    @Test
    public void switchingKeysSavesTheOldMapAndKeepsItemsWithTheirKey() throws Exception {
        String first = base + "first";
        String second = base + "second";
        service.setCurrentKey("keyA6");
        // An ERROR broadcast is expected because no map file exists yet for keyA6.
        waitFor("ERROR", 1); // no file for the new key yet
        download(first);
        waitFor("SAVED", 1);

        service.setCurrentKey("keyB6");
        // Switching keys saves the map of the old key first.
        waitFor("SAVED", 2);
        assertFalse(service.isCached(first));
        download(second);
        waitFor("SAVED", 3);

        service.setCurrentKey("keyA6");
        // Returning to keyA6 saves keyB6's map and restores first, and second stays with keyB6.
        waitFor("SAVED", 4);
        assertTrue(service.isCached(first));
        assertFalse(service.isCached(second));
        // Each key's file must hold only the items downloaded under that key.
        assertTrue(AudioCacheMap.read(harness.app.getFileStreamPath("keyA6")).isCached(first));
        assertTrue(AudioCacheMap.read(harness.app.getFileStreamPath("keyB6")).isCached(second));
    }

    @Test
    public void aTagIsMergedOnceAndItsFileDeleted() throws Exception {
        String tagged = base + "tagged";
        String current = base + "current";
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.setPath(tagged, "/nowhere/tagged");
        saved.setSaved(tagged, true);
        File file = harness.app.getFileStreamPath("tag7");
        saved.write(file);
        // An item saved in the current map must survive the merge.
        service.setItemSaved(current, true);

        service.loadOrMergeCache("tag7");
        waitFor("LOADED", 1);
        assertTrue(service.isCached(tagged));
        assertTrue(service.isCached(current));
        // The tag file is deleted once it has been merged.
        harness.until(() -> !file.exists());

        service.loadOrMergeCache("tag7");
        harness.until(() -> true);
        // The second merge of the same tag must not start AudioCacheLoader again.
        assertEquals(1, (int) harness.starts.get(AudioCacheLoader.class));
    }

    @Test
    public void aDownloadForAnOldKeyIsRecordedInItsFile() throws Exception {
        String uri = base + "late";
        service.setCurrentKey("old8");
        waitFor("ERROR", 1);
        command(new Intent(CACHE + "action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri));
        // The download is started under old8 but completes after the switch to new8.
        service.setCurrentKey("new8"); // before the downloader runs
        waitFor("DOWNLOADED", 1);
        assertFalse(service.isCached(uri));
        // The finished download is recorded in old8's file, not in the current map.
        assertTrue(AudioCacheMap.read(harness.app.getFileStreamPath("old8")).isCached(uri));
    }
}
