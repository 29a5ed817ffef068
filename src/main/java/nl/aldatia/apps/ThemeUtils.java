/*
 * Static helpers over the current theme: they resolve an attribute to a resource id or a colour,
 * each giving 0 when unset. They also read a style's primary and secondary text colours through a
 * TypedArray that obtainStyle hands out and one getter recycles.
 */
package nl.aldatia.apps;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours from the activity's theme and from the style its toolbar_theme attribute names.
 */
final class ThemeUtils {

    /**
     * Order matters: getPrimaryColor reads index 0 and getSecondaryColor index 1.
     */
    private static final int[] TEXT_COLORS = {
            android.R.attr.textColorPrimary, android.R.attr.textColorSecondary
    };

    private ThemeUtils() {
    }

    /**
     * The resource id that a theme attribute points at, or 0 when the theme does not set it.
     */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so the final value's resourceId is returned.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The colour a theme attribute gives, or 0 when the theme does not set it.
     */
    static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Only colour-int types count; other values give 0, which is also transparent black, so
        // unset and transparent look alike.
        if (context.getTheme().resolveAttribute(attr, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT
                && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return 0;
    }

    /**
     * The text colours of a style, for getPrimaryColor or getSecondaryColor to read once.
     */
    static TypedArray obtainStyle(Context context, int styleResId) {
        return context.obtainStyledAttributes(styleResId, TEXT_COLORS);
    }

    /**
     * The style's primary text colour, white when it has none; the style is released.
     */
    static int getPrimaryColor(TypedArray style) {
        int color = style.getColor(0, Color.WHITE);
        // After recycling the array must not be read again, so each obtainStyle result serves one
        // getter call.
        style.recycle();
        return color;
    }

    /**
     * The style's secondary text colour, or defaultColor; the style is released.
     */
    static int getSecondaryColor(TypedArray style, int defaultColor) {
        int color = style.getColor(1, defaultColor);
        style.recycle();
        return color;
    }
}
