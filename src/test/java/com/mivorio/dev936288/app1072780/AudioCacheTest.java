/*
 * Robolectric tests of AudioCacheService and the helper services it starts, backed by a local
 * MediaServer. A receiver on the local broadcast manager records each cache broadcast in heard by
 * its last name segment, or by the new status for STATUS_CHANGE, and keeps ERROR intents in
 * errors. Started services are only queued under Robolectric, so runStartedServices plays them in
 * turn. The tests cover download with autoplay, failed downloads, cancel, delete, saving and
 * reloading the index, and merging an old per-screen cache.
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

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String P = "com.mivorio.dev936288.app1072780.";
    /**
     * A track on the test server whose downloaded file is 8094 bytes long.
     */
    private static final String TRACK = MediaServer.BASE + "/Audio627909/track2.wav";

    private Application app;
    private MediaServer server;
    private AudioCacheService cache;
    /**
     * Every service built is kept so that tearDown destroys it, including the second one started
     * in the switch test.
     */
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    private final List<String> heard = new ArrayList<>();
    private final List<Intent> errors = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            // Keeps only the text after the last dot, so "...AudioCache.broadcast.DOWNLOADED" is
            // recorded as "DOWNLOADED".
            String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
            if (name.equals("ERROR")) {
                errors.add(intent);
            }
            // STATUS_CHANGE records its STATUS extra instead, so heard interleaves states such as
            // QUEUED or READY with event names.
            heard.add(name.equals("STATUS_CHANGE") ? intent.getStringExtra(P + "extra.STATUS") : name);
        }
    };
    /**
     * Started intents for services that are not IntentServices, such as the AudioService play
     * intent sent for autoplay.
     */
    private final List<Intent> played = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new MediaServer();
        IntentFilter filter = new IntentFilter();
        // Only the actions listed here are heard, so a new cache broadcast must be added here
        // before a test can expect it.
        for (String name : new String[] {"LOADED", "SAVED", "STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "DELETED", "ALREADY_IN_CACHE", "ERROR"}) {
            filter.addAction(P + "AudioCache.broadcast." + name);
        }
        // The filter lists CATEGORY_DEFAULT so that broadcasts carrying that category still match
        // it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        cache = startCache();
    }

    private AudioCacheService startCache() {
        services.add(Robolectric.buildService(AudioCacheService.class).create());
        return services.get(services.size() - 1).get();
    }

    @After
    public void tearDown() {
        server.close();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (ServiceController<AudioCacheService> service : services) {
            service.destroy();
        }
        // Resets the static registration for the shared index file, which would otherwise outlive
        // the test.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
    }

    /** Runs the services the cache started, as the system would, until none is left. */
    @SuppressWarnings("unchecked")
    private void runStartedServices() {
        // Idles the main looper first so queued handler work that starts services has run.
        shadowOf(Looper.getMainLooper()).idle();
        // Loops until the queue is empty, because a handled service may start another, as the
        // downloader starts the saver.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            try {
                Class<?> type = Class.forName(intent.getComponent().getClassName());
                if (IntentService.class.isAssignableFrom(type)) {
                    // IntentServices are built and their work run at once on this thread; other
                    // intents are only recorded.
                    Robolectric.buildIntentService((Class<IntentService>) type, intent).create().handleIntent();
                } else {
                    played.add(intent);
                }
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            // Idling after each service delivers the broadcasts it sent before the next intent is
            // taken.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void until(BooleanSupplier done) throws InterruptedException {
        // Polls up to 200 times at 20 ms, about 4 s, idling the main looper so broadcasts from
        // worker threads arrive; the assertion fails if the condition never holds.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private PendingIntent autoplay() {
        // A play intent for track index 2, wrapped as an immutable service PendingIntent with
        // request code 7, for the cache to send after the download.
        Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class).putExtra(P + "extra.TRACK_INDEX", 2);
        return PendingIntent.getService(app, 7, play, PendingIntent.FLAG_IMMUTABLE);
    }

    @Test
    public void downloadIntentCachesTheTrackAndPlaysWhenAsked() {
        Intent download = new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
        download.putExtra(P + "extra.FROM_URI", TRACK);
        download.putExtra(P + "extra.AUTOPLAY", true);
        download.putExtra(P + "extra.AUTOPLAY_INTENT", autoplay());
        // Delivered straight to onStartCommand with start id 1, as the system would deliver the
        // DOWNLOAD intent.
        cache.onStartCommand(download, 0, 1);
        // The service is in the foreground as soon as the download is queued, before any fetch has
        // run.
        assertEquals("Downloading", shadowOf(cache).getLastForegroundNotification().extras.getString("android.title"));
        runStartedServices();
        // DOWNLOADING and DOWNLOADED are each heard twice, once as a status change and once as
        // their own broadcast.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADING", "DOWNLOADED", "DOWNLOADED"), heard);
        assertTrue(cache.isItemCached(TRACK));
        assertEquals(8094, new File(cache.getItemPath(TRACK)).length());
        // The autoplay PendingIntent reached AudioService with its track index intact.
        assertEquals(2, played.get(0).getIntExtra(P + "extra.TRACK_INDEX", -1));
        // The foreground ends once no download is left.
        assertTrue(shadowOf(cache).isForegroundStopped());
        // Asked again, the cached file is reused.
        heard.clear();
        // startDownload returns true even for a cached item, which is answered with READY and
        // ALREADY_IN_CACHE without a second fetch.
        assertTrue(cache.startDownload(TRACK));
        runStartedServices();
        assertEquals(List.of("READY", "ALREADY_IN_CACHE"), heard);
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void refusedOrUnreachableDownloadsEndInError() {
        // Serves an HTML page at a .wav path, which the download must end in ERROR instead of
        // caching.
        server.pages.put("/page.wav", "<html>not audio</html>");
        cache.startDownload(MediaServer.BASE + "/page.wav");
        // Nothing answers at this local address, so the connection fails.
        cache.startDownload("http://127.0.0.1:9/none.wav");
        runStartedServices();
        assertEquals(CacheItem.CacheStatus.ERROR, cache.getItem(MediaServer.BASE + "/page.wav").status);
        assertEquals(CacheItem.CacheStatus.ERROR, cache.getItem("http://127.0.0.1:9/none.wav").status);
        assertFalse(cache.isItemCached(MediaServer.BASE + "/page.wav"));
        // One ERROR per failed URL, each naming a .wav FILE and carrying a non-empty message.
        assertEquals(2, errors.size());
        for (Intent error : errors) {
            assertTrue(error.getStringExtra(P + "extra.FILE").endsWith(".wav"));
            assertFalse(error.getStringExtra(P + "extra.ERROR_MESSAGE").isEmpty());
        }
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        cache.startDownload(MediaServer.SLOW);
        // The fetch intent is taken off the queue and run on a worker thread by hand, so the test
        // can act while the download is under way.
        Intent fetch = shadowOf(app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, fetch).create().get();
        Thread worker = new Thread(() -> downloader.onHandleIntent(fetch));
        worker.start();
        // Waits until the worker reports that it is downloading.
        until(() -> heard.contains("DOWNLOADING"));
        cache.cancelDownload(MediaServer.SLOW);
        // The cancel reaches the busy downloader as a second start command with id 2, as the
        // system would deliver it while onHandleIntent runs.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // Releasing the server's gate lets the held transfer continue, so the worker can see the
        // cancel and finish.
        server.gate.countDown();
        worker.join(10000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getItem(MediaServer.SLOW).status);
        assertFalse(cache.isItemCached(MediaServer.SLOW));
        // A cancelled download leaves no partial file at the item's path.
        assertFalse(new File(cache.getItemPath(MediaServer.SLOW)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deleteIntentRemovesTheCachedFile() throws Exception {
        cache.startDownload(TRACK);
        runStartedServices();
        String path = cache.getItemPath(TRACK);
        heard.clear();
        cache.onStartCommand(new Intent(P + "AudioCache.action.DELETE", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", TRACK), 0, 1);
        // Deletion finishes off the main thread, so the test polls for DELETED.
        until(() -> heard.contains("DELETED"));
        assertFalse(new File(path).exists());
        assertFalse(cache.isItemCached(TRACK));

        // A file already gone is only marked not downloaded; an unknown item is refused.
        cache.setItemFlag(TRACK, true);
        // With the flag set again but the file already gone, deleteItem still returns true and the
        // item is no longer cached.
        assertTrue(cache.deleteItem(TRACK));
        assertFalse(cache.isItemCached(TRACK));
        assertFalse(cache.deleteItem(MediaServer.BASE + "/unknown.wav"));

        // The service may be gone before the delete ends.
        cache.startDownload(TRACK);
        runStartedServices();
        heard.clear();
        assertTrue(cache.deleteItem(TRACK));
        // The service is destroyed right after deleteItem, yet DELETED still arrives, so the
        // delete does not depend on the service staying alive.
        services.remove(0).destroy();
        until(() -> heard.contains("DELETED"));
    }

    @Test
    public void switchCacheSavesTheIndexAndAnotherServiceLoadsIt() {
        // Points the service at the shared index file; the load it starts is run next.
        cache.switchCache("audio_cache.dat");
        runStartedServices();
        cache.startDownload(TRACK);
        Robolectric.buildIntentService(FileDownloader.class, shadowOf(app).getNextStartedService()).create().handleIntent();
        // The downloader is run by hand, then 1 ms of main-looper time passes so that delayed work
        // due by then starts the saver.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        Intent save = shadowOf(app).getNextStartedService();
        // The saver's work runs directly on the test thread, writing the index before the progress
        // change below.
        Robolectric.buildIntentService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        // Changed after the save was written and before it is told: a later save writes it.
        cache.setItemProgressStatus(TRACK, 1500, CacheItem.CacheStatus.READY);
        runStartedServices();
        assertTrue(heard.contains("SAVED"));
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());

        // Destroying the first service and registering null for the file drops the map in memory,
        // so the new service has to read the file.
        services.remove(0).destroy();
        runStartedServices();
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        AudioCacheService next = startCache();
        heard.clear();
        next.switchCache("audio_cache.dat");
        runStartedServices();
        // Only LOADED is heard, and progress 1500, set after the first write, is present, which
        // shows that a later save wrote it.
        assertEquals(List.of("LOADED"), heard);
        assertTrue(next.isItemCached(TRACK));
        assertEquals(1500, next.getItem(TRACK).progress);
    }

    @Test
    public void anOldScreenCacheIsMergedAndItsFileRemoved() throws Exception {
        // Writes an index to the old per-screen file with one READY item at progress 700.
        AudioCacheMap old = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        old.setStatus("http://old/track.wav", CacheItem.CacheStatus.READY);
        old.setProgress("http://old/track.wav", 700);
        AudioCacheSaver.write(app, "Audio625028_cache.dat", old);
        cache.switchCache("audio_cache.dat");
        runStartedServices();
        heard.clear();
        cache.mergeAndDeleteCache("Audio625028_cache.dat");
        runStartedServices();
        // Merging answers with LOADED, and the old item's progress now appears in the current
        // cache.
        assertEquals(List.of("LOADED"), heard);
        assertEquals(700, cache.getItem("http://old/track.wav").progress);
        // The old file is removed off the main thread, so the test polls until it is gone.
        until(() -> !app.getFileStreamPath("Audio625028_cache.dat").exists());
        // Once merged, the old file is not asked for again.
        cache.mergeAndDeleteCache("Audio625028_cache.dat");
        // The second merge starts no service.
        assertEquals(null, shadowOf(app).getNextStartedService());
    }
}
