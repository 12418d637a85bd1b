package com.callarex.kicau.burung.perkutut.lokal.mp3;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads values out of the current theme, or out of a style laid over it.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource id the theme attribute points at, or 0 when the theme does not set it. */
    static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** A context whose theme is the context's theme with the style laid over it. */
    static Context resolveStyle(Context context, int styleId) {
        return new ContextThemeWrapper(context, styleId);
    }

    /** The colorPrimary of the themed context, or 0 when it has none. */
    static int getPrimaryColor(Context themedContext) {
        return resolveColor(themedContext, R.attr.colorPrimary, 0);
    }

    /** The colorAccent of the themed context, or defaultColor when it has none. */
    static int getSecondaryColor(Context themedContext, int defaultColor) {
        return resolveColor(themedContext, R.attr.colorAccent, defaultColor);
    }

    /** The colour the theme attribute holds, or 0 when the theme does not set it. */
    static int resolveColor(Context context, int attr) {
        return resolveColor(context, attr, 0);
    }

    /** The attribute's colour, whether set inline or as a colour resource. */
    private static int resolveColor(Context context, int attr, int defaultColor) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return defaultColor;
        }
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        if (value.resourceId != 0) {
            return ContextCompat.getColor(context, value.resourceId);
        }
        return defaultColor;
    }
}
