/*
 * Reports a failed track info lookup on an Audio625028 screen; as a Runnable it runs wherever its
 * caller posts it, such as a Handler.
 */
package com.mivorio.dev936288.app1072780;

import android.widget.Toast;

final class Audio625028_ShowTrackInfoErrorRunnable implements Runnable {
    final Audio625028 activity;
    Audio625028_ShowTrackInfoErrorRunnable(Audio625028 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Closes DIALOG_INFO and shows a long toast; no track info fields change.
        activity.removeDialog(Audio625028.DIALOG_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
