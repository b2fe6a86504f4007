/*
 * Drives AudioService directly under Robolectric. Each test calls onStartCommand with play, pause,
 * stop, next, previous or seek intents, then advances the paused main looper so posted work and
 * timed position updates run. setUp registers one local receiver for the service's five broadcasts
 * and records each one as "NAME:value". heard() hands those records to a test and empties the
 * list, so each assertion sees only what happened since the previous call. Every playlist comes
 * from one screen's resource arrays, and the 5 s track length set in setUp is what lets the
 * repeat-mode test reach each track's end.
 */
package com.mivorio.dev936288.app1072780;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix shared by the service's actions, broadcasts and extras; the receiver and the command
     * intents build every name from it.
     */
    private static final String P = "com.mivorio.dev936288.app1072780.";

    private Application app;
    private AudioService service;
    /**
     * Filled on the main thread by the receiver, in arrival order.
     */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The device's player: every source is a 5 s track that prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + name);
        }
        // Lets broadcasts that carry the default category still match, since a filter must hold
        // every category an intent names.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                // Keeps the action's last segment, so an action ending in
                // ".broadcast.STATE_CHANGED" is recorded as "STATE_CHANGED".
                String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                // Takes the first extra present in this order and turns a seek position into
                // decimal text; an intent with none of them gives an empty value, which is why a
                // track change is recorded as "TRACK_CHANGED:".
                String value = intent.hasExtra(P + "extra.STATE") ? intent.getStringExtra(P + "extra.STATE")
                        : intent.hasExtra(P + "extra.NOW_PLAYING_TEXT") ? intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT")
                        : intent.hasExtra(P + "extra.ERROR_MESSAGE") ? intent.getStringExtra(P + "extra.ERROR_MESSAGE")
                        : intent.hasExtra(P + "extra.SEEK_POSITION") ? String.valueOf(intent.getIntExtra(P + "extra.SEEK_POSITION", -1)) : "";
                heard.add(name + ":" + value);
            }
        }, filter);
        // One service per test, created through Robolectric so its onCreate runs; every command
        // goes to this same instance.
        service = Robolectric.buildService(AudioService.class).create().get();
    }

    /** Audio627909's fixed playlist: an asset, a live stream and a remote file. */
    private Playlist playlist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        // The load-intent test asks for a playlist by this same key and expects the loaded
        // playlist's id to equal it.
        expander.cacheKey = "Audio627909/playlist_1072780_936288_627909";
        expander.className = "com.mivorio.dev936288.app1072780.Audio627909";
        return expander.addTracks(app, R.array.Audio627909_track_files, R.array.Audio627909_track_titles,
                R.array.Audio627909_track_descriptions, R.array.Audio627909_track_types).build();
    }

    /**
     * An index of -1 means the intent carries no track index, as for pause, stop or a resume.
     * Idling for zero afterwards runs whatever the command posted without moving the clock.
     */
    private void command(String action, int index) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        if (index != -1) {
            intent.putExtra(P + "extra.TRACK_INDEX", index);
        }
        service.onStartCommand(intent, 0, 1);
        idle(Duration.ZERO);
    }

    /**
     * Moves the paused main looper's clock forward by the given time and runs every task that
     * falls due, which is how a test lets a track play for a while.
     */
    private void idle(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    private List<String> heard() {
        List<String> copy = new ArrayList<>(heard);
        heard.clear();
        return copy;
    }

    @Test
    public void playsATrackAndTellsOfItByBroadcast() {
        service.setPlaylist(playlist());
        command(service.getPlayAction(), 0);
        // The text and track change come before Preparing, and the first position report is 0 once
        // playback starts.
        assertEquals(List.of("NOW_PLAYING_TEXT_CHANGED:Studio session", "TRACK_CHANGED:", "STATE_CHANGED:Preparing",
                "STATE_CHANGED:Playing", "POSITION_CHANGED:0"), heard());
        assertTrue(service.isPlaying());
        assertEquals(5000, service.getDuration());
        assertEquals("Studio session", shadowOf(service).getLastForegroundNotification().extras.getString("android.title"));
        // One second later exactly one position update arrives, at 1000 ms.
        idle(Duration.ofMillis(1000));
        assertEquals(List.of("POSITION_CHANGED:1000"), heard());
    }

    @Test
    public void pauseThenPlayResumesWhereItWas() {
        service.setPlaylist(playlist());
        command(service.getPlayAction(), 0);
        idle(Duration.ofMillis(2000));
        command(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        // Three more seconds pass while paused, yet the position stays at 2000, so paused time
        // does not count.
        idle(Duration.ofMillis(3000));
        assertEquals(2000, service.getCurrentPosition());
        heard();
        command(service.getPlayAction(), -1);
        // Resuming without an index sends no Preparing state: the loaded track continues from 2000
        // ms instead of being prepared again.
        assertEquals(List.of("STATE_CHANGED:Playing", "POSITION_CHANGED:2000"), heard());
    }

    @Test
    public void stopEndsPlaybackAndTheForegroundNotification() {
        service.setPlaylist(playlist());
        command(service.getPlayAction(), 0);
        command(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertEquals(-1, service.getCurrentPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void nextAndPreviousPlayTheNeighbouringTracks() {
        service.setPlaylist(playlist());
        command(service.getPlayAction(), 0);
        command(service.getNextAction(), -1);
        assertEquals("Night radio", service.getNowPlayingText());
        // Track 1 is the live stream, whose duration reads -1.
        assertTrue(service.isStreaming());
        assertEquals(-1, service.getDuration());
        command(service.getPreviousAction(), -1);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void seekMovesThePositionAndTellsOfIt() {
        service.setPlaylist(playlist());
        command(service.getPlayAction(), 0);
        heard();
        // seekTo is called directly rather than through an intent; idling then delivers the
        // position broadcast, expected first among the new records.
        service.seekTo(3000);
        idle(Duration.ZERO);
        assertEquals("POSITION_CHANGED:3000", heard().get(0));
        assertEquals(3000, service.getCurrentPosition());
    }

    @Test
    public void theEndOfATrackMovesOnAsTheRepeatModeSays() {
        service.setPlaylist(playlist());
        // With ONE_TRACK, reaching the 5 s end of track 2 starts track 2 again.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        command(service.getPlayAction(), 2);
        idle(Duration.ofMillis(5000));
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());

        // With ALL_TRACKS, the end of track 2, the last of three, wraps round to track 0.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        idle(Duration.ofMillis(5000));
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With OFF, the end of the last track leaves the service stopped instead of moving on.
        command(service.getPlayAction(), 2);
        idle(Duration.ofMillis(5000));
        assertTrue(service.isStopped());
    }

    @Test
    public void playThroughALoadIntentWaitsForTheManager() throws Exception {
        new Playlist.PlaylistLoader(playlist()).save(app, "Audio627909_playlist.json");
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class);
        play.putExtra(P + "extra.TRACK_INDEX", 2);
        play.putExtra(P + "extra.PLAYLIST_ID", "Audio627909/playlist_1072780_936288_627909");
        play.putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio627909_PlaylistManager.getActionPrefix());
        play.putExtra(P + "extra.TITLE", "Guest interview");
        play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                Audio627909_PlaylistManager.newLoadIntent(app, "Audio627909_playlist.json"), PendingIntent.FLAG_IMMUTABLE));
        // The play intent names the playlist only by id and carries a pending intent that starts
        // the manager's load; until the manager answers, the service holds no playlist.
        service.onStartCommand(play, 0, 1);
        assertNull(service.getPlaylist());
        // The intent that the pending intent started is taken from the started-service queue and
        // handled on this thread; idling afterwards delivers the manager's broadcast, and the
        // service then plays the requested track 2.
        Intent load = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(Audio627909_PlaylistManager.class, load).create().handleIntent();
        idle(Duration.ZERO);
        assertEquals("Audio627909/playlist_1072780_936288_627909", service.getPlaylist().id);
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aSourceThatFailsStopsWithAnError() {
        Playlist playlist = playlist();
        // Makes the player throw when it is given track 2's source, so starting that track fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, android.net.Uri.parse(playlist.getUrl(2))), new IOException("unreadable"));
        service.setPlaylist(playlist);
        command(service.getPlayAction(), 2);
        // The error text names the failing track's title.
        assertTrue(heard().contains("ERROR:Unable to play Guest interview"));
        assertTrue(service.isStopped());
        assertFalse(service.isTrackLoaded());
    }
}
