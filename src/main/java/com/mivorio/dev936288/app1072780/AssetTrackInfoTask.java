package com.mivorio.dev936288.app1072780;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of an asset file.
 */
public class AssetTrackInfoTask extends TrackInfoTask.TagTask {

    public AssetTrackInfoTask(ResultCallback callback) {
        super(callback);
    }

    @Override
    protected Object doInBackground(Object... files) {
        AssetFileDescriptor file = (AssetFileDescriptor) files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
