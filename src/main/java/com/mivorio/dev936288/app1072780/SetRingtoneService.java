/*
 * Runs once per intent on the IntentService worker thread. onHandleIntent reads the item, asset
 * folder and sound type from the extras. copyToMediaStore then inserts a media-store row and
 * streams the audio into it, using the source that open picks. The new URI is made the default for
 * that type. Any IOException or runtime failure along the way becomes the error answer, so each
 * intent gets exactly one local broadcast.
 */
package com.mivorio.dev936288.app1072780;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the default ringtone (RINGTONE_TYPE 1), notification sound (2) or alarm (4):
 * adds its audio (an asset under AUDIO_FOLDER, its downloaded file, or its remote file) to the
 * media store in the shared folder for that sound and makes it the default. Answers
 * RINGTONE_SET or ERROR (with ERROR_MESSAGE).
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.mivorio.dev936288.app1072780.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing item extra leaves item null; the NullPointerException that follows is caught
        // below and answered with ERROR.
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without the extra, the type is the ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent answer;
        try {
            Uri sound = copyToMediaStore(item, folder, type);
            // Reached only after the whole file was copied, so the default is never switched to an
            // entry whose copy failed.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            answer = new Intent(PREFIX + "RINGTONE_SET");
        } catch (IOException | RuntimeException e) {
            answer = new Intent(PREFIX + "ERROR");
            // The message comes from a string resource and is stored under an extra key outside
            // PREFIX.
            answer.putExtra("com.mivorio.dev936288.app1072780.extra.ERROR_MESSAGE", getString(R.string.unable_to_set_sound));
        }
        // Both answers carry CATEGORY_DEFAULT, so a receiver's filter must list that category to
        // match them.
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        // The type is echoed in both answers so a listener can tell which default the answer
        // concerns.
        answer.putExtra(PREFIX + "RINGTONE_TYPE", type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    /**
     * Chooses the audio source in a fixed order: a bundled asset first, then a copy in the shared
     * download cache, then the item's own URL or path.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // With folder "sounds" and url "a.mp3", this opens "sounds/a.mp3"; a null or empty
            // folder opens "a.mp3" from the asset root.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
        }
        String cached = AudioCacheMap.sharedCachePath(item.url);
        // A non-empty cached path means a downloaded copy exists, and it is read instead of
        // fetching the remote file again.
        if (cached.length() > 0) {
            return new FileInputStream(cached);
        }
        // Uses the same scheme test as RemoteTrackInfoTask: "://" means the file is opened over
        // the network, otherwise as a local path.
        return item.url.contains("://") ? new URL(item.url).openStream() : new FileInputStream(item.url);
    }

    /**
     * Builds the media-store row, inserts it, fills it with the audio and returns its content URI.
     */
    private Uri copyToMediaStore(AudioItem item, String folder, int type) throws IOException {
        // Notification and alarm sounds go to their shared folders; every other type, the ringtone
        // included, goes to Ringtones.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        String name = Uri.parse(item.url).getLastPathSegment();
        String mimeType = URLConnection.guessContentTypeFromName(name);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // An unknown extension, which gives null, or a non-audio guess is stored as audio/mpeg.
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null && mimeType.startsWith("audio/") ? mimeType : "audio/mpeg");
        // Exactly one of the three flags is true for types 1, 2 and 4; any other type sets none.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        // From API 29 the store places the file from a relative folder path; earlier versions take
        // an absolute path in DATA, so the public folder is created first.
        if (Build.VERSION.SDK_INT >= 29) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getAbsolutePath());
        }
        // The source is opened before the row is inserted, so a missing asset or an unreachable
        // URL fails before any media entry is made.
        try (InputStream in = open(item, folder)) {
            Uri sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // insert gives null when the store refuses the row; throwing IOException routes that
            // case to the ERROR answer.
            if (sound == null) {
                throw new IOException("Not added to the media store: " + name);
            }
            try (OutputStream out = getContentResolver().openOutputStream(sound)) {
                byte[] buffer = new byte[8192];
                // Copies in 8 KiB chunks until read reports the end of the stream.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            // Both streams are closed by try-with-resources before the URI is returned to be set
            // as the default.
            return sound;
        }
    }
}
