/*
 * Checks the launcher and the way back from the player: the grid shows three tiles, tapping the
 * first records a start of the player activity, and the player's up button records a start of
 * MainActivity. Robolectric only records started activities, so each step reads the recorded
 * intent.
 */
package com.zenbevex.family;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Test
    public void tappingTheAudioEntryOpensThePlayerWhoseUpLeadsBack() {
        // Never referenced, but building it sets up the bind answers and task executor that the
        // screens rely on at setup.
        new AndroidHost();
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView grid = (RecyclerView) launcher.findViewById(R.id.grid);
        assertEquals(3, grid.getAdapter().getItemCount());

        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Audioplayer_1602310680_79f05ab55c.class.getName(), opened.getComponent().getClassName());

        Activity player = Robolectric.buildActivity(Audioplayer_1602310680_79f05ab55c.class, opened).setup().get();
        // android.R.id.home is the id of the toolbar's up button.
        shadowOf(player).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
    }
}
