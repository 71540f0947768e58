/*
 * Runs an Android service that owns the in-memory audio cache map and starts downloader, loader,
 * saver and updater services through intents. It turns their local broadcasts into cache updates,
 * a foreground progress notification and its own AudioCache broadcasts. A download goes from
 * download() to FileDownloader and is tracked in pendingDownloads and the activeDownloads counter.
 * It ends in a receiver branch or early return that calls finishActiveDownload, which saves and
 * drops the foreground notification once the count reaches zero. Named cache files are swapped
 * through switchCurrentFile and switchCache, saved through startSaver and loaded through
 * startLoader, with maps held by name in the static cacheMaps registry. Unsaved changes are found
 * by comparing lastUsedTime, bumped on every status change, with lastSavedTime, set when a save
 * completes.
 */
package com.zenbevex.family;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// Keeps the audio download cache and reports downloader, loader, saver and updater
// results as local broadcasts.
public class AudioCacheService extends Service implements CacheSession {
    /**
     * Handles FileDownloader results. A result concerns this service when its cache file name
     * equals currentCacheName, or when the current map already holds the URI. Both empty strings
     * also count as equal, so downloads started before any cache name was chosen stay current
     * until a name is set.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String audioCacheFileName = intent.getStringExtra("com.zenbevex.family.extra.AUDIO_CACHE_FILENAME");
            // Computed once per broadcast; a null cache name is never current, but such a result
            // still applies when the current map contains the URI.
            boolean isCurrent = (audioCacheFileName != null && audioCacheFileName.equals(currentCacheName));

            // A URI that was not yet pending becomes pending here; adding it again is harmless
            // because pendingDownloads is a set.
            if("com.zenbevex.family.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.zenbevex.family.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && (isCurrent || currentCache.contains(fromUri))) {
                    String toPath = intent.getStringExtra("com.zenbevex.family.extra.TO_PATH");
                    currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    addPendingDownload(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            // A plain if rather than else-if, but an intent carries one action, so at most one
            // branch of this chain runs.
            if("com.zenbevex.family.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.zenbevex.family.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if(isCurrent || currentCache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.zenbevex.family.extra.TO_PATH");
                        // The flag is set before the status so any listener reacting to DOWNLOADED
                        // already sees the item as downloaded.
                        currentCache.setFlag(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        if(intent.getBooleanExtra("com.zenbevex.family.extra.AUTOPLAY", false)) {
                            // The caller's PendingIntent is fired before the DOWNLOADED broadcast;
                            // a cancelled one is ignored and the rest of the branch still runs.
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.zenbevex.family.extra.AUTOPLAY_INTENT");
                            if(autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                }
                            }
                        }
                        // Must be read before removePendingDownload, which would make isPending
                        // return false and skip finishActiveDownload.
                        boolean wasPending = isCurrent || isPending(fromUri);
                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        // Only downloads this service counted are finished, so a result for a URI
                        // that is merely in the map does not lower activeDownloads.
                        if(wasPending) {
                            finishActiveDownload();
                        }
                    }
                    // downloads for a cache other than the current one are recorded by the updater
                    if(!isCurrent) {
                        // This runs even when the current map also holds the URI, so both the
                        // current map and the named cache file record the download; startUpdater
                        // ignores empty names, URIs or paths.
                        String toPath = intent.getStringExtra("com.zenbevex.family.extra.TO_PATH");
                        startUpdater(AudioCacheService.this, audioCacheFileName, fromUri, toPath, intent);
                    }
                }
            }
            else if("com.zenbevex.family.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.zenbevex.family.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && (isCurrent || currentCache.contains(fromUri))) {
                    // Missing extras default to 0; both values are cast to int for the
                    // notification's progress bar.
                    long progress = intent.getLongExtra("com.zenbevex.family.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.zenbevex.family.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.zenbevex.family.extra.TO_PATH");
                    String fileName = "";
                    if(toPath != null) {
                        // Only the last path segment is shown, for example "a.mp3" from a full
                        // cache path.
                        fileName  = fileNameOf(toPath);
                    }
                    // The builder is shared with download(), and notify uses the same id as
                    // startForeground, so this updates the foreground notification in place rather
                    // than adding another.
                    Notification notification = getDownloadNotificationBuilder()
                        .setContentText(fileName)
                        .setProgress((int)total, (int)progress, false)
                        .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if("com.zenbevex.family.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.zenbevex.family.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && (isCurrent || currentCache.contains(fromUri))) {
                    // A cancellation only changes the status; no AudioCache broadcast is sent for
                    // it, unlike DOWNLOADED and ERROR.
                    currentCache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    if(isCurrent || isPending(fromUri)) {
                        removePendingDownload(fromUri);
                        finishActiveDownload();
                    }
                }
            }
            else if("com.zenbevex.family.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.zenbevex.family.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 && (isCurrent || currentCache.contains(fromUri))) {
                    currentCache.setStatus(fromUri, CacheItem.Status.ERROR);
                    String message = intent.getStringExtra("com.zenbevex.family.extra.ERROR_MESSAGE");
                    // A non-empty downloader message is passed on in the FILE extra; otherwise a
                    // generic ERROR with an empty FILE extra is sent.
                    if(message != null && message.length() > 0) {
                        broadcastErrorMessage(message);
                    }
                    else {
                        broadcastError();
                    }
                    if(isCurrent || isPending(fromUri)) {
                        removePendingDownload(fromUri);
                        finishActiveDownload();
                    }
                }
            }
        }
    };
    /**
     * Handles results from AudioCacheUpdater, which records finished downloads in a cache file
     * other than the current one. Only the KEY extra is checked, and a result finishes an active
     * download only when its key is still pending here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.zenbevex.family.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.zenbevex.family.extra.KEY");
                if(fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.zenbevex.family.extra.PATH");
                    // The autoplay extras reach here only if the updater sends them back;
                    // startUpdater copies the downloader's extras into the updater intent.
                    if (intent.getBooleanExtra("com.zenbevex.family.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.zenbevex.family.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }
                    // Both branches broadcast DOWNLOADED; a pending key additionally clears its
                    // entry and lowers activeDownloads.
                    boolean wasPending = isPending(fromUri);
                    if(wasPending) {
                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        finishActiveDownload();
                    }
                    else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            }
            else if("com.zenbevex.family.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.zenbevex.family.extra.KEY");
                if(fromUri != null && fromUri.length() > 0) {
                    boolean wasPending = isPending(fromUri);
                    if(wasPending) {
                        removePendingDownload(fromUri);
                        finishActiveDownload();
                    }
                }
            }
            else if("com.zenbevex.family.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.zenbevex.family.extra.KEY");
                if(fromUri != null && fromUri.length() > 0) {
                    boolean wasPending = isPending(fromUri);
                    if(wasPending) {
                        removePendingDownload(fromUri);
                        finishActiveDownload();
                    }
                }
            }
        }
    };
    /**
     * Handles AudioCacheLoader results. Loads started by loadCache carry MERGE_AND_DELETE and fold
     * another cache into the current one; other loads come from startLoader and replace or fill
     * the current cache. Only plain loads use loadingFilename, so cancel and error reports for
     * merge loads are not broadcast.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.zenbevex.family.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.zenbevex.family.extra.FILENAME");
                if(filename != null && filename.length() > 0) {
                    if(intent.getBooleanExtra("com.zenbevex.family.extra.MERGE_AND_DELETE", false)) {
                        // When mergeAndDelete returns false (name is current or has no registered
                        // map) nothing is broadcast and no state changes.
                        if(mergeAndDelete(AudioCacheService.this, filename)) {
                            updateLastUsed();
                            broadcastLoaded(filename);
                            return;
                        }
                    }
                    else {
                        // The load matches the current cache, so its registered map is adopted and
                        // merged with the current entries.
                        if(filename.equals(currentCacheName)) {
                            // loadingFilename still holds this name while switchCache runs, so the
                            // startLoader call inside it, used when no map is registered, starts
                            // no second load; the slot is cleared only afterwards.
                            switchCache(filename, true);
                            if(filename.equals(pendingLoadName)) {
                                pendingLoadName = "";
                            }
                            updateLastUsed();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                        else if(filename.equals(loadingFilename)) {
                            loadingFilename = "";
                        }
                    }
                }
            }
            else if("com.zenbevex.family.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.zenbevex.family.extra.FILENAME");
                // A null name never matches, and cancellations of merge loads never match because
                // loadCache does not set loadingFilename.
                if(filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if("com.zenbevex.family.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.zenbevex.family.extra.FILENAME");
                if(intent.getBooleanExtra("com.zenbevex.family.extra.MERGE_AND_DELETE", false)) {
                    // Marks the missing merge file in preferences so later loadCache calls for it
                    // are skipped; no broadcast is sent.
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    if(filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
            else if("com.zenbevex.family.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.zenbevex.family.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.zenbevex.family.extra.MERGE_AND_DELETE", false);
                // Errors of merge loads are dropped silently; plain loads report ERROR and free
                // the loading slot.
                if(!mergeAndDelete) {
                    if(filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    };
    /**
     * Handles AudioCacheSaver results for the save named in savingFilename; results for any other
     * name are ignored. Each outcome frees the saving slot and then starts a load queued in
     * pendingLoadName. Only SAVED updates lastSavedTime, so after a cancel or error
     * hasUnsavedChanges stays true and a later saveIfModified saves again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.zenbevex.family.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.zenbevex.family.extra.FILENAME");
                if(filename != null && filename.equals(savingFilename)) {
                    // Example: used at 5000 ms and saved at 6000 ms makes hasUnsavedChanges false
                    // until the next status change.
                    updateLastSaved();
                    broadcastSaved(filename);
                    savingFilename = "";
                    // The queued load is started only after the save ends, so the file is not read
                    // while it is being written.
                    if(pendingLoadName != null && pendingLoadName.length() > 0) {
                        startLoader(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
            else if("com.zenbevex.family.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.zenbevex.family.extra.FILENAME");
                if(filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if(pendingLoadName != null && pendingLoadName.length() > 0) {
                        startLoader(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
            else if("com.zenbevex.family.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.zenbevex.family.extra.FILENAME");
                if(filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if(pendingLoadName != null && pendingLoadName.length() > 0) {
                        startLoader(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
        }
    };

    /**
     * Empty means no named cache file is in use; saveIfModified, SAVE_CACHE and LOAD_CACHE then
     * have no name to fall back on, and startSaver and startLoader do nothing.
     */
    private String currentCacheName = "";
    /**
     * Non-null from construction until onDestroy; switchCache and mergeAndDelete only ever replace
     * it with another map.
     */
    private AudioCacheMap currentCache;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Wall-clock milliseconds of the last status change and the last completed save; both start at
     * 0, so a fresh service has no unsaved changes.
     */
    private long lastUsedTime;
    private long lastSavedTime;
    /**
     * One save and one load can be in flight, each identified by file name; an empty string means
     * idle.
     */
    private String savingFilename;
    private String loadingFilename;
    /**
     * A load waiting for the current save to end; it is cleared when the load starts.
     */
    private String pendingLoadName = "";
    /**
     * Lazily created, and reset to null when it becomes empty; isPending handles the null case.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of download() calls not yet finished; the foreground notification stays up while it
     * is above zero.
     */
    private int activeDownloads;
    /**
     * Static, so it is shared by every instance in the process and its maps outlive onDestroy;
     * created on the first registerCache.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    private AudioCacheMap.CacheMapListener cacheMapListener
        = new AudioCacheMap.CacheMapListener()
        {
            // A successful delete is reported as DELETED with key and file; a failed one as ERROR
            // whose message names the file.
            @Override
            public void onFileDeleted(String key, String file, boolean deleted) {
                if(deleted)
                    broadcastDeleted(key, file);
                else
                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, file));
            }
        };
    /**
     * An optional extra receiver of status changes, called after the service's own broadcast.
     */
    private StatusListener statusListener;
    private StatusListener cacheStatusListener
        = new StatusListener()
        {
            @Override
            public void onStatusChanged(String key, CacheItem.Status status) {
                updateLastUsed();
                broadcastStatusChanged(key, status);
                if(statusListener != null) {
                    statusListener.onStatusChanged(key, status);
                }
            }
        };
    /**
     * Capacity passed to every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }
    public AudioCacheService() {
        // The map gets the deletion listener here, but its status listener only in onCreate,
        // because cacheStatusListener broadcasts through localBroadcastManager, which is set
        // there.
        currentCache = new AudioCacheMap(getDefaultCacheSize(), cacheMapListener);
    }
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first; every broadcast method and the receiver registrations below use this
        // manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Sets the directory for AudioCacheMap statically, so it applies to all maps, including
        // those in the static registry.
        AudioCacheMap.setDirectory(new File(getFilesDir(), "audio_cache"));
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; the id must match the one used in
        // getDownloadNotificationBuilder.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String channelId = "audio_cache";
            NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a missing map or the shared EMPTY placeholder so the listener below is never
        // attached to EMPTY.
        if(currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), cacheMapListener);
        }
        currentCache.statusListener = cacheStatusListener;

        // Each receiver is created and registered only while its field is null, and onDestroy
        // unregisters and nulls it, so no receiver is registered twice.
        if(downloaderReceiver == null) {
            IntentFilter downloadFilter = new IntentFilter("com.zenbevex.family.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.zenbevex.family.FileDownloader.broadcast.DOWNLOADING");
            downloadFilter.addAction("com.zenbevex.family.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("com.zenbevex.family.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.zenbevex.family.FileDownloader.broadcast.ERROR");
            // The filter requires CATEGORY_DEFAULT; the broadcasts this class sends add the same
            // category.
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            {
                downloaderReceiver = new FileDownloaderReceiver();
                if(downloaderReceiver != null) {
                    localBroadcastManager.registerReceiver(downloaderReceiver, downloadFilter);
                }
            }
        }
        if(saverReceiver == null) {
            IntentFilter saveFilter = new IntentFilter("com.zenbevex.family.AudioCacheSaver.broadcast.SAVED");
            saveFilter.addAction("com.zenbevex.family.AudioCacheSaver.broadcast.CANCELLED");
            saveFilter.addAction("com.zenbevex.family.AudioCacheSaver.broadcast.ERROR");
            saveFilter.addCategory(Intent.CATEGORY_DEFAULT);
            {
                saverReceiver = new AudioCacheSaverReceiver();
                if(saverReceiver != null) {
                    localBroadcastManager.registerReceiver(saverReceiver, saveFilter);
                    // The saving and loading slots are reset when their receivers are registered,
                    // so no stale name blocks a new save or load.
                    savingFilename = "";
                }
            }
        }
        if(loaderReceiver == null) {
            IntentFilter loadFilter = new IntentFilter("com.zenbevex.family.AudioCacheLoader.broadcast.LOADED");
            loadFilter.addAction("com.zenbevex.family.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loadFilter.addAction("com.zenbevex.family.AudioCacheLoader.broadcast.CANCELLED");
            loadFilter.addAction("com.zenbevex.family.AudioCacheLoader.broadcast.ERROR");
            loadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            {
                loaderReceiver = new AudioCacheLoaderReceiver();
                if(loaderReceiver != null) {
                    localBroadcastManager.registerReceiver(loaderReceiver, loadFilter);
                    loadingFilename = "";
                }
            }
        }
        if(updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.zenbevex.family.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.zenbevex.family.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.zenbevex.family.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            {
                updaterReceiver = new AudioCacheUpdaterReceiver();
                if(updaterReceiver != null) {
                    localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
                }
            }
        }
    }
    @Override
    public void onDestroy() {
        // Receivers are removed first so no result arrives while the cache is being torn down.
        if(downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if(loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if(updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run before currentCache is set to null; it starts a save only when there are
        // unsaved changes and a cache name.
        saveIfModified();
        if (currentCache != null) {
            // The map may stay in the static registry, so its listeners are detached to keep it
            // from calling back into this destroyed instance.
            currentCache.statusListener = null;
            currentCache.mapListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent){
        // Returning true asks the system to call onRebind when a client binds again.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each branch below starts at most one operation; START and SET_ITEM only ensure the
        // service is running.
        String action = intent.getAction();

        if (action.equals("com.zenbevex.family.AudioCache.action.START")) {
        }
        else if(action.equals("com.zenbevex.family.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.zenbevex.family.extra.FILENAME");
            // Without a FILENAME extra the current cache name is used; if that is empty too,
            // saveCache receives an empty name and nothing is saved.
            if(filename == null || filename.length() == 0) {
                if(currentCacheName != null && currentCacheName.length() > 0) {
                    filename = currentCacheName;
                }
            }
            // Without ONLY_IF_CHANGED the save always starts; with it, for example last used at
            // 7000 ms and saved at 8000 ms, no save starts.
            if(!intent.getBooleanExtra("com.zenbevex.family.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                saveCache(filename);
            }
        }
        else if(action.equals("com.zenbevex.family.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.zenbevex.family.extra.FILENAME");
            if(filename == null || filename.length() == 0) {
                if(currentCacheName != null && currentCacheName.length() > 0) {
                    filename = currentCacheName;
                }
            }
            startLoader(filename);
        }
        else if(action.equals("com.zenbevex.family.AudioCache.action.SET_ITEM")) {
        }
        else if(action.equals("com.zenbevex.family.AudioCache.action.DOWNLOAD")) {
            download(intent.getStringExtra("com.zenbevex.family.extra.FROM_URI"),
                    intent.getBooleanExtra("com.zenbevex.family.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.zenbevex.family.extra.AUTOPLAY", false),
                    (PendingIntent)intent.getParcelableExtra("com.zenbevex.family.extra.AUTOPLAY_INTENT"));
        }
        else if(action.equals("com.zenbevex.family.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("com.zenbevex.family.extra.FROM_URI"));
        }
        // The system does not recreate the service after killing it unless new start intents are
        // pending.
        return Service.START_NOT_STICKY;
    }

    private void startForegroundNotification(Notification notification) {
        // Counted before startForeground so finishActiveDownload can balance every call; repeated
        // calls only replace the notification under the same id.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }
    void updateLastUsed() {
        lastUsedTime = System.currentTimeMillis();
    }
    /**
     * All three strings must be non-empty or no updater is started.
     */
    static void startUpdater(AudioCacheService serviceInstance, String cacheFileName, String fromUri, String toPath, Intent downloaderIntent) {
        if(cacheFileName != null && !cacheFileName.isEmpty()
                && fromUri != null && !fromUri.isEmpty()
                && toPath != null && !toPath.isEmpty()) {
            Intent updaterIntent = new Intent("com.zenbevex.family.AudioCacheUpdater.action.SET_DOWNLOADED", null, serviceInstance.getApplicationContext(), AudioCacheUpdater.class);
            if (downloaderIntent != null) {
                // The downloader's extras are copied first and then the cache name, KEY and PATH
                // are set, so these three always win over copied values.
                updaterIntent.putExtras(downloaderIntent.getExtras());
            }
            updaterIntent.putExtra("com.zenbevex.family.extra.AUDIO_CACHE_FILENAME", cacheFileName);
            updaterIntent.putExtra("com.zenbevex.family.extra.KEY", fromUri);
            updaterIntent.putExtra("com.zenbevex.family.extra.PATH", toPath);
            // Started as a foreground service so it may run while the app is in the background.
            ContextCompat.startForegroundService(serviceInstance, updaterIntent);
        }
    }
    void updateLastSaved() {
        lastSavedTime = System.currentTimeMillis();
    }
    /**
     * A null map removes the name; an empty or null key is ignored.
     */
    public static void registerCache(String key, AudioCacheMap cacheMap) {
        if(key != null && key.length() > 0) {
            if(cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if(cacheMaps != null) {
                if(cacheMap != null) {
                    cacheMaps.put(key, cacheMap);
                }
                else {
                    cacheMaps.remove(key);
                }
            }
        }
    }
    /**
     * Returns null for an empty key, before any registration, or for an unknown name.
     */
    public static AudioCacheMap getCache(String key) {
        if(key != null && key.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(key);
        }
        return null;
    }
    private static void markNotFound(Context context, String filename) {
        if(filename != null && filename.length() > 0) {
            // Uses the same preferences file and "notfound_" key prefix that loadCache reads;
            // apply writes asynchronously.
            SharedPreferences preferences = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if(preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if(filename != null && filename.length() > 0 && cacheMap != null) {
            // A second save of the same name while one runs is skipped. Starting a different name
            // replaces savingFilename, so the first save's result no longer matches and is
            // ignored.
            if(!filename.equals(savingFilename)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                // The map is registered under the file name before the saver starts, so
                // getCache(filename) returns it while the save runs.
                registerCache(filename, cacheMap);
                intent.putExtra("com.zenbevex.family.extra.FILENAME", filename);
                savingFilename = filename;
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }
    void startLoader(String filename) {
        if(filename != null && filename.length() > 0) {
            // A load of the name already loading is skipped; a different name replaces
            // loadingFilename, so the earlier load's result is no longer treated as current.
            if (!filename.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.zenbevex.family.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(intent);
                if (filename.equals(pendingLoadName)) {
                    pendingLoadName = "";
                }
            }
        }
    }
    /**
     * Makes filename the current cache. With no registered map, an empty map is registered and a
     * load is started; otherwise the registered map is adopted and, when merge is true, merged
     * with the previous current map. In both cases currentCacheName changes at once.
     */
    private void switchCache(String filename, boolean merge) {
        AudioCacheMap newCache = getCache(filename);
        if (newCache == null) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), cacheMapListener);
            currentCache.statusListener = cacheStatusListener;
            registerCache(filename, currentCache);
            // When this load's LOADED arrives, switchCache runs again with merge true; if the
            // registry then holds a different map, the placeholder's entries are merged into it.
            startLoader(filename);
        } else {
            newCache.mapListener = cacheMapListener;
            newCache.statusListener = cacheStatusListener;
            if(merge && currentCache != null && newCache != currentCache) {
                newCache.merge(currentCache);
            }
            currentCache = newCache;
        }
        currentCacheName = filename;
    }
    /**
     * Folds the cache loaded under filename into the current one and retires that file: the loaded
     * map, merged with the current map, becomes currentCache under the current name. The file is
     * deleted, marked not found and dropped from the registry. Returns true only when filename
     * differs from the current name and a map is registered for it.
     */
    static boolean mergeAndDelete(AudioCacheService service, String filename) {
        if(filename != null && filename.length() > 0 && !filename.equals(service.currentCacheName)) {
            AudioCacheMap newCache = getCache(filename);
            if (newCache != null) {
                if(newCache != null) {
                    newCache.mapListener = service.cacheMapListener;
                    newCache.statusListener = service.cacheStatusListener;
                    if(newCache != service.currentCache && service.currentCache != null) {
                        newCache.merge(service.currentCache);
                    }
                    service.currentCache = newCache;
                    // The merged map is registered under the current name, not the loaded one, so
                    // later saves of the current cache write it.
                    registerCache(service.currentCacheName, service.currentCache);
                }

                File cacheFile = service.getFileStreamPath(filename);
                String cacheFilePath = cacheFile.getAbsolutePath();
                if(cacheFile.exists()) {
                    // Deletion runs asynchronously and its result is not checked; the not-found
                    // mark below stops loadCache from loading the name again either way.
                    new DeleteFileTask((res) -> { }).execute(cacheFilePath);
                }
                markNotFound(service, filename);
                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                    cacheMaps.remove(filename);
                }
                return true;
            }
        }
        return false;
    }
    private void saveCache(String filename) {
        startSaver(filename, currentCache);
    }
    /**
     * Example: lastUsedTime 1200 and lastSavedTime 900 gives true; equal times give false.
     */
    private boolean hasUnsavedChanges() {
        return lastUsedTime > lastSavedTime;
    }
    private void saveIfModified() {
        if(hasUnsavedChanges()) {
            // Saves under the current name; when that name is empty startSaver does nothing and
            // the changes remain unsaved.
            startSaver(currentCacheName, currentCache);
        }
    }
    private void addPendingDownload(String key) {
        if(pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        // Adding a key already present changes nothing.
        pendingDownloads.add(key);
    }
    boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }
    private NotificationCompat.Builder getDownloadNotificationBuilder() {
        if(notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }
    void removePendingDownload(String key) {
        if(pendingDownloads != null) {
            pendingDownloads.remove(key);
            // Dropping the empty set makes isPending false for every key without a lookup.
            if(pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }
    /**
     * Example: two downloads raise the count to 2; the first DOWNLOADED brings it to 1 and a later
     * ERROR to 0, which saves pending changes and removes the foreground notification. Clamping at
     * 0 keeps extra finish calls from driving it negative.
     */
    void finishActiveDownload() {
        activeDownloads--;
        if(activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfModified();
            // true also removes the progress notification.
            stopForeground(true);
        }
    }
    /**
     * Takes the part after the last '/', or after the last '\\' only when no '/' is present.
     * Example: "/data/audio_cache/a.mp3" gives "a.mp3", "C:\\x\\b.mp3" gives "b.mp3", and a path
     * without separators is returned unchanged.
     */
    static String fileNameOf(String path) {
        if(path == null) {
            return "";
        }
        int slash = path.lastIndexOf('/');
        if(slash < 0) {
            slash = path.lastIndexOf('\\');
        }
        if(slash >= 0) {
            path = path.substring(slash + 1);
        }
        return path;
    }
    public boolean downloadFile(String url) {
        // Same as download with no overwrite, no autoplay and no PendingIntent.
        return download(url, false, false, null);
    }
    /**
     * Returns true when the URL is already pending, already cached on disk, or handed to
     * FileDownloader; false for an empty URL, no cache, or no network. Every path that returns
     * after the count is raised either finishes the download at once or leaves the URL pending for
     * a receiver to finish.
     */
    public boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A pending URL returns before the counter is raised, so repeated requests do not add
        // foreground counts.
        if(isPending(url)) {
            return true;
        }
        // The shared builder's text is cleared because PROGRESS may have left the previous file's
        // name in it.
        startForegroundNotification(getDownloadNotificationBuilder()
                .setContentText("")
                .build());
        if(currentCache != null && url != null && url.length() > 0) {
            // A map entry marked downloaded whose file is gone from disk falls through and is
            // downloaded again.
            if(!overwrite && currentCache.isDownloaded(url)) {
                String filePath = currentCache.getFilePath(url);
                File downloadedFile = new File(filePath);
                if(downloadedFile.exists()) {
                    currentCache.setStatus(url, CacheItem.Status.READY);
                    broadcastAlreadyInCache(url, filePath);
                    finishActiveDownload();
                    return true;
                }
            }

            if (!NetworkPrefs.isAvailable()) {
                finishActiveDownload();
                return false;
            }
            // QUEUED is set before the intent is sent, which is what lets cancelDownload cancel
            // it.
            currentCache.setStatus(url, CacheItem.Status.QUEUED);
            File downloadDir = new File(currentCache.getDirectory());
            // Creates the cache directory if needed; the downloader writes into it.
            downloadDir.mkdirs();
            String name = currentCache.createFilePath(url);
            currentCache.setFilePath(url, name);

            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.zenbevex.family.extra.FROM_URI", url);
            intent.putExtra("com.zenbevex.family.extra.TO_PATH", currentCache.getFilePath(url));
            intent.putExtra("com.zenbevex.family.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.zenbevex.family.extra.AUTOPLAY", autoplay);
            intent.putExtra("com.zenbevex.family.extra.AUDIO_CACHE_FILENAME", currentCacheName);
            intent.putExtra("com.zenbevex.family.extra.TIMESTAMP", System.currentTimeMillis());
            if(autoplayIntent != null) {
                intent.putExtra("com.zenbevex.family.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            // The downloader is always told not to overwrite; the overwrite argument only decides
            // whether the cached-copy shortcut above is skipped.
            intent.putExtra("com.zenbevex.family.extra.OVERWRITE", false);
            ArrayList<String> badTypes = new ArrayList<>();
            badTypes.add("text/html");
            intent.putStringArrayListExtra("com.zenbevex.family.extra.UNACCEPTABLE_MIME_TYPES", badTypes);
            startService(intent);
            // Added after startService; the DOWNLOADING broadcast adds it again and a set keeps
            // one entry.
            addPendingDownload(url);
            return true;
        }
        finishActiveDownload();
        return false;
    }
    /**
     * Starts a merge-and-delete load of another cache file, skipped when the name is current or
     * was marked not found. The result goes to the loader receiver and mergeAndDelete, not to the
     * loadingFilename slot.
     */
    public void loadCache(String filename) {
        if(filename.length() > 0) {
            boolean notFound = false;
            if(filename.length() > 0) {
                SharedPreferences preferences = getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
                if(preferences != null) {
                    notFound = preferences.getBoolean("notfound_" + filename, false);
                }
            }
            if(!notFound && !filename.equals(currentCacheName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.zenbevex.family.extra.FILENAME", filename);
                intent.putExtra("com.zenbevex.family.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }
    /**
     * Makes filename current: no change when it is already current, and the first named cache
     * adopts the unnamed in-memory entries without saving. Otherwise the current map is registered
     * and saved under its old name before switching without merge.
     */
    public void switchCurrentFile(String filename) {
        if(filename.length() > 0) {
            if(currentCache != null) {
                if(filename.equals(currentCacheName)) {
                    return;
                }
                if(currentCacheName == null || currentCacheName.length() <= 0) {
                    // first load doesn't save
                    switchCache(filename, true);
                    return;
                }
                // Registering before saving keeps the old map reachable by name after currentCache
                // is replaced.
                registerCache(currentCacheName, currentCache);
                saveCache(currentCacheName);
            }
            switchCache(filename, false);
        }
    }
    public String getCacheDirectory() {
        if(currentCache != null) {
            return currentCache.getDirectory();
        }
        return "";
    }
    public CacheItem getCacheItem(String key) {
        // Each accessor below uses a fallback value only when currentCache is null, which happens
        // only after onDestroy.
        if(currentCache != null) {
            return currentCache.getItem(key);
        }
        return CacheItem.empty();
    }
    public boolean isInCache(String key) {
        if(currentCache != null) {
            return currentCache.contains(key);
        }
        return false;
    }
    public boolean isDownloaded(String key) {
        if(currentCache != null) {
            return currentCache.isDownloaded(key);
        }
        return false;
    }
    public String getFilePath(String key) {
        if(currentCache != null) {
            return currentCache.getFilePath(key);
        }
        return "";
    }
    public String getFileName(String key) {
        if(currentCache != null) {
            return currentCache.getFileName(key);
        }
        return "";
    }
    public void setItemFlag(String key, boolean flag) {
        // Each setter below is a no-op when currentCache is null.
        if(currentCache != null) {
            currentCache.setFlag(key, flag);
        }
    }
    public void setItemStatus(String key, CacheItem.Status status) {
        if(currentCache != null) {
            currentCache.setStatus(key, status);
        }
    }
    public void setItemSize(String key, int size) {
        if(currentCache != null) {
            currentCache.setSize(key, size);
        }
    }
    public void setItemSizeAndStatus(String key, int size, CacheItem.Status status) {
        if(currentCache != null) {
            currentCache.setSizeAndStatus(key, size, status);
        }
    }
    /**
     * Returns true whenever the item is marked downloaded, even before the asynchronous delete
     * finishes or when no path is stored; the outcome is reported later as DELETED or ERROR.
     * Returns false without deleting when NetworkPrefs reports no network.
     */
    public boolean deleteCachedFile(String key) {
        if(currentCache != null && key != null && key.length() > 0) {
            if (!NetworkPrefs.isAvailable()) {
                return false;
            }
            if(currentCache.isDownloaded(key)) {
                String filePath = currentCache.getFilePath(key);
                if(filePath != null && filePath.length() > 0) {
                    File downloadedFile = new File(filePath);
                    if(downloadedFile.exists()) {
                        // The callback resets the item to not downloaded and READY only after the
                        // file is really gone; on failure the item keeps its downloaded state.
                        new DeleteFileTask((res) ->
                        {
                            if(res) {
                                currentCache.setFlag(key, false);
                                currentCache.setStatus(key, CacheItem.Status.READY);
                                broadcastDeleted(key, filePath);
                            }
                            else {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
                            }
                        }).execute(filePath);
                    }
                    else {
                        // A file already missing from disk is reset at once, with no broadcast.
                        currentCache.setFlag(key, false);
                        currentCache.setStatus(key, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }
    /** Keeps where a track was left, to resume it from there; 0 starts it over. */
    public void setPosition(String trackPath, int ms) {
        getSharedPreferences(AudioCacheService.class.getSimpleName() + ".positions", Context.MODE_PRIVATE)
                .edit().putInt(trackPath, ms).apply();
    }
    /**
     * Reads the same preferences file setPosition writes; a path never stored gives 0.
     */
    public int getPosition(String trackPath) {
        return getSharedPreferences(AudioCacheService.class.getSimpleName() + ".positions", Context.MODE_PRIVATE)
                .getInt(trackPath, 0);
    }
    public void cancelDownload(String key) {
        // Only QUEUED or DOWNLOADING items are cancelled; other states are left alone.
        if(currentCache != null && key != null && key.length() > 0) {
            CacheItem.Status status = currentCache.getStatus(key);
            if(status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent("com.zenbevex.family.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.zenbevex.family.extra.FROM_URI", key);
                intent.putExtra("com.zenbevex.family.extra.TIMESTAMP", System.currentTimeMillis());
                // The current cache name is sent so the CANCELLED result counts as current and
                // frees its pending entry and foreground count.
                intent.putExtra("com.zenbevex.family.extra.AUDIO_CACHE_FILENAME", currentCacheName);
                startService(intent);
            }
        }
    }
    /**
     * Set in onCreate; each broadcast method below needs onCreate to have run.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Every broadcast below is local to this process and carries CATEGORY_DEFAULT, matching the
     * filters this class registers.
     */
    void broadcastSaved(String filename) {
        Intent res = new Intent();
        res.setAction("com.zenbevex.family.AudioCache.broadcast.SAVED");
        res.addCategory(Intent.CATEGORY_DEFAULT);
        res.putExtra("com.zenbevex.family.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(res);
    }
    void broadcastLoaded(String filename) {
        Intent res = new Intent();
        res.setAction("com.zenbevex.family.AudioCache.broadcast.LOADED");
        res.addCategory(Intent.CATEGORY_DEFAULT);
        res.putExtra("com.zenbevex.family.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(res);
    }
    void broadcastCancelled(String filename) {
        Intent res = new Intent();
        res.setAction("com.zenbevex.family.AudioCache.broadcast.CANCELLED");
        res.addCategory(Intent.CATEGORY_DEFAULT);
        res.putExtra("com.zenbevex.family.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(res);
    }
    /**
     * Sends ERROR with an empty FILE extra and no message.
     */
    void broadcastError() {
        Intent res = new Intent();
        res.setAction("com.zenbevex.family.AudioCache.broadcast.ERROR");
        res.addCategory(Intent.CATEGORY_DEFAULT);
        res.putExtra("com.zenbevex.family.extra.FILE", "");
        localBroadcastManager.sendBroadcast(res);
    }
    /**
     * This form carries the text in the FILE extra; the two-argument form puts it in ERROR_MESSAGE
     * and the key in FILE.
     */
    void broadcastErrorMessage(String errorText) {
        Intent res = new Intent();
        res.setAction("com.zenbevex.family.AudioCache.broadcast.ERROR");
        res.addCategory(Intent.CATEGORY_DEFAULT);
        res.putExtra("com.zenbevex.family.extra.FILE", errorText);
        localBroadcastManager.sendBroadcast(res);
    }
    void broadcastErrorMessage(String file, String errorText) {
        Intent res = new Intent();
        res.setAction("com.zenbevex.family.AudioCache.broadcast.ERROR");
        res.addCategory(Intent.CATEGORY_DEFAULT);
        res.putExtra("com.zenbevex.family.extra.ERROR_MESSAGE", errorText);
        res.putExtra("com.zenbevex.family.extra.FILE", file);
        localBroadcastManager.sendBroadcast(res);
    }
    void broadcastDownloading(String fromUri, String toPath) {
        Intent res = new Intent();
        res.setAction("com.zenbevex.family.AudioCache.broadcast.DOWNLOADING");
        res.addCategory(Intent.CATEGORY_DEFAULT);
        res.putExtra("com.zenbevex.family.extra.FROM_URI", fromUri);
        res.putExtra("com.zenbevex.family.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(res);
    }
    void broadcastDownloaded(String fromUri, String toPath) {
        Intent res = new Intent();
        res.setAction("com.zenbevex.family.AudioCache.broadcast.DOWNLOADED");
        res.addCategory(Intent.CATEGORY_DEFAULT);
        res.putExtra("com.zenbevex.family.extra.FROM_URI", fromUri);
        res.putExtra("com.zenbevex.family.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(res);
    }
    void broadcastDeleted(String fromUri, String toPath) {
        Intent res = new Intent();
        res.setAction("com.zenbevex.family.AudioCache.broadcast.DELETED");
        res.addCategory(Intent.CATEGORY_DEFAULT);
        res.putExtra("com.zenbevex.family.extra.FROM_URI", fromUri);
        res.putExtra("com.zenbevex.family.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(res);
    }
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent res = new Intent();
        res.setAction("com.zenbevex.family.AudioCache.broadcast.ALREADY_IN_CACHE");
        res.addCategory(Intent.CATEGORY_DEFAULT);
        res.putExtra("com.zenbevex.family.extra.FROM_URI", fromUri);
        res.putExtra("com.zenbevex.family.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(res);
    }
    /**
     * The status is sent by enum name, so status must not be null.
     */
    void broadcastStatusChanged(String fromUri, CacheItem.Status status) {
        Intent res = new Intent();
        res.setAction("com.zenbevex.family.AudioCache.broadcast.STATUS_CHANGE");
        res.addCategory(Intent.CATEGORY_DEFAULT);
        res.putExtra("com.zenbevex.family.extra.STATUS", status.name());
        res.putExtra("com.zenbevex.family.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(res);
    }
}
