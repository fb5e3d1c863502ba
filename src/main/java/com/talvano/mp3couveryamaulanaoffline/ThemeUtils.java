/*
 * Static helpers that read colours and resource ids from a context's theme. They also derive a
 * readable text colour or a blended colour from plain ARGB ints.
 */
package com.talvano.mp3couveryamaulanaoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/** Colours taken from the theme. */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource id that a theme attribute points at, or 0. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows attribute references to the final value. An unknown attribute
        // gives 0, which callers must treat as none.
        if (!context.getTheme().resolveAttribute(attr, value, true))
            return 0;
        return value.resourceId;
    }

    /** The colour of a theme attribute, or 0. */
    public static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true))
            return 0;
        return value.data;
    }

    /** The background colour (colorPrimary) of the given theme. */
    public static int getThemeColor(Context context, int theme) {
        TypedArray a = context.obtainStyledAttributes(theme, new int[]{R.attr.colorPrimary});
        // Dark grey when the theme lacks colorPrimary. recycle returns the TypedArray for reuse.
        int color = a.getColor(0, Color.DKGRAY);
        a.recycle();
        return color;
    }

    /** Black or white, whichever reads better on the given colour. */
    public static int getContrastColor(int color) {
        // Weights red, green and blue by perceived brightness. Pure yellow (255,255,0) gives
        // 0.886, so black; pure blue gives 0.114, so white.
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /** The colour half way between background and color. */
    public static int getMutedColor(int background, int color) {
        // The alpha channel is dropped and the result is opaque; black and white give
        // (127,127,127).
        return Color.rgb((Color.red(background) + Color.red(color)) / 2,
                (Color.green(background) + Color.green(color)) / 2,
                (Color.blue(background) + Color.blue(color)) / 2);
    }
}
