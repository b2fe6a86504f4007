/*
 * Resolves theme attributes to colours and resource ids, wraps a context in a theme overlay, and
 * dims a colour by the theme's disabledAlpha for controls that are off.
 */
package com.mivorio.dev936288.app1072780;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours read from the current theme and from theme overlays.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The colour an attribute of the context's theme holds, or 0 when it holds none. */
    static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveAttribute follows references because resolveRefs is true; false means the theme
        // does not define the attribute.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // A non-zero resourceId means the attribute points at a colour resource, which is loaded;
        // otherwise data holds the literal ARGB value.
        return value.resourceId != 0 ? context.getResources().getColor(value.resourceId) : value.data;
    }

    /** The resource an attribute of the context's theme names, or 0 when it names none. */
    static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Also returns 0 when the attribute resolves to a literal value rather than to a resource.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context seen through a theme overlay. */
    static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The primary text colour of a (themed) context. */
    static int getTextColor(Context themed) {
        return getAttrColor(themed, android.R.attr.textColorPrimary);
    }

    /** The colour dimmed by the theme's disabled alpha, for controls that are off. */
    static int getInactiveColor(Context themed, int color) {
        TypedValue value = new TypedValue();
        // Uses 0.5 when the theme defines no disabledAlpha.
        float alpha = themed.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true) ? value.getFloat() : 0.5f;
        // Only the alpha channel is scaled: opaque white 0xFFFFFFFF with alpha 0.5 gives
        // round(127.5) = 128, so the result is 0x80FFFFFF.
        return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
    }
}
