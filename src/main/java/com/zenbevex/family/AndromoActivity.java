package com.zenbevex.family;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * The base of the app's screens: lays out the screen's content with its toolbar, shows Up when the
 * screen's parent lists it, and hands the toolbar's colours to the screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen can go up to its parent.
     */
    public static class NavigationHelper {
        /** the navigation of the app's launcher: a grid of its screens */
        static final String MATERIAL = "material";

        /** A screen is reachable from a parent of the given navigation when that parent lists it. */
        public boolean isReachable(Activity activity, String parentNavigation) {
            // Up is given only under MATERIAL navigation, and only when the screen's own class is
            // among the names it returns. The default empty array never matches.
            return MATERIAL.equals(parentNavigation) && (activity instanceof AndromoActivity)
                    && Arrays.asList(((AndromoActivity) activity).getParentClassNamesArray())
                    .contains(activity.getClass().getName());
        }
    }

    private Toolbar toolbar;

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NetworkPrefs.init(this);
        setContentView();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null && isToolbarEnabled()) {
            // setSupportActionBar comes first, because only then does getSupportActionBar return
            // the toolbar's bar for the Up setting.
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            boolean up = isDetailActivity() || isParentReachable();
            actionBar.setDisplayHomeAsUpEnabled(up);
        } else if (toolbar != null) {
            // A screen that turns its toolbar off still hides the one its layout holds.
            toolbar.setVisibility(android.view.View.GONE);
        }
        // Posted to the decor view, the ad load waits until the views are attached and laid out. A
        // screen that is already finishing by then skips it.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // the screen's own views exist now, so they can take the toolbar's colours
        int primary = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
        // -1 is handed on as "not known" when no toolbar theme is set.
        int secondary = -1;
        int toolbarTheme = ToolbarThemes.getDefaultTheme(this);
        if (toolbarTheme != 0) {
            secondary = ThemeUtils.getForegroundColor(ThemeUtils.getToolbarStyle(this, toolbarTheme));
        }
        // setStatusBarColor exists only from API 21. A screen that colours its window itself keeps
        // its own colour.
        if (!getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(ThemeUtils.resolveColor(this, R.attr.colorPrimaryDark));
        }
        onToolbarSwatchReady(primary, secondary);
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
        // The action bar is null when the toolbar is off or missing and the theme gives none.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(titleRes);
        }
    }

    /**
     * Ends a screen's options menu; with tintIcons, its icons take the toolbar's text colour.
     */
    protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean tintIcons) {
        int toolbarTheme = ToolbarThemes.getDefaultTheme(this);
        if (tintIcons && toolbarTheme != 0) {
            Resources.Theme style = ThemeUtils.getToolbarStyle(this, toolbarTheme);
            for (int i = 0; i < menu.size(); i++) {
                Drawable icon = menu.getItem(i).getIcon();
                if (icon != null) {
                    // mutate() keeps the tint on this icon alone. Drawables loaded from one
                    // resource otherwise share state, and every use of the icon would be tinted.
                    icon.mutate().setColorFilter(ThemeUtils.getForegroundColor(style), PorterDuff.Mode.SRC_IN);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Intent up = getSupportParentActivityIntent();
            if (up != null) {
                // CLEAR_TOP with SINGLE_TOP returns to a parent already in the task instead of
                // stacking a new one, and finish() drops this screen. Without a parent intent,
                // Home falls through to the default handling.
                up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(up);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /** Called once the screen is laid out, when its ad area may be filled; screens with one do. */
    public void onDelayedAdLoad() {
    }

    /** Told the toolbar's background and text colours once they are known; -1 for one not known. */
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
    }

    /** True when the screen colours the window itself. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** A detail screen always shows Up. */
    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    /** The classes that the screen's parent lists. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }
}
