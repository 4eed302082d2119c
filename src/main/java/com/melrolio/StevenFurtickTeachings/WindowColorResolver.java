package com.melrolio.StevenFurtickTeachings;

import android.content.Context;
import android.content.res.TypedArray;

/**
 * Resolves a screen's window (toolbar) colour from its theme, and the title that stands for the
 * window. The colour is the theme's colorPrimary (-1 when the theme has none), and
 * every window of this app carries the app's own title, so getTitleFor answers the app's label
 * for the colour getDefaultColor gives (the screens keep that value as their share fallback).
 */
public final class WindowColorResolver {

    private WindowColorResolver() {
    }

    /**
     * The colour the window of this screen is drawn in, -1 when its theme names none.
     */
    public static int resolve(final Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[] { R.attr.colorPrimary });
        int color = a.getColor(0, -1);
        a.recycle();
        return color;
    }

    /**
     * The app's default window colour: the one the application's own theme gives.
     */
    public static int getDefaultColor(final Context context) {
        return resolve(context.getApplicationContext());
    }

    /**
     * The title of a window of the given colour: the app's title, whatever the colour.
     */
    public static String getTitleFor(final Context context, final int color) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
