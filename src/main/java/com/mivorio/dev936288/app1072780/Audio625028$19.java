package com.mivorio.dev936288.app1072780;

import android.widget.Toast;

final class Audio625028$19 implements Runnable {
	final /* synthetic */ Audio625028 this$0;
	Audio625028$19(Audio625028 this$0) {
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and shows a long toast; no track info fields change.
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
