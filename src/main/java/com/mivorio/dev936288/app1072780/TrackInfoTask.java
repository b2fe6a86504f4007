package com.mivorio.dev936288.app1072780;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A track-info fetch off the main thread; cancel(true) stops its callback. The stream status
 * page is read by DataSource (from a stream URL), the tags of an asset or remote file by
 * AssetTrackInfoTask (from an AssetFileDescriptor) and RemoteTrackInfoTask (from a URL or path).
 */
public abstract class TrackInfoTask extends AsyncTask<Object, Void, Object> {

    /** Reads the tags from a retriever whose data source is set, then releases it. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        try {
            TrackInfo info = new TrackInfo();
            info.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
            info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_DATE);
            if (info.year.length() == 0) {
                info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
            }
            info.albumArtist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
            return info;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
                // nothing more to free
            }
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }

    /** A task that reads tags and hands them to a ResultCallback. */
    abstract static class TagTask extends TrackInfoTask {
        private final ResultCallback callback;

        TagTask(ResultCallback callback) {
            this.callback = callback;
        }

        @Override
        protected void onPostExecute(Object result) {
            callback.onTrackInfoResult((TrackInfo) result);
        }
    }
}
