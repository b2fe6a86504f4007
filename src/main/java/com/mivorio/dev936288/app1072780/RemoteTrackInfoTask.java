/*
 * Supplies the data-source step for the shared tag-reading task, taking a string source either as
 * a URL or as a local file path.
 */
package com.mivorio.dev936288.app1072780;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote file, or of a downloaded file by its path.
 */
public class RemoteTrackInfoTask extends TrackInfoTask.TagTask {

    public RemoteTrackInfoTask(ResultCallback callback) {
        super(callback);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, Object source) {
        // A source that is not a String throws ClassCastException here, which doInBackground
        // catches and turns into a null result.
        String url = (String) source;
        // A scheme separator selects the URL overload with empty headers; anything else, such as a
        // downloaded file's path, is opened as a file.
        if (url.contains("://")) {
            retriever.setDataSource(url, new HashMap<String, String>());
        } else {
            retriever.setDataSource(url);
        }
    }
}
