/*
 * Drives the app through its first two screens in Robolectric, with an AndroidHost standing in for
 * the system services the screens start. Each screen is built with setup(), after which host.run()
 * carries out the service starts that setup queued before the screen is shown. show() then walks
 * the window's view tree to print its visible text and draws the same tree into a bitmap that it
 * saves as a PNG. The player screen is built from the intent the launcher recorded, because
 * Robolectric records a started activity instead of launching it.
 */
package com.zenbevex.family;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Starts the app in its host, Robolectric: opens the launcher, prints the text on its screen and
 * saves a picture of it, then does the same for the audio player opened from its tile. Run with
 * {@code mvn -Pstart test}; the pictures go to target/start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-mdpi")
public class StartApp {
    @Test
    public void start() throws IOException {
        // The host is created before any activity so that its bind answers and its task executor
        // are in place by the time setup runs.
        AndroidHost host = new AndroidHost();
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Carries out the services the launcher's setup started and idles the main thread, so the
        // picture shows their results.
        host.run();
        show("launcher", launcher);

        RecyclerView grid = (RecyclerView) launcher.findViewById(R.id.grid);
        // The holder is found only because setup() has made the activity visible and laid out the
        // grid.
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Robolectric only records the start, so the player is built by hand from that same
        // intent, extras included.
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        Activity player = Robolectric.buildActivity(Audioplayer_1602310680_79f05ab55c.class, opened).setup().get();
        host.run();
        show("audio player", player);
    }

    private static void show(String name, Activity activity) throws IOException {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + name + " (" + activity.getClass().getSimpleName() + ")");
        printText(root);

        // The bitmap takes the decor view's laid-out size; a view that was never laid out would
        // have zero width, and createBitmap would throw.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // The system property start.output, when set, replaces target/start as the folder.
        File dir = new File(System.getProperty("start.output", "target/start"));
        dir.mkdirs();
        // Spaces become underscores, so "audio player" is saved as audio_player.png.
        File file = new File(dir, name.replace(' ', '_') + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   picture: " + file.getPath());
    }

    private static void printText(View view) {
        // A view that is invisible or gone is skipped together with every one of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Text is printed in preference to a description, so a view's description is printed only
        // when it has no text, for example an empty TextView or an image.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        } else if (view.getContentDescription() != null) {
            System.out.println("   [" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printText(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
