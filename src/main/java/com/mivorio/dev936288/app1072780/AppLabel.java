/*
 * Reads the app's label resource id from its ApplicationInfo and turns any label id into text
 * through the given Context.
 */
package com.mivorio.dev936288.app1072780;

import android.content.Context;

/**
 * The label shared when no track is playing: the app's name.
 */
final class AppLabel {
    private AppLabel() {
    }

    static int getDefaultLabelId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getLabel(Context context, int labelId) {
        return context.getString(labelId);
    }
}
