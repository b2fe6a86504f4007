package com.mivorio.dev936288.app1072780;

import android.widget.Toast;

final class Audio627912$19 extends Object implements Runnable {
    Audio627912$19(Audio627912 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio627912 outer;
}
