package com.pritafen.arabicmusic;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks for the audio cache. AudioCacheService calls init once; the checks answer
 * false until then.
 */
final class NetworkUtils {

    private static Context appContext;

    private NetworkUtils() {
    }

    static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    private static NetworkInfo getActiveNetworkInfo() {
        Context context = appContext;
        if (context != null) {
            ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                return cm.getActiveNetworkInfo();
            }
        }
        return null;
    }

    /**
     * True when a network is connected.
     */
    static boolean isAvailable() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * True when the connected network is Wi-Fi, Ethernet or otherwise unmetered.
     */
    static boolean isWifiConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return false;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI
                || info.getType() == ConnectivityManager.TYPE_ETHERNET) {
            return true;
        }
        ConnectivityManager cm =
                (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null && !cm.isActiveNetworkMetered();
    }

    /**
     * True when queued downloads may start by themselves: tracks are cached only on Wi-Fi.
     */
    static boolean isDownloadAllowed() {
        return isWifiConnected();
    }

    /**
     * True when cached files may be trusted: the same test as isWifiConnected, a connected Wi-Fi or
     * unmetered network. Off such a network, the screens' sync drops the cached flags.
     */
    static boolean isCacheUsable() {
        return isWifiConnected();
    }
}
