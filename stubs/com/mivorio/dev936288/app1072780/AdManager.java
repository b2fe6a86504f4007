package com.mivorio.dev936288.app1072780;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network the screens show content ads from: no ad network is rebuilt here,
 * so the ad space stays empty.
 */
final class AdManager {
    private AdManager() {
    }

    /** Would load a content ad into the layout; the stand-in leaves it empty. */
    static void loadContentAd(Activity activity, LinearLayout layout) {
    }

    /** Would reload the content ad after the screen comes back. */
    static void resetContentAd() {
    }
}
