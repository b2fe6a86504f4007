package com.mivorio.dev936288.app1072780;

/**
 * Callback tied to one audio item; a result is shown as that item's track info.
 */
final class Audio627912$16 extends Object implements DataSource.ItemCallback {
    
    Audio627912$16(Audio627912 outer, AudioItem _item) {
        this.outer = outer;
        this.audioItem = _item;
    }

    @Override
    public final void onResult(AudioResult result) {
        outer.showTrackInfo(audioItem, result);
    }

    final Audio627912 outer;

    final AudioItem audioItem;

    @Override
    public final void onError(String streamUrl, int errorCode) {
        // Only codes -3 and -1 keep the stream's address; other errors are dropped.
        if (errorCode == -3 || errorCode == -1)
        {
            outer.lastBadHtml = streamUrl;
        }
    }
}
