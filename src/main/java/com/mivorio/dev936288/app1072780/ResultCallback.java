/*
 * Declares how tag-reading tasks deliver their result.
 */
package com.mivorio.dev936288.app1072780;

/**
 * Receives, on the main thread, the tags a track-info task read; null when the file gave none.
 */
public interface ResultCallback {
    void onTrackInfoResult(TrackInfo trackInfo);
}
