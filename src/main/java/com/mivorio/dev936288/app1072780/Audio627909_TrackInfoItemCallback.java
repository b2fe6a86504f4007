/*
 * Receives a DataSource lookup's outcome for one AudioItem on Audio627909. A result is passed to
 * showTrackInfo along with the item this callback was built for. An error only records the stream
 * address, and only for two codes.
 */
package com.mivorio.dev936288.app1072780;

final class Audio627909_TrackInfoItemCallback implements DataSource.ItemCallback {
    final Audio627909 activity;
    final AudioItem item;
    Audio627909_TrackInfoItemCallback(Audio627909 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(AudioResult result) {
        // Process the results of the load.
        activity.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String streamUrl, int code) {
        // Only codes -3 and -1 keep the stream's address in lastBadHtml. Other codes have no effect.
        if (code == -3 || code == -1) {
            activity.lastBadHtml = streamUrl;
        }
    }

}
