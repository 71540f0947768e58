/*
 * Runs playlist load, expand, save and cancel requests as an IntentService, and keeps the current
 * playlist in a static field that all requests and the static accessors share. Each step records
 * its status twice: in a volatile field that the broadcasts read, and in private shared
 * preferences that the static status checks read from any context. Results go out as local
 * broadcasts carrying the file name, the playlist id or the status name. Load reads a file and may
 * reject it as stale. Expand builds a new playlist from four string-array resources and can then
 * save it. Cancel is caught in onStartCommand, so it reaches work already running on the worker
 * thread.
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
 * An {@link IntentService} subclass for loading and saving playlists.
 */
public class Audioplayer_1602310685_83d3abcec7_PlaylistManager extends IntentService {
    public Audioplayer_1602310685_83d3abcec7_PlaylistManager() {
        super("Audioplayer_1602310685_83d3abcec7_PlaylistManager"); // Used to name the worker thread, important only for debugging.
    }





    /**
     * An {@link Intent} to start loading a playlist.
     *
     * @param context the calling context
     * @param fileName the name of the playlist
     * @return an intent to start loading a playlist
     */
    static Intent createLoadIntent(Context context, String fileName) {
        // A max age of 0 turns off the staleness check in loadPlaylist, so this intent accepts a
        // file of any age. An intent without the extra falls back to one day in onHandleIntent.
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1602310685_83d3abcec7_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, fileName);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }






    /**
     * Returns null when loading is cancelled or fails, or when the file is stale, missing or
     * unreadable. Each case except cancel leaves its own status. Only a fresh read reaches
     * AudioService.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeInMillis) {
        Playlist playlist = null;

        // The loader is kept in a field rather than a local so onStartCommand and onDestroy can
        // mark it cancelled while open or read runs.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before open, so the age is measured from the start of this
                // load.
                long now = System.currentTimeMillis();

                playlistLoader.open(this, fileName);
                // On cancel this returns null without setting a status, so the status stays
                // LOADING until onHandleIntent records CANCELLED_LOADING.
                if (playlistLoader.isCancelled() || playlistLoader.hasError()) {
                    if (playlistLoader.hasError())
                        setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    return playlist;
                }
                // The file's age is now minus the loader's timestamp. With a one-day limit of
                // 86,400,000 ms and a timestamp 90,000,000 ms old, the age exceeds the limit and
                // the result is STALE. A timestamp in the future gives a negative age, which is
                // also treated as stale.
                long filelength = now - playlistLoader.timestamp;

                //if playlist is too old, get outta here
                if (maxAgeInMillis > 0)
                    if (filelength < 0 || filelength > maxAgeInMillis) {
                        setStatus(PlaylistManagerStatus.STALE);
                        return playlist;
                    }

                // The read happens only after the age check passes, so a stale file is opened but
                // its content is never read.
                playlist = playlistLoader.read(this);
                setStatus(PlaylistManagerStatus.FRESH);

                //If we've got a playlist, let the service know
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so its catch must come first
                // to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistManagerStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }









    /**
     * The prefix ends with a dot so action names can be appended to it. PREF_NAME drops that last
     * character to name the preferences file.
     */
    public static String getActionPrefix() {
        return "com.zenbevex.family.Audioplayer_1602310685_83d3abcec7.PlaylistManager.";
    }




    private static final String ACTION_PREFIX = getActionPrefix();
    /**
     * Extra keys use their own shorter prefix, separate from the action prefix.
     */
    private static final String EXTRA_PREFIX = "com.zenbevex.family.PlaylistManager.";




    /**
     * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
     * hence volatile.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
    /**
     * Set only in onStartCommand and never cleared in this code. Once set, every later load or
     * expand handled by this instance reports cancellation.
     */
    private volatile boolean cancelled;




    /**
     * Static, so it outlives a single service instance and is shared with the accessors. Expand
     * reads it, a successful load or expand replaces it, and save writes it.
     */
    private static Playlist loadedPlaylist;


    //The bundle keys
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /**
     * Holds a long. When it is absent, onHandleIntent uses milliSecsPerDay, and any value of 0 or
     * less disables the age check.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";


    //The intent actions for the handler
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";


    //The broadcast actions
    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";


    //Default maximum age of a loaded playlist
    private static final long milliSecsPerDay = 86400000L;


    //The preference names
    private static final String PREF_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);


    //The preference keys
    private static final String PREF_STATUS = "STATUS";


    //The broadcaster
    private LocalBroadcastManager broadcaster;





    /**
     * A null playlist, or a null or empty file name, skips the write and goes straight to
     * ERROR_SAVING with an error broadcast. So do IOExceptions from the write.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        boolean creationError = false;

        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistManagerStatus.SAVING);
            // Replaces the field, so a cancel arriving during the save targets this loader.
            // onDestroy, however, leaves the loader alone while the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);   //use the same loader instance

            if (playlistLoader != null)
                try {
                    playlistLoader.save(this, fileName);

                    setStatus(PlaylistManagerStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                } catch (IOException ioe) {
                    creationError = true;
                    ioe.printStackTrace();
                }
        } else
            creationError = true;

        // The status must be set before broadcastError, because the broadcast reads the status
        // field for its EXTRA_STATUS value.
        if (creationError) {
            setStatus(PlaylistManagerStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }






    /**
     * The field feeds the broadcasts and the preferences feed the static readers. Going through
     * this method keeps the two in step.
     */
    private void setStatus(PlaylistManagerStatus status) {
        this.status = status;
        // The literal matches PREF_STATUS, the key that readStatus looks up.
        persistStatus("STATUS", status);
    }







    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(intent);
    }







    /**
     * commit writes synchronously on the worker thread, so the new status is stored by the time
     * setStatus returns.
     */
    private void persistStatus(String key, PlaylistManagerStatus value) {
        SharedPreferences preferences = this.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString(key, value.name());
                preferencesEditor.commit();
            }
        }
    }








    /**
     * Each caller sets the status first, since its name is taken from the field here. A null file
     * name or id is left out of the intent.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
            intent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }







    /**
     * Reads the persisted status rather than the field, so it works from any ContextWrapper
     * without a service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistManagerStatus.EXPANDING;
    }



    /**
     * Lets other code install a playlist that later expand and save requests will use.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }




    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }









    /**
     * True while a load or expand is in progress, as last persisted by setStatus.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistManagerStatus status = readStatus(contextWrapper);
        return (status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING);
    }







    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistManagerStatus status = readStatus(contextWrapper);
        return (status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING);
    }







    /**
     * Returns UNKNOWN when no status has been stored yet. persistStatus stores value.name(), which
     * valueOf maps back to the constant.
     */
    private static PlaylistManagerStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        if (preferences != null)
            if (preferences.contains(PREF_STATUS))
                status = PlaylistManagerStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistManagerStatus.UNKNOWN.name()));

        return status;
    }








    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast uses this manager. IntentService runs onCreate before onStartCommand
        // queues any request, so it is set in time.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }









    /**
     * The loader is not cancelled during SAVING, so a save in progress is not marked cancelled. A
     * waiting or running expander is always cancelled.
     */
    @Override
    public void onDestroy() {
        //Try to clean up
        if (status != PlaylistManagerStatus.SAVING)
            if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isWaiting()))
                playlistLoader.state = Playlist.PlaylistLoader.LoaderCancelState.CANCELLED;

        if (playlistExpander != null)
            if (playlistExpander.isWaiting() || playlistExpander.isRunning())
                playlistExpander.cancel();

        super.onDestroy();
    }







    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Persisting LOADING first makes isLoadingOrExpanding true for the whole load.
                setStatus(PlaylistManagerStatus.LOADING);

                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, milliSecsPerDay);

                // A missing or empty file name fails without touching the loader.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist loaded = loadPlaylist(fileName, maxAge);

                    // Cancellation is checked before the result. A playlist read successfully is
                    // still reported as cancelled if the flag was set meanwhile, even though
                    // loadPlaylist has already passed it to AudioService.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (loaded != null) {
                        // Was loaded
                        if (loaded != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static is set before the broadcast, so receivers that call
                            // getLoadedPlaylist see the new playlist.
                            loadedPlaylist = loaded;
                            loadedIntent.putExtra(EXTRA_FILENAME, fileName);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
                            broadcaster.sendBroadcast(loadedIntent);
                        }
                    } else {
                        // Was not loaded
                        Intent notLoadedIntent = new Intent();
                        // Carries the status loadPlaylist left behind, such as STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcaster.sendBroadcast(notLoadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistManagerStatus.EXPANDING);

                Playlist loaded = loadedPlaylist;

                if (loaded == null) {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String loadedPlaylistId = loaded.id;
                    // A missing id defaults to 0. getStringArray throws
                    // Resources.NotFoundException for an id that doesn't exist, so all four ids
                    // must be supplied.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty name turns saving off. A null name passes this test, and
                    // savePlaylist then fails it with ERROR_SAVING.
                    boolean saveAfterExpanding =
                            !("".equals(fileName)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expanded = null;

                    if (cancelled) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loaded.id);
                    } else
                        //Do the expansion
                        if (loaded != null) {
                            Resources resources = getResources();

                            if (resources != null) {
                                // Stored in the field so onStartCommand can cancel it during
                                // expand.
                                playlistExpander = new Playlist.PlaylistExpander(loaded.id, loaded.title);

                                if (playlistExpander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    // The expanded playlist keeps the loaded one's folder, file
                                    // name, extension and MIME type.
                                    playlistExpander.folder = loaded.folder;
                                    playlistExpander.fileName = loaded.fileName;
                                    playlistExpander.extension = loaded.extension;
                                    playlistExpander.mimeType = loaded.mimeType;

                                    expanded =
                                            playlistExpander.expand(files, titles, descriptions, trackTypes)
                                                    .toPlaylist();
                                }
                            }
                        }

                    // A cancel during expansion takes precedence over any result it produced.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistManagerStatus.EXPANDED);

                        //Let the service know
                        AudioService.onPlaylistExpanded(expanded);

                        // Was expanded
                        if (expanded != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one, so later save and
                            // expand requests use it.
                            loadedPlaylist = expanded;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcaster.sendBroadcast(expandedIntent);
                        }

                        // Handle saving while we're at it
                        if (saveAfterExpanding)
                            savePlaylist(expanded, fileName);
                    } else {
                        setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself. This first call covers the time before it
                // runs.
                setStatus(PlaylistManagerStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                //Nothing to do here
            }
        }
    }








    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued. That lets a cancel
        // reach the request that is running now, instead of waiting behind it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null)
                playlistLoader.state = Playlist.PlaylistLoader.LoaderCancelState.CANCELLED;

            if (playlistExpander != null)
                playlistExpander.cancel();

            // Stopping the service leads to onDestroy, which repeats the cancel for a loader or
            // expander still waiting or running.
            stopSelf();
        }

        // Queues the intent, including a cancel intent, which onHandleIntent then treats as a
        // no-op.
        return super.onStartCommand(intent, flags, startId);
    }
}
