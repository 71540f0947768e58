/*
 * Tests how the store link entry chooses its target, the launcher grid's column count on tablet
 * and phone screens, the manifest-declared Glide options and the player controls' colour.
 * open(String) feeds any sublink to the store entry by wrapping the application's resources so
 * every getString returns it. It then reports the data string of the activity that was started, or
 * null if none was. installs and uninstall add or remove fake activities for VIEW intents on given
 * schemes, and these decide what the entry can open.
 */
package com.zenbevex.family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StoreAndLookTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void eachStoreSublinkOpensItsStoreOrTheWeb() {
        // At first, a store app handling market, amzn and appmarket and a browser handling http
        // and https are both installed.
        installs("store", "market", "amzn", "appmarket");
        installs("browser", "http", "https");

        assertEquals("market://details?id=com.zenbevex.family", open(R.string.Googleplay_1602310685_4f009140bc_sublink));
        assertEquals("market://developer?id=Zenbevex", open(R.string.Googleplay_1602310685_54db5d6f30_sublink));

        uninstall("store");
        assertEquals("http://play.google.com/store/apps/details?id=com.example", open("details?id=com.example"));
        assertEquals("http://play.google.com/store/apps/developer?id=Example", open("developer?id=Example"));
        assertEquals("https://play.google.com/store/apps/dev?id=123", open("dev?id=123"));
        assertEquals("http://play.google.com/store/search?q=family", open("search?q=family"));

        // The store comes back without the market scheme, so only manufacturer-specific schemes
        // can open it.
        installs("store", "amzn", "appmarket");
        ShadowBuild.setManufacturer("Amazon");
        assertEquals("amzn://apps/com.example", open("details?id=com.example&hl=en"));
        assertNull(open("developer?id=Example"));
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());

        ShadowBuild.setManufacturer("HUAWEI");
        assertEquals("appmarket://details?id=com.example", open("details?id=com.example"));

        ShadowBuild.setManufacturer("Google");
        // On Google, with the store lacking market and no browser left, nothing can open. Toasts
        // are reset first so the toast checked below comes from this call.
        uninstall("browser");
        ShadowToast.reset();
        assertNull(open("details?id=com.example"));
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land-mdpi")
    public void aTabletGridHasColumnsNearThePhonesWidth() {
        RecyclerView grid = launcherGrid();
        // At 1280dp wide in landscape, the grid uses 3 columns.
        assertEquals(3, columns(grid));

        // taken off the window and put back, it keeps its columns
        ViewGroup parent = (ViewGroup) grid.getParent();
        // Removing and re-adding the grid detaches and reattaches it. Idling lets posted work run
        // before the column count is checked again.
        parent.removeView(grid);
        parent.addView(grid);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, columns(grid));
    }

    @Test
    @Config(qualifiers = "sw411dp-w411dp-h731dp-port-mdpi")
    public void aPhoneGridHasTheGivenColumns() {
        // At 411dp wide in portrait, the grid uses 2 columns.
        assertEquals(2, columns(launcherGrid()));
    }

    @Test
    public void glideIsConfiguredThroughTheManifestForFullColour() throws Exception {
        // The manifest declares exactly one Glide module.
        List<GlideModule> modules = new ManifestParser(app).parse();
        assertEquals(1, modules.size());
        GlideBuilder builder = new GlideBuilder(app);
        modules.get(0).applyOptions(app, builder);
        // GlideBuilder keeps decodeFormat in a private field, so it is read by reflection to see
        // what applyOptions set.
        Field decodeFormat = GlideBuilder.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(builder));
    }

    @Test
    public void thePlayersControlsTakeTheToolbarsColours() {
        // An AndroidHost is made before the screen, as in the other screen tests, but it is never
        // run here.
        new AndroidHost();
        Activity player = Robolectric.buildActivity(Audioplayer_1602310680_79f05ab55c.class).setup().get();
        // The controls' background must be a ColorDrawable in the primary colour.
        assertEquals(app.getColor(R.color.primary),
                ((ColorDrawable) player.findViewById(R.id.music_controls).getBackground()).getColor());
    }

    private RecyclerView launcherGrid() {
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        return (RecyclerView) launcher.findViewById(R.id.grid);
    }

    private static int columns(RecyclerView grid) {
        return ((GridLayoutManager) grid.getLayoutManager()).getSpanCount();
    }

    private void installs(String app, String... schemes) {
        // Builds the fake package com.example.<app> with activity .Main. For example,
        // installs("store", ...) registers com.example.store/com.example.store.Main, and uninstall
        // removes the same name.
        ComponentName component = new ComponentName("com.example." + app, "com.example." + app + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String scheme : schemes) {
            filter.addDataScheme(scheme);
        }
        // The parameter app shadows the field, so the field is reached through this.app.
        shadowOf(this.app.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(this.app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    private void uninstall(String app) {
        shadowOf(this.app.getPackageManager()).removeActivity(new ComponentName("com.example." + app, "com.example." + app + ".Main"));
    }

    private String open(int sublink) {
        return open(app.getString(sublink));
    }

    /** Runs a store entry on the given sublink; the address it opened, or null for none. */
    private String open(String sublink) {
        Resources real = app.getResources();
        // Every getString on these resources returns the sublink, whatever id the store entry asks
        // for.
        Resources resources = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
            @Override
            public String getString(int id) {
                return sublink;
            }
        };
        Context appContext = new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return resources;
            }
        };
        // The entry gets a context whose getApplicationContext returns the wrapper with those
        // resources, so it reads the sublink there.
        new Googleplay_1602310685_4f009140bc().runIntent(new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return appContext;
            }
        });
        // Activities started through any of the wrappers land on the application, so its next
        // started activity is the one that was opened, if any.
        Intent opened = shadowOf(app).getNextStartedActivity();
        return (opened != null) ? opened.getDataString() : null;
    }
}
