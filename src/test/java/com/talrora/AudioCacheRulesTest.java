/*
 * Checks cache rules outside the service: AudioCacheMap's least-recently-used eviction together
 * with its file deletion, merging between maps, and FileDownloader's timestamped cancel.
 */
package com.talrora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;
import com.talrora.stubs.StationServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheRulesTest {

    /**
     * Marks the entry as saved with a real temp file, so eviction has a file to delete.
     */
    private static File savedFile(AudioCacheMap map, String uri) throws Exception {
        File file = File.createTempFile("cached", ".mp3");
        map.setPath(uri, file.getPath());
        map.setSaved(uri, true);
        return file;
    }

    @Test
    public void theLeastRecentlyUsedEntryIsEvictedWithItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // The listener records each evicted key, and adds " failed" when deleting its file did not
        // succeed.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + (success ? "" : " failed")));
        File a = savedFile(map, "a");
        File b = savedFile(map, "b");
        map.getItem("a"); // a is now used more recently than b
        // Adding c to a map of capacity 2 pushes out b, the least recently used entry.
        map.setStatus("c", CacheItem.CacheStatus.QUEUED);

        // Only b is evicted, and its deletion succeeded.
        assertEquals(List.of("b"), deleted);
        assertFalse(b.exists());
        assertTrue(a.exists());
        assertTrue(map.contains("a"));
        assertFalse(map.contains("b"));
    }

    @Test
    public void mergeTakesOnlyTheEntriesThisMapLacks() {
        AudioCacheMap mine = new AudioCacheMap(10, null);
        mine.setPath("shared", "/mine");
        AudioCacheMap theirs = new AudioCacheMap(10, null);
        theirs.setPath("shared", "/theirs");
        theirs.setPath("only-theirs", "/theirs-only");

        mine.mergeFrom(theirs);
        assertEquals("/mine", mine.getCachedPath("shared"));
        assertEquals("/theirs-only", mine.getCachedPath("only-theirs"));
    }

    @Test
    public void aCancelStopsOnlyRequestsMadeBeforeItsTimestamp() throws Exception {
        HttpServer server = StationServer.start(0);
        try {
            String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/rock";
            Harness harness = new Harness().record("com.talrora.FileDownloader.broadcast.CANCELLED",
                    "com.talrora.FileDownloader.broadcast.DOWNLOADED");
            String path = new File(harness.app.getCacheDir(), "rock.mp3").getPath();
            harness.start(FileDownloader.class, new Intent("com.talrora.FileDownloader.action.CANCEL")
                    .putExtra("com.talrora.extra.FROM_URI", uri).putExtra("com.talrora.extra.TIMESTAMP", 1000L));
            // The cancel carries timestamp 1000, so the request at 999 is cancelled and the one at
            // 1001 still downloads.
            for (long requested : new long[]{999L, 1001L}) {
                harness.start(FileDownloader.class, new Intent().putExtra("com.talrora.extra.FROM_URI", uri)
                        .putExtra("com.talrora.extra.TO_PATH", path).putExtra("com.talrora.extra.TIMESTAMP", requested));
            }
            harness.until(() -> harness.broadcasts.size() == 2);
            assertEquals("com.talrora.FileDownloader.broadcast.CANCELLED", harness.broadcasts.get(0).getAction());
            assertEquals("com.talrora.FileDownloader.broadcast.DOWNLOADED", harness.broadcasts.get(1).getAction());
            // The broadcast timestamp identifies which request survived.
            assertEquals(1001L, harness.broadcasts.get(1).getLongExtra("com.talrora.extra.TIMESTAMP", 0));
        } finally {
            server.stop(0);
        }
    }
}
