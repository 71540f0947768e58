/*
 * Checks the player's context menu actions for setting a track as the ringtone, notification or
 * alarm sound, and for sharing it. Before each test, storage is mounted, storage writing is
 * granted and a GSM phone is set up. select builds a menu item whose group picks the action and
 * whose id picks the track's position in the shipped list, sends it to the screen and drains the
 * main looper. Sound settings are then checked through RingtoneManager and the media store, and
 * sharing through the started activity.
 */
package com.zenbevex.family;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class SoundAndShareTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private AndroidHost host;
    private Activity player;

    @Before
    public void startWithStorageAndAPhone() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf((TelephonyManager) app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        host = new AndroidHost();
        player = PlaylistTest.start(host).get();
    }

    @Test
    public void anAssetTrackBecomesEachKindOfDefaultSound() throws Exception {
        byte[] welcome;
        try (InputStream in = app.getAssets().open("welcome.wav")) {
            welcome = readAll(in);
        }
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        // Groups 1, 2 and 3 map to types[group - 1] and folders[group - 1]. Position 0 is the
        // Welcome track, which is the asset welcome.wav.
        for (int group = 1; group <= 3; group++) {
            select(group, 0);
            // The default sound is read back only after the host has run.
            host.run();
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, types[group - 1]);
            try (InputStream in = app.getContentResolver().openInputStream(sound);
                 Cursor row = app.getContentResolver().query(sound, new String[]{MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null)) {
                assertArrayEquals(welcome, readAll(in));
                row.moveToFirst();
                // RELATIVE_PATH is compared with its slashes removed, so a stored "Ringtones/"
                // matches Environment.DIRECTORY_RINGTONES.
                assertEquals(folders[group - 1], row.getString(0).replace("/", ""));
            }
        }
    }

    @Test
    public void aLiveStreamIsRefused() {
        // Group 2 asks for the notification sound and position 2 is Family Radio, a live stream.
        // The request is refused with a toast, with no service started and no default changed.
        select(2, 2);
        assertEquals("A live stream can't be set as the notification sound.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).peekNextStartedService());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void withoutSettingsAccessTheUserIsSentToGrantItAndTheRequestResumes() {
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        // MODE_ERRORED for WRITE_SETTINGS makes the screen ask first, so the alarm request (group
        // 3) waits behind the confirm dialog.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        select(3, 0);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent settings = shadowOf(player).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.zenbevex.family", settings.getDataString());
        // No service has started while access is still missing.
        assertNull(shadowOf(app).peekNextStartedService());

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Access is allowed before the result comes back, so receiving the settings result resumes
        // the alarm request, and running the host sets the default.
        shadowOf(player).receiveResult(settings, Activity.RESULT_OK, null);
        host.run();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void sharingSendsWhatPlays() {
        // Group 4 is share and position 1 is the Bedtime Story track. The shared text is the title
        // followed by the track's URL.
        select(4, 1);
        Intent share = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Bedtime Story https://example.com/family/story.mp3", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        // read returns -1 only at the end of the stream, so each partial read is appended until
        // then.
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    private void select(int group, int position) {
        // The item id carries the track position and the group id carries the action.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        player.onContextItemSelected(item);
        // Idling the main looper lets the screen's posted work, such as toasts and dialogs, run
        // before the caller checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
