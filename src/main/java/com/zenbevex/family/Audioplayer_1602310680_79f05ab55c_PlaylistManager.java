/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * driven by intents built from the ACTION_ strings and their extras. Each request moves a status
 * through setStatus, which also writes it to shared preferences so the static isLoading, isSaving
 * and isExpanding checks can read it from any context. A loaded or expanded playlist becomes the
 * process-wide current playlist, and a later expand or save works on it; AudioService is told of
 * each loaded or expanded playlist. Outcomes go out as local broadcasts. Cancel requests are
 * caught in onStartCommand before they are queued, and they flag the running loader or expander.
 */
package com.zenbevex.family;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 *
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1602310680_79f05ab55c_PlaylistManager extends IntentService {
    /**
     * Last status set by setStatus. It is volatile because onDestroy reads it on the main thread
     * while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Loader of the running load or save. savePlaylist reuses this field, so onDestroy checks
     * status before cancelling through it.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Expander of the running expand, held here so cancel requests and onDestroy can stop it.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel request in onStartCommand and checked by the load and expand branches. Once
     * set, it stays true for the life of this service instance.
     */
    private volatile boolean cancelled;

    // current playlist
    private static Playlist currentPlaylist;

    // Actions
    private static final String ACTION_LOAD = "com.zenbevex.family.Audioplayer_1602310680_79f05ab55c.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.zenbevex.family.Audioplayer_1602310680_79f05ab55c.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.zenbevex.family.Audioplayer_1602310680_79f05ab55c.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.zenbevex.family.Audioplayer_1602310680_79f05ab55c.PlaylistManager.action.CANCEL";

    // Extra parameters
    private static final String EXTRA_FILENAME = "com.zenbevex.family.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.zenbevex.family.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.zenbevex.family.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.zenbevex.family.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zenbevex.family.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.zenbevex.family.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zenbevex.family.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Package-visible so receivers can read the status name that broadcastError and the not-loaded
     * broadcast attach.
     */
    static final String EXTRA_STATUS = "com.zenbevex.family.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.zenbevex.family.PlaylistManager.extra.PLAYLIST_ID";

    // Fully qualified action for local broadcasting receivers
    private static final String BROADCAST_PLAYLIST_LOADED = "com.zenbevex.family.Audioplayer_1602310680_79f05ab55c.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.zenbevex.family.Audioplayer_1602310680_79f05ab55c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.zenbevex.family.Audioplayer_1602310680_79f05ab55c.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.zenbevex.family.Audioplayer_1602310680_79f05ab55c.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.zenbevex.family.Audioplayer_1602310680_79f05ab55c.PlaylistManager.broadcast.ERROR";

    // name of the shared preferences holding the manager status
    private static final String PREFS_NAME = "com.zenbevex.family.Audioplayer_1602310680_79f05ab55c.PlaylistManager";

    /**
     * Common prefix of every ACTION_ and BROADCAST_ string. The EXTRA_ keys use a shorter prefix
     * and do not start with this one.
     */
    public static String getActionPrefix() {
        return "com.zenbevex.family.Audioplayer_1602310680_79f05ab55c.PlaylistManager.";
    }

    public Audioplayer_1602310680_79f05ab55c_PlaylistManager() {
        super("Audioplayer_1602310680_79f05ab55c_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1602310680_79f05ab55c_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Builds a load request with max age 0. loadPlaylist treats 0 as no staleness limit, so the
     * stored file is read however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1602310680_79f05ab55c_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Sends BROADCAST_ERROR carrying the current status name, which tells receivers which step
     * failed, for example ERROR_SAVING or CANCELLED_EXPANDING. The filename and id are added only
     * when they are non-null.
     */
    private void broadcastError(String playlistFilename, String playlistId) {
        // send broadcast about error loading playlist
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // add extras to error intent
        errorIntent.putExtra(EXTRA_STATUS, status.name());

        // playlist filename
        if (playlistFilename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        // broadcast error
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * commit() writes synchronously, so a static reader sees the new status as soon as setStatus
     * returns.
     */
    private void saveStatus(String key, PlaylistManagerStatus status) {
        SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor sharedPrefsEdit = sharedPrefs.edit();
            if (sharedPrefsEdit != null) {
                sharedPrefsEdit.putString(key, status.name());
                sharedPrefsEdit.commit();
            }
        }
        
    }

    /**
     * Single point for status changes, keeping the in-memory field and the stored copy under key
     * STATUS in step.
     */
    private void setStatus(PlaylistManagerStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * Reads the stored status rather than the field, so it works without a service instance.
     * EXPANDING counts as loading here and as saving in isSaving, since an expand can end with a
     * save.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistManagerStatus status = readStatus(contextWrapper);
        return (status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistManagerStatus status = readStatus(contextWrapper);
        return (status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when nothing is stored yet. A stored string that matches no
     * PlaylistManagerStatus constant makes valueOf throw IllegalArgumentException.
     */
    private static PlaylistManagerStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            if (sharedPrefs.contains("STATUS")) {
                status = PlaylistManagerStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistManagerStatus.EXPANDING);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent doneIntent = new Intent();
        doneIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
        doneIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(doneIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // cancel loading
        if (status != PlaylistManagerStatus.SAVING && loader != null && (loader.isRunning() || loader.isWaiting())) {
            // Setting the state is how a load is cancelled. It is skipped while SAVING because
            // savePlaylist keeps its saving loader in this same field.
            loader.state = Playlist.PlaylistLoader.LoaderCancelState.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isWaiting())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Opens the file to get the loader's timestamp, then reads the full playlist only if the open
     * was neither cancelled nor failed and the file is fresh enough. Otherwise it returns null and
     * leaves the reason in status (ERROR_LOADING, STALE or NOT_FOUND); after a cancel, status
     * stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (loader.isCancelled() || loader.hasError()) {
                    // bail
                    if (loader.hasError()) {
                        setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    }
                } else {
                    long age = now - loader.timestamp;
                    // Example: with now 10000, timestamp 4000 and max 5000, age is 6000, which
                    // exceeds 5000, so the status is STALE and nothing is read. A negative age,
                    // meaning a timestamp after now, is also stale, and a max of 0 turns the check
                    // off.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        // cache is stale
                        setStatus(PlaylistManagerStatus.STALE);
                    } else {
                        playlist = loader.read(this);
                        setStatus(PlaylistManagerStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent makes it
                        // current and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it is caught ahead of the
                // IOException handler; a missing file therefore reports NOT_FOUND rather than
                // ERROR_LOADING.
                setStatus(PlaylistManagerStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time in arrival order. So a load,
     * then an expand, then a save run in that order, and each one sees the current playlist the
     * previous one set.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistManagerStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Intents without this extra get a nonzero default, so they are checked for
                // staleness, unlike those built by createLoadIntent.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A missing or empty name fails before any file access.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // A cancel may show up through the flag, the loader state or the expander, and any
                // one of them turns the result into CANCELLED_LOADING.
                if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                    if (playlist != null) {
                        // send broadcast about loading done
                        if (playlist != null) {
                            Intent loadedIntent = new Intent(); 
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Made current before the broadcast, so receivers that call
                            // getCurrentPlaylist get this playlist.
                            setCurrentPlaylist(playlist);

                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        // send broadcast about error loading playlist
                        Intent notLoadedIntent = new Intent();
                        // The status attached here is whatever loadPlaylist set, such as STALE or
                        // NOT_FOUND, so receivers can tell a stale file from a missing one.
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // add extras to error intent
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());

                        // playlist filename
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);

                        // broadcast error
                        localBroadcastManager.sendBroadcast(notLoadedIntent);
                    }
                } else {
                    setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

            } else if (ACTION_EXPAND.equals(action)) {
                // Expands the current playlist with tracks from four string-array resources whose
                // ids come in the intent.
                setStatus(PlaylistManagerStatus.EXPANDING);

                // intent to reuse to broadcast 'done' message
                Intent expandedIntent = null;

                // get current playlist
                final Playlist playlist = Audioplayer_1602310680_79f05ab55c_PlaylistManager.getCurrentPlaylist();
                if (playlist == null) {
                    // oops, no current playlist, this should not happen
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // remember the playlist id
                String playlistId;
                playlistId = playlist.id;

                // get parameters from intent
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With the flag set, a null filename passes this check and savePlaylist then
                // reports ERROR_SAVING, while an empty filename skips the save entirely.
                final boolean saveAfterExpand = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // create new playlist with expanded tracks
                Playlist expandedPlaylist = null;

                // bail if cancelled
                if (cancelled) {
                    setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);

                    expandedPlaylist = null;
                    
                } else if (playlist != null) {
                    Resources resources = getResources();

                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {
                            // get embedded arrays
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            expander.author = playlist.author;
                            expander.website = playlist.website;
                            expander.description = playlist.description;
                            expander.copyright = playlist.copyright;

                            // expand
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                        }
                    }
                }

                // bail if cancelled
                if (expander != null && expander.isCancelled()) {
                    // Checked after expand returns, because a cancel from onStartCommand can flag
                    // the expander while expand is running.
                    setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;            
                } else if (expandedPlaylist != null) {
                    // send broadcast about expanding done
                    setStatus(PlaylistManagerStatus.EXPANDED);
                    // AudioService is told first; then, as in the load branch, the expanded
                    // playlist becomes current before the broadcast goes out.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        expandedIntent = new Intent(); // Intent to reuse to broadcast 'done' message
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(expandedPlaylist); 

                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        localBroadcastManager.sendBroadcast(expandedIntent);
                    }
                    // The save runs on this same worker thread after the expanded broadcast, so
                    // status moves from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                    if (saveAfterExpand) {
                        // save playlist
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else  {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current when this intent is handled, which is after
                // any load or expand queued ahead of it.
                setStatus(PlaylistManagerStatus.SAVING);

                // get file name from intent
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // get current playlist
                final Playlist playlist = Audioplayer_1602310680_79f05ab55c_PlaylistManager.getCurrentPlaylist(); 

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    /**
     * A null playlist, or a null or empty filename, fails with ERROR_SAVING and BROADCAST_ERROR
     * before any write. Otherwise the playlist is wrapped in a new loader kept in the loader
     * field, where cancel requests can reach it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistManagerStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // save playlist
            setStatus(PlaylistManagerStatus.SAVING);    
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            } else {
                try {
                    // An IOException from the write gives ERROR_SAVING and an error broadcast. On
                    // success, SAVED is stored before BROADCAST_PLAYLIST_SAVED goes out.
                    loader.save(this, filename);
                    setStatus(PlaylistManagerStatus.SAVED);

                    // create a broadcast to tell everyone it finished saving
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistManagerStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Called on the main thread for every start request, before super queues the intent for
     * onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // get action
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                // handled here on the main thread so a running task can be cancelled
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderCancelState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which again cancels any loader or
                // expander still running or waiting.
                this.stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, where onHandleIntent's ACTION_CANCEL
        // branch does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

}
