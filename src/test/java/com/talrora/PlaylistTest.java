/*
 * Tests Playlist.PlaylistLoader and Playlist.PlaylistExpander directly, without a service. A
 * playlist written to an app file must read back field for field. Setting a cancel mode, or
 * calling cancel, must stop reading, writing and building. The loader has to be opened on a file
 * before read, and opening records the file's modification time.
 */
package com.talrora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Every string field is filled and two tracks are added, so a dropped field or track shows up
     * in the round trip.
     */
    private static Playlist full() {
        Playlist playlist = new Playlist("id", "name");
        playlist.description = "description";
        playlist.author = "author";
        playlist.genre = "genre";
        playlist.imageUrl = "http://localhost/image.png";
        playlist.album = "album";
        playlist.category = "category";
        playlist.language = "language";
        playlist.tracks.add(new AudioItem("http://localhost/a.pls", "A", "first", "audio/x-scpls"));
        playlist.tracks.add(new AudioItem("http://localhost/b.m3u", "B", "second", "audio/x-mpegurl"));
        return playlist;
    }

    @Test
    public void aWrittenFileReadsBackWithEveryFieldAndTrack() throws Exception {
        new Playlist.PlaylistLoader(full()).write(context, "round.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(context, "round.json");
        // open alone must set timestamp to the file's last-modified time, before any read.
        assertEquals(context.getFileStreamPath("round.json").lastModified(), loader.timestamp);
        Playlist read = loader.read(context);

        Playlist expected = full();
        // Comparing whole lists reports every differing field in one failure message.
        assertEquals(java.util.Arrays.asList(expected.id, expected.name, expected.description, expected.author,
                        expected.genre, expected.imageUrl, expected.album, expected.category, expected.language),
                java.util.Arrays.asList(read.id, read.name, read.description, read.author,
                        read.genre, read.imageUrl, read.album, read.category, read.language));
        assertEquals(2, read.tracks.size());
        AudioItem b = read.tracks.get(1);
        // Checks the second track, which shows that track order is kept and not only the first
        // track.
        assertEquals(java.util.Arrays.asList("http://localhost/b.m3u", "B", "second", "audio/x-mpegurl"),
                java.util.Arrays.asList(b.url, b.title, b.description, b.type));
    }

    @Test
    public void cancellingStopsReadingWritingAndExpanding() throws Exception {
        new Playlist.PlaylistLoader(full()).write(context, "cancel.json");
        Playlist.PlaylistLoader reader = new Playlist.PlaylistLoader();
        reader.open(context, "cancel.json");
        // Cancelling after open but before read makes read return null and mark the loader
        // cancelled.
        reader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
        assertNull(reader.read(context));
        assertTrue(reader.isCancelled());

        Playlist.PlaylistLoader writer = new Playlist.PlaylistLoader(full());
        writer.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
        // A cancelled write must throw IOException and leave no file behind.
        try {
            writer.write(context, "never.json");
            fail("a cancelled write must not finish");
        } catch (IOException expected) {
            assertFalse(context.getFileStreamPath("never.json").exists());
        }

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name")
                .addTracks(new String[]{"u"}, new String[]{"t"}, new String[]{"d"}, new String[]{"x"});
        // Adding tracks makes the expander pending; after cancel, build returns null.
        assertTrue(expander.isPending());
        expander.cancel();
        assertNull(expander.build());
        assertTrue(expander.isCancelled());
    }
}
