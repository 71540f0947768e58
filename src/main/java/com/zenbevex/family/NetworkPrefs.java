package com.zenbevex.family;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the network may be used for audio: from the device's connectivity and the user's
 * settings. The program's start gives it its context.
 */
final class NetworkPrefs {
    static final String PREFS_NAME = "com.zenbevex.family.NetworkPrefs";
    static final String PREF_CACHING_ALLOWED = "CACHING_ALLOWED";
    static final String PREF_AUTO_DOWNLOAD = "AUTO_DOWNLOAD";

    private static Context context;

    private NetworkPrefs() {
    }

    static void init(Context context) {
        // The application context is kept so the static field holds no activity.
        NetworkPrefs.context = context.getApplicationContext();
    }

    /** True while the device is connected to a network. */
    static boolean isAvailable() {
        // Before init() this reports no network rather than throwing.
        if (context == null) {
            return false;
        }
        NetworkInfo info = connectivity().getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Whether downloaded tracks are kept, as the user set it; on by default. */
    static boolean isCachingAllowed() {
        // False before init(), though the setting's default is true.
        return context != null && prefs().getBoolean(PREF_CACHING_ALLOWED, true);
    }

    /** Whether queued downloads start on their own: when the user allows it and the network isn't metered. */
    static boolean isAutoDownloadAllowed() {
        // isAvailable() comes first because it also covers a null context, which prefs() and
        // connectivity() need.
        return isAvailable() && prefs().getBoolean(PREF_AUTO_DOWNLOAD, true) && !connectivity().isActiveNetworkMetered();
    }

    private static SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
