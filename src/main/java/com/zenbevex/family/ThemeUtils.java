package com.zenbevex.family;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.TypedValue;

/**
 * Reads colours and sizes from the current theme and the device.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource an attribute of the context's theme points at, or 0. */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // References are not followed here, so the attribute must point straight at a resource.
        if (context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE) {
            return value.data;
        }
        return 0;
    }

    /** The colour an attribute of the context's theme resolves to, or 0. */
    static int resolveColor(Context context, int attr) {
        return resolveColor(context.getTheme(), attr, 0);
    }

    /** The context's theme with a toolbar theme overlay applied to it. */
    static Resources.Theme getToolbarStyle(Context context, int toolbarTheme) {
        Resources.Theme theme = context.getResources().newTheme();
        // The context's own theme is left unchanged. The overlay is applied with force, so its
        // values replace those of the base theme.
        theme.setTo(context.getTheme());
        theme.applyStyle(toolbarTheme, true);
        return theme;
    }

    /** The text colour of a toolbar style: what its title is drawn in. */
    static int getForegroundColor(Resources.Theme toolbarStyle) {
        // White is used when the style has no primary text colour.
        return resolveColor(toolbarStyle, android.R.attr.textColorPrimary, 0xFFFFFFFF);
    }

    /** The secondary text colour of a toolbar style, or the given colour when it has none. */
    static int getSecondaryColor(Resources.Theme toolbarStyle, int defaultColor) {
        return resolveColor(toolbarStyle, android.R.attr.textColorSecondary, defaultColor);
    }

    private static int resolveColor(Resources.Theme theme, int attr, int defaultColor) {
        TypedValue value = new TypedValue();
        if (!theme.resolveAttribute(attr, value, true)) {
            return defaultColor;
        }
        // An inline colour is returned as it is.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        if (value.resourceId != 0) {
            // A colour resource or selector is read as a state list, and its default colour is
            // used.
            return theme.getResources().getColorStateList(value.resourceId, theme).getDefaultColor();
        }
        return defaultColor;
    }

    /** A tablet is a device whose smallest screen width is 600dp or more. */
    static boolean isTablet(Context context) {
        // Exactly 600dp counts as a tablet.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** The smallest screen width in pixels. */
    static int getSmallestWidth(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        // For example, 360dp at a density of 3.0 gives 1080 pixels.
        return Math.round(configuration.smallestScreenWidthDp * context.getResources().getDisplayMetrics().density);
    }
}
