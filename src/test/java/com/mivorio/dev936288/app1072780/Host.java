/*
 * Builds, for a screen launched under Robolectric, the running services and media server the
 * screen expects, and lets queued work finish. The constructor starts the server, creates
 * AudioService and AudioCacheService and registers their binders. run() drains the main looper and
 * every service start the screen asked for, and close() destroys both services and stops the
 * server. A Host must be closed before the next one is made, because the server keeps its port
 * bound and the cache registry is static.
 */
package com.mivorio.dev936288.app1072780;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import java.io.IOException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's part that Android plays on a device, for screens started under Robolectric: the
 * app's two bound services running and bindable, started services given their intents, the
 * media player's facts (every track 30 s), storage mounted, and the local media server the
 * playlists name.
 */
final class Host implements AutoCloseable {
    final Application app = RuntimeEnvironment.getApplication();
    final MediaServer server;
    final AudioService audio;
    final AudioCacheService cache;
    /**
     * The action AudioCacheService is bound with; bind intents carrying it get the cache's binder,
     * and run() skips started intents whose action ends the same way.
     */
    private static final String CACHE_START = "com.mivorio.dev936288.app1072780.AudioCache.action.START";
    /**
     * Kept so close() destroys the same instances that were created and bound.
     */
    private final ServiceController<AudioService> audioController;
    private final ServiceController<AudioCacheService> cacheController;

    Host() throws IOException {
        server = new MediaServer();
        // Adds the page served at /7.html; its body is returned exactly as written.
        server.pages.put("/7.html", "<html><body>12,1,40,100,33,128,Morning news</body></html>");
        // Every source prepares as a 30 s track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        audioController = Robolectric.buildService(AudioService.class).create();
        audio = audioController.get();
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        cache = cacheController.get();
        // Binding finds AudioService by default, the cache by its plain intent.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(new Intent()));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(CACHE_START, null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(new Intent()));
    }

    /** Lets the main thread and every started service run until nothing is left to do. */
    @SuppressWarnings("unchecked")
    void run() {
        // First lets the screen's own start-up tasks run, which is where its service starts get
        // queued.
        shadowOf(Looper.getMainLooper()).idle();
        // A handled intent may start further services; the loop keeps taking from the queue until
        // it is empty.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            try {
                Class<?> type = Class.forName(intent.getComponent().getClassName());
                if (intent.getAction() != null && intent.getAction().endsWith(".action.START")) {
                    // Robolectric lists the screens' bind intents as started; Android starts nothing for them.
                    continue;
                } else if (type == AudioService.class) {
                    // Start commands for the two bound services go to the instances already
                    // created, so bound screens and started commands share one service.
                    audio.onStartCommand(intent, 0, 1);
                } else if (type == AudioCacheService.class) {
                    cache.onStartCommand(intent, 0, 1);
                } else if (IntentService.class.isAssignableFrom(type)) {
                    // Any other intent service is built fresh and handles its intent at once, on
                    // this thread.
                    Robolectric.buildIntentService((Class<IntentService>) type, intent).create().handleIntent();
                } else {
                    // Any other plain service gets a new instance for each intent.
                    Robolectric.buildService((Class<Service>) type, intent).create().startCommand(0, 1);
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // Idling after each intent delivers the broadcasts and posts it produced before the
            // next queued intent is taken.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Override
    public void close() {
        audioController.destroy();
        cacheController.destroy();
        // The cache registry is static and outlives the services; the next device starts without it.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        server.close();
    }
}
