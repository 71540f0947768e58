/*
 * Tests the audio cache end to end: downloads served by a LocalServer on loopback, their
 * cancellation and failure, saving and reloading the cache file, and eviction from an
 * AudioCacheMap. Before each test a fresh AndroidHost is made and a local receiver records every
 * cache broadcast as its action suffix, followed by its status when there is one. Assertions then
 * read that list, the service's state, the files in the cache folder and the download
 * notification. Services run only when a test calls host.run(), apart from the cancellation test,
 * which drives the downloader itself so that it can act while the body is still arriving.
 */
package com.zenbevex.family;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Common prefix of the cache's broadcast actions; it is cut off so that entries read, for
     * example, "STATUS_CHANGE QUEUED" or "DOWNLOADED".
     */
    private static final String CACHE = "com.zenbevex.family.AudioCache.broadcast.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * Filled with a non-zero byte before each test, so that a cached file of zeros cannot pass the
     * byte-for-byte comparison.
     */
    private final byte[] song = new byte[300000];
    private AndroidHost host;

    @Before
    public void listen() {
        Arrays.fill(song, (byte) 7);
        // Every media source reports a length of 5000 ms and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        host = new AndroidHost();
        NetworkPrefs.init(app);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"STATUS_CHANGE", "DOWNLOADED", "DELETED", "ERROR", "LOADED", "SAVED"}) {
            filter.addAction(CACHE + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra("com.zenbevex.family.extra.STATUS");
                // An intent with action prefix + "STATUS_CHANGE" and status extra DOWNLOADING is
                // recorded as "STATUS_CHANGE DOWNLOADING"; one without a status keeps only the
                // suffix.
                broadcasts.add(intent.getAction().substring(CACHE.length()) + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    @Test
    public void aTrackDownloadedFromTheScreenIsCachedAndPlaysFromTheDevice() throws Exception {
        // Three chunks of 300000 / 3 = 100000 bytes each, with no pause between them.
        try (LocalServer server = new LocalServer().serve("/song.mp3", "audio/mpeg", song, 3, 0)) {
            String uri = server.url("/song.mp3");
            Activity player = PlaylistTest.startOn(host, new String[]{uri}, new String[]{"Song"}, new String[]{"file"});

            RoboMenuItem downloadAndPlay = new RoboMenuItem(0);
            downloadAndPlay.setGroupId(11);
            // The selected item goes straight to the screen; host.run() then carries out the
            // service starts it causes, including the download.
            player.onContextItemSelected(downloadAndPlay);
            host.run();

            AudioCacheService cache = host.service(AudioCacheService.class);
            assertTrue(cache.isDownloaded(uri));
            File file = new File(cache.getFilePath(uri));
            assertArrayEquals(song, Files.readAllBytes(file.toPath()));
            // The slice runs from the first QUEUED to the first DOWNLOADED, so broadcasts sent
            // before the request do not count, while their order within the slice must match
            // exactly.
            assertEquals(Arrays.asList("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "STATUS_CHANGE DOWNLOADED", "DOWNLOADED"),
                    broadcasts.subList(broadcasts.indexOf("STATUS_CHANGE QUEUED"), broadcasts.indexOf("DOWNLOADED") + 1));

            AudioService service = host.service(AudioService.class);
            assertTrue(service.isPlaying());
            assertFalse(service.isStreaming());

            // a later start finds the file and keeps it cached
            service.stop();
            // A new screen over the same host and cache service must still find the file that is
            // already on the device.
            player = PlaylistTest.start(host).get();
            assertTrue(cache.isDownloaded(uri));
            assertEquals(player.getString(R.string.row_downloaded), label(player));

            RoboMenuItem delete = new RoboMenuItem(0);
            delete.setGroupId(13);
            player.onContextItemSelected(delete);
            host.run();
            assertFalse(file.exists());
            assertFalse(cache.isDownloaded(uri));
            assertTrue(broadcasts.contains("DELETED"));
            // With the file deleted, the row's state label is blank again.
            assertEquals("", label(player));

            // downloaded for later while the screen stays open
            RoboMenuItem downloadLater = new RoboMenuItem(0);
            downloadLater.setGroupId(12);
            player.onContextItemSelected(downloadLater);
            host.run();
            assertEquals(player.getString(R.string.row_downloaded), label(player));

            // asked for again, the cached file ends the download notification at once
            player.onContextItemSelected(downloadLater);
            host.run();
            // No notification remains once the second request finds the file already cached.
            assertNull(notification());
        }
    }

    @Test
    public void aResponseOfAnUnacceptableTypeEndsInError() throws Exception {
        // A single-chunk HTML body with a text/html type stands in for a page where audio was
        // expected.
        try (LocalServer server = new LocalServer().serve("/song.mp3", "text/html", "<html>Not found</html>")) {
            String uri = server.url("/song.mp3");
            AudioCacheService cache = host.service(AudioCacheService.class);
            cache.switchCurrentFile("audio_cache.dat");
            // downloadFile only accepts the request; the failure appears only after host.run()
            // carries out the download.
            assertTrue(cache.downloadFile(uri));
            host.run();

            assertEquals(CacheItem.Status.ERROR, cache.getCacheItem(uri).status);
            assertFalse(cache.isDownloaded(uri));
            // The failed download leaves nothing in the cache folder.
            assertEquals(0, new File(cache.getCacheDirectory()).list().length);
            assertTrue(broadcasts.contains("ERROR"));
        }

        // a download started with nothing to fetch is reported as an error
        List<String> errors = PlaybackTest.errorMessages(app, "com.zenbevex.family.FileDownloader.broadcast.ERROR");
        // The intent carries no extras at all.
        app.startService(new Intent(app, FileDownloader.class));
        host.run();
        assertEquals(Arrays.asList(app.getString(R.string.error_invalid_parameters)), errors);
    }

    @Test
    public void aDownloadCancelledMidwayEndsCancelledAndLeavesNoFile() throws Exception {
        // Ten chunks of 30000 bytes with 200 ms pauses spread the body over about two seconds,
        // which leaves time to cancel partway through.
        try (LocalServer server = new LocalServer().serve("/song.mp3", "audio/mpeg", song, 10, 200)) {
            String uri = server.url("/song.mp3");
            AudioCacheService cache = host.service(AudioCacheService.class);
            cache.switchCurrentFile("audio_cache.dat");
            cache.downloadFile(uri);
            Intent download;
            // Intents are taken off the started-service queue until the downloader's intent comes
            // up; the ones skipped this way are never run.
            while (!(download = shadowOf(app).getNextStartedService()).getComponent().getClassName().endsWith("FileDownloader")) {
                // the bind and loader intents are not wanted here
            }
            // Started by hand instead of through host.run(), which waits for an IntentService's
            // worker to finish, so that the test can act while the body is still arriving.
            host.service(FileDownloader.class).onStartCommand(download, 0, 1);
            long deadline = System.currentTimeMillis() + 10000;
            // Polls every 20 ms for up to ten seconds, idling the main thread each time so that
            // progress updates posted there reach the notification.
            while (progress() == 0 && System.currentTimeMillis() < deadline) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(CacheItem.Status.DOWNLOADING, cache.getCacheItem(uri).status);
            assertTrue(progress() < song.length);
            // The notification's maximum equals the body's 300000 bytes, the length the server
            // sends in its headers.
            assertEquals(song.length, notification().extras.getInt(Notification.EXTRA_PROGRESS_MAX));

            cache.cancelDownload(uri);
            host.run();
            assertEquals(CacheItem.Status.CANCELLED, cache.getCacheItem(uri).status);
            // Cancelling removes the partial file, so the folder is empty.
            assertEquals(0, new File(cache.getCacheDirectory()).list().length);
        }
    }

    @Test
    public void aCacheFileIsSavedAndLoadedAgain() {
        AudioCacheService cache = host.service(AudioCacheService.class);
        cache.switchCurrentFile("audio_cache.dat");
        host.run();
        cache.setItemStatus("http://host/a.mp3", CacheItem.Status.DOWNLOADED);
        cache.setItemFlag("http://host/a.mp3", true);
        // The command is given straight to the service; host.run() then lets its work and its
        // SAVED broadcast complete.
        cache.onStartCommand(new Intent("com.zenbevex.family.AudioCache.action.SAVE_CACHE"), 0, 1);
        host.run();
        assertTrue(broadcasts.contains("SAVED"));

        // The cache name is registered as null before the load, so the assertions that follow
        // check what the load put back under that name.
        AudioCacheService.registerCache("audio_cache.dat", null);
        cache.onStartCommand(new Intent("com.zenbevex.family.AudioCache.action.LOAD_CACHE"), 0, 2);
        host.run();
        assertTrue(broadcasts.contains("LOADED"));
        assertTrue(AudioCacheService.getCache("audio_cache.dat").isDownloaded("http://host/a.mp3"));
        assertTrue(cache.isDownloaded("http://host/a.mp3"));

        // a cache file that is not the current one loads, and loads again
        cache.onStartCommand(new Intent("com.zenbevex.family.AudioCache.action.SAVE_CACHE")
                .putExtra("com.zenbevex.family.extra.FILENAME", "other.dat"), 0, 3);
        host.run();
        // Loading twice in a row checks that a second load of the same non-current file still
        // gives the saved item.
        for (int i = 0; i < 2; i++) {
            AudioCacheService.registerCache("other.dat", null);
            cache.onStartCommand(new Intent("com.zenbevex.family.AudioCache.action.LOAD_CACHE")
                    .putExtra("com.zenbevex.family.extra.FILENAME", "other.dat"), 0, 4 + i);
            host.run();
            assertTrue(AudioCacheService.getCache("other.dat").isDownloaded("http://host/a.mp3"));
        }
    }

    @Test
    public void theLeastRecentlyUsedItemIsEvictedWithItsFile() throws Exception {
        AudioCacheMap.setDirectory(app.getFilesDir());
        List<String> deleted = new ArrayList<>();
        // Capacity 2; each time the map drops an entry, the callback records the key followed by
        // "deleted" or "kept".
        AudioCacheMap map = new AudioCacheMap(2, (key, file, gone) -> deleted.add(key + (gone ? " deleted" : " kept")));
        for (String key : new String[]{"http://host/a.mp3", "http://host/b.mp3"}) {
            map.setFilePath(key, map.createFilePath(key));
            Files.write(new File(map.getFilePath(key)).toPath(), song);
        }
        File first = new File(map.getFilePath("http://host/a.mp3"));
        // Reading a's status makes a the most recently used, so the order goes from a, b to b, a;
        // adding c then pushes the map past two entries and b, now the oldest, goes.
        map.getStatus("http://host/a.mp3");
        map.setStatus("http://host/c.mp3", CacheItem.Status.QUEUED);

        assertEquals(Arrays.asList("http://host/b.mp3 deleted"), deleted);
        // Only the evicted entry's file is removed; a's file stays on disk.
        assertTrue(first.exists());
        assertFalse(map.contains("http://host/b.mp3"));
        assertTrue(map.contains("http://host/a.mp3"));
    }

    /** The first row's state label on the open screen. */
    private static String label(Activity player) {
        RecyclerView list = player.findViewById(R.id.recycler);
        // The holder for row 0 exists only while the list is laid out on the open screen.
        return ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.state)).getText().toString();
    }

    private Notification notification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
    }

    /** The bytes that the download notification shows as fetched. */
    private int progress() {
        // Gives 0 until a download notification has been posted, so the polling loop keeps
        // waiting.
        return (notification() != null) ? notification().extras.getInt(Notification.EXTRA_PROGRESS) : 0;
    }

}
