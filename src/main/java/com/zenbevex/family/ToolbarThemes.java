package com.zenbevex.family;

import android.content.Context;

/**
 * The toolbar themes of the app's screens: style resources that overlay a screen's theme.
 */
final class ToolbarThemes {
    private ToolbarThemes() {
    }

    /** The toolbar theme that the context's theme names in R.attr.toolbar_theme, or 0. */
    static int getDefaultTheme(Context context) {
        return ThemeUtils.resolveResourceId(context, R.attr.toolbar_theme);
    }

    /** A toolbar theme's name, which is its style's name, or the app's name for none. */
    static String getName(Context context, int toolbarTheme) {
        // Resource ids are positive, so 0 from getDefaultTheme, meaning the theme names none,
        // falls back to the app's name.
        if (toolbarTheme <= 0) {
            return context.getString(R.string.app_name);
        }
        return context.getResources().getResourceEntryName(toolbarTheme);
    }
}
