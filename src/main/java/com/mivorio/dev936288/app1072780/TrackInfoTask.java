/*
 * Base AsyncTask for track-info fetches, with a shared tag reader. TagTask fixes the flow.
 * doInBackground creates a MediaMetadataRetriever and lets the subclass point it at the first
 * execute() argument. It then reads the tags and always releases the retriever. onPostExecute
 * passes the TrackInfo, or null on failure, to the callback on the main thread.
 */
package com.mivorio.dev936288.app1072780;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A track-info fetch off the main thread; cancel(true) stops its callback. The stream status
 * page is read by DataSource (from a stream URL), the tags of an asset or remote file by
 * AssetTrackInfoTask (from an AssetFileDescriptor) and RemoteTrackInfoTask (from a URL or path).
 */
public abstract class TrackInfoTask extends AsyncTask<Object, Void, Object> {

    /**
     * Reads the tags from a retriever whose data source is set. The album artist stands in for a
     * missing artist, the year for a missing date.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        // Only an empty artist falls back, so a file that has both tags shows the track artist.
        if (info.artist.length() == 0) {
            info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
        }
        info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        // The date is tried before the year, so a file with only a year tag of "1999" still gets
        // year "1999".
        info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_DATE);
        if (info.year.length() == 0) {
            info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        }
        return info;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        // extractMetadata returns null for a missing key; it is mapped to "" so that no TrackInfo
        // field is ever null.
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }

    /**
     * A task that reads the tags of its one source and hands them to a ResultCallback; a source
     * the retriever cannot read gives null.
     */
    abstract static class TagTask extends TrackInfoTask {
        /**
         * Called only from onPostExecute, which AsyncTask skips for a cancelled task, so
         * cancel(true) suppresses the result.
         */
        private final ResultCallback callback;

        TagTask(ResultCallback callback) {
            this.callback = callback;
        }

        /** Points the retriever at the task's source. */
        abstract void setDataSource(MediaMetadataRetriever retriever, Object source);

        @Override
        protected Object doInBackground(Object... sources) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // Only the first argument is used; execute() with no arguments throws
                // ArrayIndexOutOfBoundsException here, which is caught and gives null.
                setDataSource(retriever, sources[0]);
                return readTags(retriever);
            } catch (RuntimeException e) {
                return null;
            } finally {
                // release is guarded so a failure there cannot replace the result already being
                // returned.
                try {
                    retriever.release();
                } catch (Exception ignored) {
                    // nothing more to free
                }
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            // The cast holds because doInBackground returns only a TrackInfo or null.
            callback.onTrackInfoResult((TrackInfo) result);
        }
    }
}
