package com.zenbevex.family;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

/**
 * Opens the app store that the device comes with, on a store sublink such as
 * "details?id=com.example.app".
 */
final class MarketLinkHelper {
    private static final String DETAILS_PREFIX = "details?id=";

    private MarketLinkHelper() {
    }

    /** A device made by Amazon has the Amazon Appstore. */
    static boolean isAmazonBuild() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** A device made by Huawei has AppGallery. */
    static boolean isHuaweiBuild() {
        return "HUAWEI".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** The package that a details sublink names, or "" for any other sublink. */
    static String toAmazonId(String sublink) {
        // Only details sublinks give an id: "details?id=com.example.app&hl=en" gives
        // "com.example.app".
        if (sublink == null || !sublink.startsWith(DETAILS_PREFIX)) {
            return "";
        }
        String id = sublink.substring(DETAILS_PREFIX.length());
        int end = id.indexOf('&');
        return (end >= 0) ? id.substring(0, end) : id;
    }

    /** AppGallery's link to the package that a details sublink names, or "" for any other sublink. */
    static String toHuaweiLink(Context context, String sublink) {
        String id = toAmazonId(sublink);
        return (id.length() > 0) ? "appmarket://details?id=" + id : "";
    }

    /** Opens the store's own link, or the web address when no app handles it. */
    static void openMarketLink(Context context, String appUri, String webUrl) {
        // The web address is tried only when the store link fails, and the toast shows only when
        // both fail.
        if (!open(context, appUri) && !open(context, webUrl)) {
            Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        }
    }

    private static boolean open(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // Needed when the context is not an activity, such as the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Returns false without throwing when nothing handles the URI; the catch keeps a failed
        // start a false return too.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            return false;
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
