/*
 * Lets TrackInfoTask.TagTask read tags from a packaged asset: the source handed to execute must be
 * an AssetFileDescriptor, which is cast here and fed to the retriever.
 */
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
    void setDataSource(MediaMetadataRetriever retriever, Object source) {
        AssetFileDescriptor file = (AssetFileDescriptor) source;
        // The start offset and length select this asset's bytes within the file the descriptor
        // opens.
        retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
    }
}
