/*
 * Closes the track loading dialog and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev936288.app1072780;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable implements Runnable {
    private final Audio627920 audio;

    ShowTrackInfoErrorRunnable(Audio627920 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio627920.DIALOG_TRACK_LOADING);
        Toast.makeText(audio,
                R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
