/*
 * Exercises the four screens' PlaylistManager intent services, one intent at a time. Each test
 * builds a manager with Robolectric, hands it a playlist through its static setter where needed
 * and runs handleIntent on this thread. It then checks the local broadcasts sent, the stored
 * status and the playlist left behind. Expanding fetches playlist entries over HTTP, so those
 * tests keep a MediaServer open only while the intent is handled. One test also feeds expanded
 * playlists to an AudioService through the pending load intent that the service starts.
 */
package com.mivorio.dev936288.app1072780;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Extra names are the same for all four managers, while actions and broadcasts carry the
     * screen's name.
     */
    private static final String EXTRA = "com.mivorio.dev936288.app1072780.PlaylistManager.extra.";

    private Application app;
    /**
     * Every broadcast since setUp, in arrival order; nothing here clears it.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // Four screens times five broadcasts gives 20 actions on one filter.
        for (String screen : new String[] {"Audio625028", "Audio627909", "Audio627912", "Audio627920"}) {
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction("com.mivorio.dev936288.app1072780." + screen + ".PlaylistManager.broadcast." + name);
            }
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private List<String> received() {
        // Runs pending main-looper work first, since local broadcasts are delivered there; the
        // names cover every broadcast so far, not only new ones.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (Intent intent : broadcasts) {
            names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return names;
    }

    /** The seed a screen builds before it asks its manager to expand. */
    private Playlist seed(String screen) {
        // For "Audio625028" the key becomes "Audio625028/playlist_1072780_936288_625028", since
        // substring(5) drops "Audio". No tracks are added, so the seed stays empty until expanded.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.cacheKey = screen + "/playlist_1072780_936288_" + screen.substring(5);
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.className = screen;
        return expander.build();
    }

    /**
     * A playlist of the screen's fixed resource tracks, keyed screen + "/playlist"; the load test
     * expects that key back as the playlist id.
     */
    private Playlist fixed(String screen) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.cacheKey = screen + "/playlist";
        Resources r = new Resources(screen);
        return expander.addTracks(app, r.files, r.titles, r.descriptions, r.types).build();
    }

    /**
     * Looks the four resource arrays up by name; getIdentifier gives 0 for a name with no array.
     */
    private static final class Resources {
        final int files, titles, descriptions, types;
        Resources(String screen) {
            android.content.res.Resources res = RuntimeEnvironment.getApplication().getResources();
            String pkg = "com.mivorio.dev936288.app1072780";
            files = res.getIdentifier(screen + "_track_files", "array", pkg);
            titles = res.getIdentifier(screen + "_track_titles", "array", pkg);
            descriptions = res.getIdentifier(screen + "_track_descriptions", "array", pkg);
            types = res.getIdentifier(screen + "_track_types", "array", pkg);
        }
    }

    @Test
    public void expandFetchesThePlaylistEntryAndSavesTheResult() throws Exception {
        // The manager expands the playlist set here, so the seed has to be in place before the
        // intent is handled.
        Audio625028_PlaylistManager.setCurrentPlaylist(seed("Audio625028"));
        Intent intent = new Intent("com.mivorio.dev936288.app1072780.Audio625028.PlaylistManager.action.EXPAND", null, app, Audio625028_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio625028_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio625028_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio625028_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio625028_track_types);
        intent.putExtra(EXTRA + "FILENAME", "Audio625028_playlist.json");
        // Asks for a save after expanding, hence the second broadcast and the written file.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        // The server is open only while the intent is handled, which is when the fetches happen.
        try (MediaServer server = new MediaServer()) {
            Robolectric.buildIntentService(Audio625028_PlaylistManager.class, intent).create().handleIntent();
        }
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), received());
        assertEquals(PlaylistStatus.SAVED, Audio625028_PlaylistManager.readStatus(app));
        Playlist expanded = Audio625028_PlaylistManager.getCurrentPlaylist();
        assertEquals("Audio625028", expanded.folder);
        // asset, stream, then the M3U's remote file and its live stream (#EXTINF:-1).
        assertEquals(4, expanded.size());
        assertTrue(expanded.getItem(0).isAsset());
        assertTrue(expanded.getItem(1).source.isLiveStream());
        // The M3U's relative entry is resolved against the server's base, and such a remote file
        // counts as cacheable.
        assertEquals(MediaServer.BASE + "/Audio625028/track2.wav", expanded.getUrl(2));
        assertTrue(expanded.getItem(2).isCacheable());
        assertEquals("Second station", expanded.getItem(3).title);
        assertTrue(expanded.getItem(3).source.isLiveStream());
        assertTrue(app.getFileStreamPath("Audio625028_playlist.json").exists());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void theExpandedPlaylistIsHandedToTheAudioServiceWaitingForIt() throws Exception {
        // Every source is a 5 s track, so play can prepare once the playlist arrives.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        // Keeps the four managers in a fixed order; Audio627912 takes its playlist through
        // setLoadedPlaylist, the others through setCurrentPlaylist.
        Map<Class<?>, Consumer<Playlist>> managers = new LinkedHashMap<>();
        managers.put(Audio625028_PlaylistManager.class, Audio625028_PlaylistManager::setCurrentPlaylist);
        managers.put(Audio627909_PlaylistManager.class, Audio627909_PlaylistManager::setCurrentPlaylist);
        managers.put(Audio627912_PlaylistManager.class, Audio627912_PlaylistManager::setLoadedPlaylist);
        managers.put(Audio627920_PlaylistManager.class, Audio627920_PlaylistManager::setCurrentPlaylist);
        try (MediaServer server = new MediaServer()) {
            for (Map.Entry<Class<?>, Consumer<Playlist>> manager : managers.entrySet()) {
                // The first 11 characters of "Audio625028_PlaylistManager" are "Audio625028".
                String screen = manager.getKey().getSimpleName().substring(0, 11);
                Playlist seed = seed(screen);
                manager.getValue().accept(seed);
                Resources r = new Resources(screen);
                // No FILENAME or save flag, so only the expansion is asked for.
                Intent expand = new Intent("com.mivorio.dev936288.app1072780." + screen + ".PlaylistManager.action.EXPAND", null, app, manager.getKey())
                        .putExtra(EXTRA + "FILES_RES_ID", r.files).putExtra(EXTRA + "TITLES_RES_ID", r.titles)
                        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", r.descriptions).putExtra(EXTRA + "TRACK_TYPES_RES_ID", r.types);
                // The play intent names the seed's id and carries the expand intent as its load
                // intent; the service is expected to start that intent, which the test then takes
                // from the started-service queue.
                Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class)
                        .putExtra("com.mivorio.dev936288.app1072780.extra.PLAYLIST_ID", seed.id)
                        .putExtra("com.mivorio.dev936288.app1072780.extra.TRACK_INDEX", 0)
                        .putExtra("com.mivorio.dev936288.app1072780.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(app, 1, expand, PendingIntent.FLAG_IMMUTABLE));
                // One service handles all four rounds; each must leave it with the newly expanded
                // playlist whose id matches that round's seed.
                service.onStartCommand(play, 0, 1);
                Robolectric.buildIntentService((Class<IntentService>) manager.getKey(), shadowOf(app).getNextStartedService()).create().handleIntent();
                shadowOf(Looper.getMainLooper()).idle();
                // The screen name is the assertion message, so a failure shows which manager fell
                // short.
                assertEquals(screen, seed.id, service.getPlaylist().id);
                assertTrue(screen, service.getPlaylist().size() > 0);
            }
        }
    }

    @Test
    public void anUnreachablePlaylistOrAnUnparsableLineDropsOnlyItself() throws Exception {
        // No media server runs: the playlist entry is dropped, the other entries stay.
        Playlist playlist = new Playlist.PlaylistExpander("id", "name").addTracks(
                new String[] {"a.wav", MediaServer.BASE + "/none.m3u"}, new String[] {"A", "B"},
                new String[] {"", ""}, new String[] {"asset", "playlist"}).build();
        // The entry pointing at the unreachable M3U is dropped and the asset stays.
        assertEquals(1, playlist.size());

        try (MediaServer server = new MediaServer()) {
            // A live entry, a malformed line, then an entry with a 1 s length.
            server.pages.put("/bad.m3u", "#EXTINF:-1,Radio\nmms://radio.example/live\nhtp:/broken entry\n#EXTINF:1,Two\ntrack2.wav\n");
            playlist = new Playlist.PlaylistExpander("id", "name").addTracks(new String[] {MediaServer.BASE + "/bad.m3u"},
                    new String[] {""}, new String[] {""}, new String[] {"playlist"}).build();
        }
        // Only "Two" is expected to remain, and it is not a live stream.
        assertEquals(1, playlist.size());
        assertEquals("Two", playlist.getItem(0).title);
        assertFalse(playlist.getItem(0).source.isLiveStream());
    }

    @Test
    public void saveWritesTheHandedPlaylist() throws Exception {
        // The save writes the playlist the manager holds, so it is set before the intent.
        Audio627912_PlaylistManager.setLoadedPlaylist(fixed("Audio627909"));
        Intent intent = new Intent("com.mivorio.dev936288.app1072780.Audio627912.PlaylistManager.action.SAVE", null, app, Audio627912_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", "Audio627912_playlist.json");
        Robolectric.buildIntentService(Audio627912_PlaylistManager.class, intent).create().handleIntent();
        assertEquals(List.of("PLAYLIST_SAVED"), received());
        assertEquals(PlaylistStatus.SAVED, Audio627912_PlaylistManager.readStatus(app));
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "Audio627912_playlist.json");
        // Reloads the file through a fresh loader; the three Audio627909 tracks come back.
        assertEquals(3, loader.getPlaylist(app).size());
    }

    @Test
    public void loadFreshHandsTheSavedPlaylistOver() throws Exception {
        Playlist saved = fixed("Audio627909");
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // A repeat mode and index other than the defaults, so the round trip shows that both are
        // stored and restored.
        saved.setCurrentIndex(2);
        new Playlist.PlaylistLoader(saved).save(app, "Audio627909_playlist.json");
        Intent intent = Audio627909_PlaylistManager.newLoadIntent(app, "Audio627909_playlist.json");
        Robolectric.buildIntentService(Audio627909_PlaylistManager.class, intent).create().handleIntent();
        assertEquals(List.of("PLAYLIST_LOADED"), received());
        // The broadcast names the playlist by the key fixed() gave it.
        assertEquals("Audio627909/playlist", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        // This test reads the status with getStatus, the others with readStatus.
        assertEquals(PlaylistStatus.FRESH, Audio627909_PlaylistManager.getStatus(app));
        Playlist loaded = Audio627909_PlaylistManager.getCurrentPlaylist();
        // Same items in the same order as the saved playlist.
        assertTrue(loaded.isSameAs(saved));
        assertTrue(loaded.hasSameOrder(saved));
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals("Audio627909", loaded.folder);
    }

    /**
     * Returns the latest broadcast, or null if none has arrived; since the list is never cleared,
     * that broadcast came from this load only if this load sent one.
     */
    private Intent load(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev936288.app1072780.Audio627920.PlaylistManager.action.LOAD", null, app, Audio627920_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", "Audio627920_playlist.json");
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        Robolectric.buildIntentService(Audio627920_PlaylistManager.class, intent).create().handleIntent();
        return broadcasts.isEmpty() ? null : broadcasts.get(broadcasts.size() - 1);
    }

    @Test
    public void loadMissingOrStaleIsNotLoadedUnlessAnyAgeIsAccepted() throws Exception {
        received();
        // 86400000 ms is one day; with no file the result is NOT_FOUND.
        assertEquals("NOT_FOUND", load(86400000L).getStringExtra(EXTRA + "STATUS"));

        new Playlist.PlaylistLoader(fixed("Audio627920")).save(app, "Audio627920_playlist.json");
        JSONObject json = new JSONObject(new String(java.nio.file.Files.readAllBytes(app.getFileStreamPath("Audio627920_playlist.json").toPath()), "UTF-8"));
        // 90000000 ms is 25 hours, one hour past the one-day limit, so the saved file counts as
        // stale.
        json.put("timestamp", System.currentTimeMillis() - 90000000L);
        java.nio.file.Files.write(app.getFileStreamPath("Audio627920_playlist.json").toPath(), json.toString().getBytes("UTF-8"));
        received();
        Intent stale = load(86400000L);
        assertEquals("com.mivorio.dev936288.app1072780.Audio627920.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));

        // The load intent a screen gives AudioService asks for max age 0: any age will do.
        Robolectric.buildIntentService(Audio627920_PlaylistManager.class,
                Audio627920_PlaylistManager.createLoadIntent(app, "Audio627920_playlist.json")).create().handleIntent();
        assertEquals(PlaylistStatus.FRESH, Audio627920_PlaylistManager.readStatus(app));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void anUnreadableSavedPlaylistEndsTheLoadInError() throws Exception {
        // One load intent per manager; Audio627909 builds its intent with newLoadIntent, the
        // others with createLoadIntent.
        for (Intent load : List.of(Audio625028_PlaylistManager.createLoadIntent(app, "Audio625028_playlist.json"),
                Audio627909_PlaylistManager.newLoadIntent(app, "Audio627909_playlist.json"),
                Audio627912_PlaylistManager.createLoadIntent(app, "Audio627912_playlist.json"),
                Audio627920_PlaylistManager.createLoadIntent(app, "Audio627920_playlist.json"))) {
            // A lone "{" is not valid JSON; the file name is read back from the intent, so each
            // manager's own file is spoiled.
            java.nio.file.Files.write(app.getFileStreamPath(load.getStringExtra(EXTRA + "FILENAME")).toPath(), "{".getBytes("UTF-8"));
            Robolectric.buildIntentService((Class<IntentService>) Class.forName(load.getComponent().getClassName()), load).create().handleIntent();
        }
        // Exactly one broadcast per manager.
        assertEquals(4, received().size());
        for (Intent notLoaded : broadcasts) {
            // The action is the assertion message, so a failure shows which manager it came from.
            assertEquals(notLoaded.getAction(), "ERROR_LOADING", notLoaded.getStringExtra(EXTRA + "STATUS"));
        }
        // The loading flag must be cleared again after the failed load.
        assertFalse(Audio627920_PlaylistManager.isLoadingOrExpanding(app));
    }

    @Test
    public void cancelStopsAQueuedLoad() throws Exception {
        // The saved file exists, so only the cancel can stop the load.
        new Playlist.PlaylistLoader(fixed("Audio627909")).save(app, "Audio625028_playlist.json");
        Intent load = Audio625028_PlaylistManager.createLoadIntent(app, "Audio625028_playlist.json");
        Audio625028_PlaylistManager manager = Robolectric.buildIntentService(Audio625028_PlaylistManager.class, load).create().get();
        // The cancel passes through onStartCommand while the load intent has not yet been handled.
        manager.onStartCommand(new Intent("com.mivorio.dev936288.app1072780.Audio625028.PlaylistManager.action.CANCEL"), 0, 1);
        // onHandleIntent is called directly instead of through handleIntent, so the load runs only
        // after the cancel.
        manager.onHandleIntent(load);
        // The cancelled load ends with an ERROR broadcast and the CANCELLED_LOADING status, with
        // no loading flag left set.
        assertEquals(List.of("ERROR"), received());
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio625028_PlaylistManager.readStatus(app));
        assertFalse(Audio625028_PlaylistManager.isLoadingOrExpanding(app));
    }
}
