/*
 * Tests playback through the screen and through AudioService directly, with every track reporting
 * 5000 ms of audio and a 100 ms preparation delay. Time moves only when elapse() advances the
 * paused main looper, so timer-driven behaviour such as the end of a track, a repeat or the
 * blinking of a paused time happens at exact offsets. The helpers give commands straight to the
 * service and then allow 200 ms, which is past the preparation delay. Errors are caught by a local
 * receiver registered before the failing request.
 */
package com.zenbevex.family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * TimeFormat shows this as "0:05": 5000 / 1000 gives 5 seconds, 0 minutes and 0 hours, so the
     * m:ss form is used.
     */
    private static final int LENGTH_MS = 5000;

    private AndroidHost host;

    @Before
    public void everyTrackPlaysFiveSeconds() {
        // The second value is the preparation delay, so a track starts about 100 ms after it is
        // asked for.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(LENGTH_MS, 100));
        host = new AndroidHost();
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollowThePlayer() {
        Activity player = PlaylistTest.start(host).get();
        RecyclerView list = (RecyclerView) player.findViewById(R.id.recycler);
        // Row 1 of the list that PlaylistTest.start puts on the screen.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        host.run();
        elapse(1000);

        assertEquals("Bedtime Story", text(player, R.id.track_title));
        assertEquals(View.GONE, player.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, player.findViewById(R.id.pause).getVisibility());
        assertEquals("0:05", text(player, R.id.time_total));
        assertEquals(LENGTH_MS, ((SeekBar) player.findViewById(R.id.seekbar)).getMax());
        assertEquals(player.getString(R.string.row_playing),
                ((TextView) list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.state)).getText());

        player.findViewById(R.id.pause).performClick();
        host.run();
        assertEquals(View.VISIBLE, player.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, player.findViewById(R.id.pause).getVisibility());
        View time = player.findViewById(R.id.time_current);
        elapse(500);
        // While paused the current time blinks: it is hidden after 500 ms and shown again after
        // another 500 ms.
        assertEquals(View.INVISIBLE, time.getVisibility());
        elapse(500);
        assertEquals(View.VISIBLE, time.getVisibility());

        player.findViewById(R.id.stop).performClick();
        host.run();
        assertEquals("0:00", text(player, R.id.time_current));
        assertEquals(0, ((SeekBar) player.findViewById(R.id.seekbar)).getProgress());
        assertEquals(View.VISIBLE, player.findViewById(R.id.play).getVisibility());
        elapse(1000);
        // After a stop the time no longer blinks, so it stays visible a full second later.
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void tracksMoveOnByTheRepeatMode() {
        AudioService service = host.service(AudioService.class);
        // Three tracks give a list with the id "saved".
        Playlist playlist = remoteList(3);
        service.setPlaylist(playlist);

        play(service, 0);
        next(service);
        assertEquals(1, playlist.getCurrentIndex());
        send(service, AudioService.ACTION_PREVIOUS);
        assertEquals(0, playlist.getCurrentIndex());
        send(service, AudioService.ACTION_PREVIOUS);
        // Going back from the first track stays on it while repeat is off.
        assertEquals(0, playlist.getCurrentIndex());

        // OFF: the list plays to its end and stops
        play(service, 2);
        // Track 2 is the last, so once its 5000 ms are over, with 500 ms to spare, the service
        // stops.
        elapse(LENGTH_MS + 500);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());

        // ONE_TRACK: the track plays again
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(service, 2);
        elapse(LENGTH_MS + 500);
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // ALL_TRACKS: after the last track comes the first
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // The repeated track already had more than 500 ms played, so another 5000 ms takes it past
        // its end and playback moves on to track 0.
        elapse(LENGTH_MS);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        send(service, AudioService.ACTION_PREVIOUS);
        // With ALL_TRACKS set, going back from the first track wraps to the last.
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void aPausedOrStoppedTrackResumesWhereItWasUntilItIsRestarted() {
        Activity player = PlaylistTest.start(host).get();
        AudioService service = host.service(AudioService.class);
        AudioCacheService cache = host.service(AudioCacheService.class);
        // The position is kept per URI, so the test reads the one for the row it taps.
        String story = "https://example.com/family/story.mp3";

        ((RecyclerView) player.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(1).itemView.performClick();
        host.run();
        elapse(2000);
        player.findViewById(R.id.pause).performClick();
        host.run();
        int kept = cache.getPosition(story);
        // About 2000 ms minus the 100 ms preparation delay, roughly 1900 ms, with slack on both
        // sides.
        assertTrue(kept >= 1500 && kept <= 2100);
        player.findViewById(R.id.stop).performClick();
        host.run();

        player.findViewById(R.id.play).performClick();
        host.run();
        elapse(200);
        // Play after stop resumes from the kept position instead of from 0.
        assertTrue(service.getPosition() >= kept);

        RoboMenuItem restart = new RoboMenuItem(1);
        restart.setGroupId(18);
        player.onContextItemSelected(restart);
        // Only 10 ms pass, so a position under 100 ms can come only from a restart at the
        // beginning.
        elapse(10);
        assertTrue(service.getPosition() < 100);
        assertEquals(0, cache.getPosition(story));
    }

    @Test
    public void aPlayRequestForAPlaylistTheServiceLacksLoadsItFirst() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Playlist saved = remoteList(3);
        // The saved list has three tracks, so its id is "saved", the id the play request names.
        new Playlist.PlaylistLoader(saved).save(app, "tracks.json");
        AudioService service = host.service(AudioService.class);
        // A one-track list has the id "other", so the request's playlist id does not match and the
        // service must load the list first.
        service.setPlaylist(remoteList(1));

        Intent play = new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class);
        play.putExtra(AudioService.EXTRA_TRACK_INDEX, 2);
        play.putExtra(AudioService.EXTRA_PLAYLIST_ID, "saved");
        play.putExtra(AudioService.EXTRA_PLAYLIST_MANAGER_PREFIX, Audioplayer_1602310680_79f05ab55c_PlaylistManager.getActionPrefix());
        play.putExtra(AudioService.EXTRA_TITLE, "track2");
        // The load is handed over as a PendingIntent for a service, built from the player's
        // playlist manager around the saved file's name.
        play.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(app, 1,
                Audioplayer_1602310680_79f05ab55c_PlaylistManager.createLoadIntent(app, "tracks.json"), PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(play, 0, 1);
        host.run();
        elapse(200);
        assertTrue(service.getPlaylist().isSamePlaylist(saved));
        // Index 2 of the loaded list is track2.
        assertEquals("https://example.com/track2.mp3", service.getCurrentItem().uri);
        assertTrue(service.isPlaying());

        // without the playlist's file the request ends in an error
        List<String> errors = errorMessages(app, AudioService.BROADCAST_ERROR);
        // Without the file and with the service back on the "other" list, the same request cannot
        // load its playlist.
        app.deleteFile("tracks.json");
        service.setPlaylist(remoteList(1));
        service.onStartCommand(play, 0, 2);
        host.run();
        assertEquals(Arrays.asList(app.getString(R.string.error_no_playlist)), errors);
        // The failed request does not change the current item.
        assertEquals("https://example.com/track2.mp3", service.getCurrentItem().uri);
    }

    @Test
    public void repeatAndShuffleShowTheirModeAndAreKeptAcrossStarts() {
        Activity player = PlaylistTest.start(host).get();
        player.findViewById(R.id.indicator_repeat).performClick();
        // One click sets repeat to one track, as its toast and icon show.
        assertEquals(player.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageView) player.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        player.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(player.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());

        // A new screen over the same service; the modes it reports were kept from the first
        // screen's clicks.
        PlaylistTest.start(host);
        AudioService service = host.service(AudioService.class);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
    }

    private Playlist remoteList(int size) {
        String[] uris = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            uris[i] = "https://example.com/track" + i + ".mp3";
            types[i] = "file";
        }
        // Each URI also serves as the title and artist values; lists of more than one track get
        // the id "saved", a single track "other".
        return new Playlist.PlaylistExpander(size > 1 ? "saved" : "other", "Tracks").expand(uris, uris, uris, types).toPlaylist();
    }

    private void play(AudioService service, int index) {
        // The intent names no component because it goes straight to onStartCommand.
        Intent intent = new Intent(AudioService.ACTION_PLAY);
        intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
        service.onStartCommand(intent, 0, 1);
        elapse(200);
    }

    private void next(AudioService service) {
        send(service, AudioService.ACTION_NEXT);
    }

    private void send(AudioService service, String action) {
        service.onStartCommand(new Intent(action), 0, 1);
        // 200 ms is past the 100 ms preparation delay, so the track is playing when the helper
        // returns.
        elapse(200);
    }

    /** Collects the error messages that the broadcasts of the given action carry. */
    static List<String> errorMessages(Context app, String action) {
        // The list fills up as broadcasts arrive, so callers register first and read it after the
        // request.
        List<String> errors = new ArrayList<>();
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra("com.zenbevex.family.extra.ERROR_MESSAGE"));
            }
        }, filter);
        return errors;
    }

    private static void elapse(long ms) {
        // Advances the paused main looper's clock by ms, running every task that falls due within
        // that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
