package com.mivorio.dev936288.app1072780;

final class Audio627909$16 implements DataSource.ItemCallback {
	final /* synthetic */ Audio627909 this$0;
	final /* synthetic */ AudioItem val$item;
	Audio627909$16(Audio627909 this$0, AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}

    @Override
    public final void onResult(AudioResult result) {
        // Process the results of the load.
        this.this$0.showTrackInfo(this.val$item, result);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 keep the stream's address in lastBadHtml. Other codes have no effect.
        if (code == -3 || code == -1) {
            this.this$0.lastBadHtml = message;
        }
    }

}
