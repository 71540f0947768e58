/*
 * Checks the track info dialog the player shows for its first track: for a stream with and without
 * a status page, for a tagged file, and for an asset that can't be opened. Each test saves a
 * one-track list through PlaylistTest.startOn, picks the track's info entry (context group 6,
 * position 0) and reads the dialog's text views. Stream status pages come from a LocalServer, and
 * file tags come from ShadowMediaMetadataRetriever.
 */
package com.zenbevex.family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * JUnit makes a new test instance for each test, so each test gets its own host.
     */
    private final AndroidHost host = new AndroidHost();

    @Test
    public void aStreamShowsItsStatusPage() throws Exception {
        try (LocalServer server = new LocalServer()
                .serve("/7.html", "text/html", "<html><body>12,1,40,100,9,128,Morning Show, live</body></html>")) {
            Audioplayer_1602310680_79f05ab55c player = startOn(server.url("/stream"), "Radio", "stream");
            Dialog dialog = askForInfo(player);

            // Everything after the sixth comma, that comma excluded, becomes the second title
            // line, so "Morning Show, live" keeps its own comma.
            assertEquals("Radio\n\nMorning Show, live", text(dialog, R.id.title_text));
            // Of the numbers, 12 is shown as listeners, 9 as unique, 40 as peak, 100 as maximum
            // and 128 as the bitrate.
            assertEquals("Online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMaximum listeners: 100\nBitrate: 128 kbps",
                    text(dialog, R.id.shoutcast_text));
            assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
            assertEquals("about Radio", text(dialog, R.id.description_text));
        }
    }

    @Test
    public void aStreamWithoutAStatusPageShowsTheTrackAloneAndIsNotAskedAgain() throws Exception {
        try (LocalServer server = new LocalServer().serve("/7.html", "text/html", "<html><body>Welcome!</body></html>")) {
            String uri = server.url("/stream");
            Audioplayer_1602310680_79f05ab55c player = startOn(uri, "Radio", "stream");
            Dialog dialog = askForInfo(player);

            assertEquals("Radio", text(dialog, R.id.title_text));
            assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
            // A page without the numbers records the stream's URI in lastBadHtml.
            assertEquals(uri, player.lastBadHtml);

            dialog.dismiss();
            // Serving a good page now changes nothing: the stream whose URI is in lastBadHtml
            // still gets no status section.
            server.serve("/7.html", "text/html", "<html><body>12,1,40,100,9,128,Morning Show</body></html>");
            dialog = askForInfo(player);
            assertEquals("Radio", text(dialog, R.id.title_text));
            assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        }
    }

    @Test
    public void aFileShowsItsTags() throws Exception {
        String uri = "https://example.com/tagged.mp3";
        // The shadow's metadata is keyed on a data source for the same URI with no headers, so the
        // player's lookup of this URI finds it.
        DataSource source = DataSource.toDataSource(uri, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        Audioplayer_1602310680_79f05ab55c player = startOn(uri, "Tagged", "file");
        Dialog dialog = askForInfo(player);

        assertEquals("Tagged", text(dialog, R.id.title_text));
        assertEquals("The Band", text(dialog, R.id.artist_text));
        assertEquals("First Album", text(dialog, R.id.album_text));
        assertEquals("1999", text(dialog, R.id.year_text));
        assertEquals("about Tagged", text(dialog, R.id.description_text));
    }

    @Test
    public void anAssetThatCantBeOpenedShowsTitleAndDescriptionOnly() throws Exception {
        // missing.wav is not among the assets, so opening it fails.
        Audioplayer_1602310680_79f05ab55c player = startOn("missing.wav", "Missing", "asset");
        Dialog dialog = askForInfo(player);

        assertEquals("Missing", text(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        assertEquals("about Missing", text(dialog, R.id.description_text));
        // Once the dialog shows, no track info request is left pending.
        assertNull(player.pendingTrackInfoItem);

        // the wait dialog, restored with nothing pending, goes again
        dialog.dismiss();
        player.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(player.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    private Audioplayer_1602310680_79f05ab55c startOn(String uri, String title, String type) throws Exception {
        return (Audioplayer_1602310680_79f05ab55c) PlaylistTest.startOn(host, new String[]{uri}, new String[]{title}, new String[]{type});
    }

    /** Picks the first track's "Track info" entry, and returns the info dialog once it shows. */
    private static Dialog askForInfo(Audioplayer_1602310680_79f05ab55c player) {
        RoboMenuItem info = new RoboMenuItem(0);
        info.setGroupId(6);
        player.onContextItemSelected(info);
        // Idling lets the info lookup finish and the dialog show before the latest dialog is
        // taken.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
