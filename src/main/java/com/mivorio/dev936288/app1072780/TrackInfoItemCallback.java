package com.mivorio.dev936288.app1072780;

/**
 * Passes track info results from the loader to the activity.
 */
final class TrackInfoItemCallback implements DataSource.ItemCallback {
    private final Audio627920 audio;
    private final AudioItem item;

    TrackInfoItemCallback(Audio627920 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(AudioResult result) {
        audio.showTrackInfo(item, result);
    }

    /**
     * Other error codes leave the previously stored address unchanged.
     */
    @Override
    public final void onError(String lastBadHtml, int lastErrorCode) {
        // Keep the stream's address only for error codes -3 and -1.
        if ((lastErrorCode == -3) ||
                (lastErrorCode == -1)) {
            audio.lastBadHtml = lastBadHtml;
        }
    }
}
