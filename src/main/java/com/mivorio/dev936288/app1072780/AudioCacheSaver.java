/*
 * Saves one registered offline-cache index as JSON in app-private storage, from a foreground
 * IntentService, then reports the outcome by local broadcast. A caller registers the AudioCacheMap
 * with AudioCacheService under a file name and starts this service with that name in the FILENAME
 * extra. onHandleIntent looks the map up, write serialises it, and a SAVED or ERROR broadcast
 * carries the same file name back. AudioCacheUpdater shares the static notification and write, so
 * both writers show the same notification and produce the file the same way.
 */
package com.mivorio.dev936288.app1072780;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache index registered under FILENAME (AudioCacheService.findCacheMap) to that file
 * in app storage, in the foreground, and answers SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Differs from the ids AudioService (1) and AudioCacheUpdater (3) use.
     */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The foreground notification of the cache's background writers, on AudioCacheService's channel. */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
    }

    static void write(Context context, String fileName, AudioCacheMap cacheMap) throws IOException {
        // MODE_PRIVATE truncates an existing file, so each save replaces the whole index;
        // try-with-resources closes the stream even when the write throws.
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(cacheMap.toJson().toString().getBytes("UTF-8"));
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Foreground starts before the first intent is handled, so every save runs under the
        // shared notification.
        startForeground(NOTIFICATION_ID, notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev936288.app1072780.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.findCacheMap(fileName);
        String result = "SAVED";
        try {
            // A missing registration becomes an IOException, so it takes the same ERROR path as a
            // failed write.
            if (cacheMap == null) {
                throw new IOException("No cache registered as " + fileName);
            }
            write(this, fileName, cacheMap);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // The action ends in SAVED or ERROR, and the FILENAME extra tells a receiver which cache
        // file the answer is about.
        Intent broadcast = new Intent("com.mivorio.dev936288.app1072780.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev936288.app1072780.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
