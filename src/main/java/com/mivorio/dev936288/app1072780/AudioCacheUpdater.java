/*
 * Marks one key of an offline-cache index as downloaded and saves the index. The index comes from
 * AudioCacheService's registry while it is still registered; failing that it is read from its file
 * through AudioCacheLoader, and failing that it starts empty with the default cache size. The key
 * then gets the downloaded file's name, the downloaded flag and DOWNLOADED status, and
 * AudioCacheSaver.write stores the index. A SAVED or ERROR broadcast follows and carries all of
 * the request's extras.
 */
package com.mivorio.dev936288.app1072780;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a download that finished after its cache file stopped being the active
 * one. The cache named AUDIO_CACHE_FILENAME (registered, or read from its file) marks KEY
 * downloaded into PATH and is saved; SAVED carries the request's extras on, ERROR reports a
 * failure.
 */
public class AudioCacheUpdater extends IntentService {
    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(NOTIFICATION_ID, AudioCacheSaver.notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev936288.app1072780.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev936288.app1072780.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev936288.app1072780.extra.PATH");
        String result = "SAVED";
        try {
            AudioCacheMap cacheMap = AudioCacheService.findCacheMap(fileName);
            if (cacheMap == null) {
                // A missing file means no index was saved yet, so a fresh map is started; other
                // read errors fall through to ERROR.
                try {
                    cacheMap = AudioCacheLoader.read(this, fileName);
                } catch (FileNotFoundException e) {
                    cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            // Only the last path segment is stored: for example, a PATH of a/b/track.mp3 stores
            // track.mp3.
            cacheMap.setFileName(key, new File(path).getName());
            cacheMap.setDownloaded(key, true);
            cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            AudioCacheSaver.write(this, fileName, cacheMap);
        } catch (IOException | JSONException | RuntimeException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.mivorio.dev936288.app1072780.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every request extra back lets a receiver match the answer to its KEY and PATH.
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
