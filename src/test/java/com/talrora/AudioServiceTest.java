/*
 * Drives AudioService through one play request using Robolectric's fake media player, then checks
 * both the playback and the foreground notification. The test registers a one-second fake stream
 * for the URL and records every MediaPlayer that gets created. It also hands the service a loaded
 * playlist before starting it, so the notification can show the playlist's name. After the looper
 * runs, the first recorded player must be playing that URL. Advancing the clock past the stream's
 * length must then make the service stop itself.
 */
package com.talrora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    @Test
    public void playStartsTheStreamInTheForegroundAndStopsWhenItEnds() {
        String url = "http://localhost:8000/rock";
        // Registers 1000 ms of media with no preparation delay for this data source; the fake
        // player needs such an entry to play the source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        AudioService.onPlaylistLoaded(new Playlist("p", "My Stations"));

        AudioService service = Robolectric.buildService(AudioService.class, new Intent(AudioService.ACTION_PLAY)
                .putExtra(AudioService.EXTRA_URL, url).putExtra(AudioService.EXTRA_TITLE, "Rock Radio"))
                .create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
        assertEquals(DataSource.toDataSource(url), shadowOf(players.get(0)).getDataSource());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Rock Radio", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("My Stations", notification.extras.getString(Notification.EXTRA_TEXT));

        // Two seconds is past the 1000 ms duration, so the fake player finishes the stream and the
        // service's end-of-stream handling gets to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
