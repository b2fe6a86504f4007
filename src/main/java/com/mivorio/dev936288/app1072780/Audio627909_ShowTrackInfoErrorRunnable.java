/*
 * Reports a failed track info lookup on an Audio627909 screen; as a Runnable it runs wherever its
 * caller chooses to post it, such as a Handler.
 */
package com.mivorio.dev936288.app1072780;

import android.widget.Toast;

final class Audio627909_ShowTrackInfoErrorRunnable implements Runnable {
    final Audio627909 activity;
    Audio627909_ShowTrackInfoErrorRunnable(Audio627909 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Closes DIALOG_GETTING_TRACK_INFO and shows a long toast; no track info fields change.
        activity.removeDialog(Audio627909.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
