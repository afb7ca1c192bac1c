package com.pritafen.arabicmusic;

import android.content.Context;

/** The app's name, the fallback of the now-playing and share texts. */
final class AppUtils {

    private AppUtils() {
    }

    static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes != 0 ? context.getApplicationInfo().labelRes : R.string.app_name;
    }

    static String getAppName(Context context, int appNameResId) {
        return context.getString(appNameResId);
    }
}
