/*
 * Drives the player screen and the Playlist classes under Robolectric. It covers the screen's
 * first start, the saving and reloading of its list and when that list goes stale, the refresh
 * menu entry, the expansion of remote m3u and pls lists, repeat and shuffle navigation, and a save
 * and read round trip. Each screen test pairs an AndroidHost with start(), which runs the host
 * after setup. After destroying a screen, the test runs the host again before the saved file is
 * read or edited. The static helpers start, startOn and titles are also used by the other screen
 * tests in this package.
 */
package com.zenbevex.family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * File name in the app's files directory where the player screen keeps its list. Tests read
     * and edit it through getFileStreamPath, and startOn writes it before a start.
     */
    private static final String SAVED = "Audioplayer_1602310680_79f05ab55c_playlist.json";
    /**
     * Titles the screen shows on a first start, in order. The share and sound tests pick tracks by
     * these positions: position 1 is Bedtime Story and position 2 is Family Radio, a live stream.
     */
    private static final List<String> SHIPPED = Arrays.asList(
            "Welcome", "Bedtime Story", "Family Radio", "Chime", "Family Classics Live");

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theScreenExpandsAndSavesTheShippedListThenLoadsItFromItsFileUntilItIsStale() throws Exception {
        AndroidHost host = new AndroidHost();
        // With no saved file, the screen expands its shipped list, so the titles match SHIPPED
        // exactly.
        ActivityController<Audioplayer_1602310680_79f05ab55c> first = start(host);
        assertEquals(SHIPPED, titles(first.get()));
        RecyclerView list = (RecyclerView) first.get().findViewById(R.id.recycler);
        // setup() has laid out the recycler, so the holder for row 0 exists and its title view
        // shows the first shipped title.
        assertEquals("Welcome", ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.title)).getText());
        // Destroying the screen and then running the host leaves the list in the SAVED file, which
        // the next steps read.
        first.pause().stop().destroy();
        host.run();

        File saved = app.getFileStreamPath(SAVED);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        // Only the first saved item is renamed, which shows whether the next start reads the file:
        // re-expanding the shipped list would bring back "Welcome".
        json.getJSONArray("items").getJSONObject(0).put("title", "Welcome back");
        Files.write(saved.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        ActivityController<Audioplayer_1602310680_79f05ab55c> second = start(host);
        assertEquals("Welcome back", titles(second.get()).get(0));
        second.pause().stop().destroy();
        host.run();

        json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        // Backdating the saved timestamp by 2 × 86400000 ms (two days) makes the file stale, so
        // the third start expands the shipped list again instead of showing "Welcome back".
        json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        Files.write(saved.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        ActivityController<Audioplayer_1602310680_79f05ab55c> third = start(host);
        assertEquals(SHIPPED, titles(third.get()));
    }

    @Test
    public void refreshExpandsTheListAgainWhileItsProgressShows() {
        AndroidHost host = new AndroidHost();
        Activity player = start(host).get();
        // The refresh entry is looked up on the toolbar's menu. Whether its action view is
        // expanded is how the test sees the progress.
        MenuItem refresh = ((Toolbar) player.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        assertFalse(refresh.isActionViewExpanded());

        shadowOf(player).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        // Everything up to the last dot of the started service's action is stripped, so an action
        // such as some.package.EXPAND compares as "EXPAND".
        assertEquals("EXPAND", shadowOf(app).peekNextStartedService().getAction().replaceAll(".*\\.", ""));
        // Running the host finishes the expansion: the progress collapses and the list holds the
        // shipped titles.
        host.run();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(SHIPPED, titles(player));
    }

    @Test
    public void aRemotePlaylistExpandsIntoItsTracksAndAnUnreadableOneIsLeftOut() throws Exception {
        // Only the m3u and pls paths are served. /gone.m3u is not served, so that entry can't be
        // read.
        try (LocalServer server = new LocalServer()
                .serve("/radio/list.m3u", "audio/x-mpegurl",
                        "#EXTM3U\n#EXTINF:120,Song One\nsongs/one.mp3\n#EXTINF:-1,Night Radio\nhttp://radio.invalid/live\n")
                .serve("/more.pls", "audio/x-scpls",
                        "[playlist]\nFile1=http://radio.invalid/two.mp3\nTitle1=Song Two\nLength1=95\nNumberOfEntries=1\n")) {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "Remote");
            // Four entries go in and four tracks come out: intro.mp3 as given, two tracks from the
            // m3u, none from the unreadable /gone.m3u and one from the pls.
            Playlist playlist = expander.expand(
                    new String[]{"intro.mp3", server.url("/radio/list.m3u"), server.url("/gone.m3u"), server.url("/more.pls")},
                    new String[]{"Intro", "List", "Gone", "More"},
                    new String[]{"first", "listed", "gone", "more"},
                    new String[]{"file", "playlist", "playlist", "playlist"}).toPlaylist();

            assertFalse(expander.isCancelled());
            assertEquals(4, playlist.size());
            assertEquals("intro.mp3", playlist.getItem(0).uri);
            // The relative songs/one.mp3 is resolved against the list's own URL, giving
            // /radio/songs/one.mp3 on the server. The expanded track keeps the listing entry's
            // description, "listed".
            assertEquals(server.url("/radio/songs/one.mp3"), playlist.getItem(1).uri);
            assertEquals("Song One", playlist.getItem(1).title);
            assertEquals(AudioItem.Type.FILE, playlist.getItem(1).type);
            assertEquals("listed", playlist.getItem(1).description);
            assertEquals("Night Radio", playlist.getItem(2).title);
            // The m3u entry with length -1 comes out as a live stream, while the pls entry with
            // Length1=95 comes out as a file.
            assertTrue(playlist.getItem(2).type.isLiveStream());
            assertEquals("Song Two", playlist.getItem(3).title);
            assertEquals(AudioItem.Type.FILE, playlist.getItem(3).type);
        }
    }

    @Test
    public void aCancelledExpansionStopsBeforeTheNextEntry() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "Cancelled");
        // Because cancel comes before expand, not even the first entry is added, and the cancelled
        // flag stays set.
        expander.cancel();
        Playlist playlist = expander.expand(new String[]{"a.mp3"}, new String[]{"A"}, new String[]{""}, new String[]{"file"}).toPlaylist();
        assertTrue(expander.isCancelled());
        assertEquals(0, playlist.size());
    }

    @Test
    public void navigationFollowsTheRepeatAndShuffleModes() {
        // Three asset tracks a, b and c, with the current index starting at 0.
        Playlist playlist = list("a", "b", "c");
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.matchesIndex(0));
        assertEquals(2, playlist.indexOf("c"));
        // indexOf matches an item by its URI, so b with another title is still found at 1.
        assertEquals(1, playlist.indexOf(new AudioItem("b", "other title", "", AudioItem.Type.FILE)));
        assertEquals(-1, playlist.indexOf("d"));
        // Both lists are built with the same expander id and name, so they count as the same
        // playlist even though their tracks differ. null does not count as the same playlist.
        assertTrue(playlist.isSamePlaylist(list("x")));
        assertFalse(playlist.isSamePlaylist(null));

        // OFF: stops at either end
        assertFalse(playlist.previous());
        // Starting from 0, a manual advance moves to 1 and an ended track moves to 2. At the last
        // track, an ended track returns false and the index stays at 2.
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, playlist.getCurrentIndex());
        assertFalse(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, playlist.getCurrentIndex());

        // ONE_TRACK: a track that ends plays again; the user still moves on
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // Ended at 2, the advance returns true but the index stays at 2, while previous still
        // moves to 1.
        assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(1, playlist.getCurrentIndex());

        // ALL_TRACKS: wraps around both ways
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // From 1 this moves to 2, so the next ended track wraps from 2 to 0, and previous wraps
        // from 0 back to 2.
        playlist.advance(Playlist.AdvanceReason.TRACK_ENDED);
        assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());

        // SHUFFLE: the current track stays current, and every track plays once before the list repeats
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // shuffle() keeps index 2 current. Three ended tracks then visit 0, 1 and 2 once each and
        // come back to 2.
        playlist.shuffle();
        assertEquals(2, playlist.getCurrentIndex());
        HashSet<Integer> played = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            played.add(playlist.getCurrentIndex());
            playlist.advance(Playlist.AdvanceReason.TRACK_ENDED);
        }
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), played);
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void theLoaderReadsBackWhatItSaved() throws Exception {
        Playlist playlist = list("a", "b", "c");
        playlist.folder = "music";
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The index, both modes, the folder and one item's artist are set to non-default values so
        // each can be checked after the round trip.
        playlist.setCurrentIndex(2);
        playlist.getItem(1).artist = "Artist";
        new Playlist.PlaylistLoader(playlist).save(app, "saved.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // open is called before read and already exposes the saved timestamp, which here falls
        // within 60000 ms of now.
        loader.open(app, "saved.json");
        assertTrue(System.currentTimeMillis() - loader.timestamp < 60000);
        Playlist read = loader.read(app);
        assertTrue(read.isSamePlaylist(playlist));
        assertTrue(read.hasSameTracks(playlist));
        assertEquals("music", read.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, read.shuffleMode);
        assertEquals(2, read.getCurrentIndex());
        assertEquals("Artist", read.getItem(1).artist);
        // getTrackPath joins the folder and the item's URI, so "music" and "c" give "music/c".
        assertEquals("music/c", read.getTrackPath(2));
    }

    private static Playlist list(String... uris) {
        // Each URI doubles as its title and description, and every entry is an asset.
        String[] types = new String[uris.length];
        Arrays.fill(types, "asset");
        return new Playlist.PlaylistExpander("list", "List").expand(uris, uris, uris, types).toPlaylist();
    }

    static ActivityController<Audioplayer_1602310680_79f05ab55c> start(AndroidHost host) {
        ActivityController<Audioplayer_1602310680_79f05ab55c> controller =
                Robolectric.buildActivity(Audioplayer_1602310680_79f05ab55c.class).setup();
        host.run();
        return controller;
    }

    /** Starts the screen on a saved list of the given tracks, described as "about" each title. */
    static Activity startOn(AndroidHost host, String[] files, String[] titles, String[] types) throws Exception {
        // Each description is "about " plus the title, e.g. "about Radio", which is what the track
        // info tests expect.
        String[] descriptions = new String[titles.length];
        for (int i = 0; i < titles.length; i++) {
            descriptions[i] = "about " + titles[i];
        }
        // The list is built with the player class's full name as its id and saved to SAVED before
        // the screen starts, so the start shows these titles instead of the shipped ones.
        Playlist saved = new Playlist.PlaylistExpander(Audioplayer_1602310680_79f05ab55c.class.getName(), "Saved")
                .expand(files, titles, descriptions, types).toPlaylist();
        new Playlist.PlaylistLoader(saved).save(RuntimeEnvironment.getApplication(), SAVED);
        Activity player = start(host).get();
        assertEquals(Arrays.asList(titles), titles(player));
        return player;
    }

    static List<String> titles(Activity player) {
        RecyclerView list = (RecyclerView) player.findViewById(R.id.recycler);
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Titles are read from the adapter's items rather than from the rows, so rows that are
            // not laid out are counted too.
            titles.add(((AudioItem) adapter.getItem(i)).title);
        }
        return titles;
    }
}
