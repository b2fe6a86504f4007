package com.mivorio.dev936288.app1072780;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote file, or of a downloaded file by its path.
 */
public class RemoteTrackInfoTask extends TrackInfoTask.TagTask<String> {

    public RemoteTrackInfoTask(ResultCallback callback) {
        super(callback);
    }

    @Override
    protected Object doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (urls[0].contains("://")) {
                retriever.setDataSource(urls[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(urls[0]);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
