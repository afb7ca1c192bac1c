package com.pritafen.arabicmusic;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads the colours of the theme and of the toolbar theme (R.attr.toolbar_theme). */
final class ThemeUtils {

    /** Set by AndromoActivity; the helpers that take no Context read styles through it. */
    static Context appContext;

    private ThemeUtils() {
    }

    /** The resource id a theme attribute points to, 0 when the theme has none. */
    static int getThemeAttrResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The app's theme with the given style laid over it. */
    static Context obtainTheme(Context context, int styleRes) {
        return new ContextThemeWrapper(context, styleRes);
    }

    /** The text colour of a themed context. */
    static int getForegroundColor(Context theme) {
        return resolveColor(theme, android.R.attr.textColorPrimary);
    }

    /** The secondary text colour of a themed context, or the fallback. */
    static int getSecondaryColor(Context theme, int fallback) {
        TypedArray a = theme.obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary});
        try {
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }

    static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, Color.BLACK);
        } finally {
            a.recycle();
        }
    }

    /** The primary colour under the given style. */
    static int getThemeColor(Context context, int styleRes) {
        return resolveColor(obtainTheme(context, styleRes), R.attr.colorPrimary);
    }

    /** Black or white, whichever reads better on the colour. */
    static int getContrastColor(int color) {
        return ColorUtils.calculateLuminance(color) > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /** The accent when it reads well on the background, else the background's contrast colour. */
    static int getTextColor(int background, int accent) {
        int opaque = ColorUtils.setAlphaComponent(accent, 255);
        return ColorUtils.calculateContrast(opaque, ColorUtils.setAlphaComponent(background, 255)) >= 3
                ? accent : getContrastColor(background);
    }

    /** The title text appearance of the toolbar under the given style. */
    static int getTitleTextAppearance(Context context, int styleRes) {
        TypedArray a = obtainTheme(context, styleRes).obtainStyledAttributes(
                new int[]{R.attr.titleTextAppearance});
        try {
            return a.getResourceId(0, 0);
        } finally {
            a.recycle();
        }
    }

    static int getTextColor(int textAppearance) {
        return getTextColorOrDefault(textAppearance, getForegroundColor(appContext));
    }

    static int getTextColorOrDefault(int textAppearance, int defaultColor) {
        if (textAppearance == 0 || appContext == null) return defaultColor;
        TypedArray a = appContext.obtainStyledAttributes(textAppearance, new int[]{android.R.attr.textColor});
        try {
            return a.getColor(0, defaultColor);
        } finally {
            a.recycle();
        }
    }
}
