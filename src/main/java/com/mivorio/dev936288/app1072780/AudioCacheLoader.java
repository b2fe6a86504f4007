/*
 * Runs on the IntentService worker, one intent at a time. read gathers the file's bytes, decodes
 * them as UTF-8 JSON and fills a map sized by AudioCacheService's default. onHandleIntent turns
 * the outcome into a local broadcast whose action ends in the result's name.
 */
package com.mivorio.dev936288.app1072780;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache index file FILENAME from app storage into a new AudioCacheMap, registers it
 * under that name with AudioCacheService and answers LOADED, FILE_NOT_FOUND or ERROR, echoing
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * A missing file surfaces as FileNotFoundException from openFileInput, which onHandleIntent
     * reports apart from other failures.
     */
    static AudioCacheMap read(Context context, String fileName) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(fileName)) {
            byte[] buffer = new byte[8192];
            // Stops at the end of the stream, when read returns -1.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        }
        // Built without an event listener, so files this map drops are deleted without notice
        // until one is set.
        AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        // Bad JSON or an unknown status name throws here, and then nothing is registered.
        cacheMap.readJson(new JSONObject(bytes.toString("UTF-8")));
        return cacheMap;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev936288.app1072780.extra.FILENAME");
        // Starts as LOADED and is replaced on failure; the map is registered only when read
        // succeeds.
        String result = "LOADED";
        try {
            AudioCacheService.registerCacheMap(fileName, read(this, fileName));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException | RuntimeException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // The action ends with the result, such as ".broadcast.FILE_NOT_FOUND".
        Intent broadcast = new Intent("com.mivorio.dev936288.app1072780.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev936288.app1072780.extra.FILENAME", fileName);
        // MERGE_AND_DELETE is echoed unchanged, and false when the request lacked it.
        broadcast.putExtra("com.mivorio.dev936288.app1072780.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.mivorio.dev936288.app1072780.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
