/*
 * Shows an audio playlist in a list and drives playback through a bound AudioService, while a
 * bound AudioCacheService tracks which tracks have downloaded copies on disk. The playlist is
 * built straight from resource arrays, or it is loaded, expanded and saved through the playlist
 * manager service, whose answers arrive as local broadcasts. Buttons, list clicks and context-menu
 * groups become intents or calls to the two services. Four receivers, registered in onStart and
 * removed in onStop, carry playback, cache and playlist events back into the title, the seek bar,
 * the play and pause buttons and the list rows. The fields playlist, audioService and
 * audioCacheService are shared by the receivers, the service connections and the background
 * CacheSyncTask, and each may be null until its connection or load has finished. Shuffle and
 * repeat modes live in a private preferences file, list position in activity preferences, and
 * track-info dialog state in the saved instance bundle.
 */
package com.zenbevex.family;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener and its own playlist item and context-menu listener, so
 * the buttons and the adapter call straight into onClick, onItemClick and onCreateContextMenu
 * below.
 */
public class Audioplayer_1602310680_79f05ab55c extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.PlaylistContextListener {

    /**
     * Key under which the shuffle mode's enum name is stored in the PREF_FILE_NAME preferences.
     * loadSavedShuffleMode reads it and setShuffleMode writes it.
     */
    private final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Key under which the repeat mode's enum name is stored. loadSavedRepeatMode reads it and
     * setRepeatMode writes it with a synchronous commit.
     */
    private final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Name of the private SharedPreferences file that holds both mode keys. It is kept apart from
     * the per-activity preferences that saveListPosition uses for scroll position and player
     * state.
     */
    private final String PREF_FILE_NAME = "com.zenbevex.family.AudioActivity";

    private static boolean enabledByDefault = true;
    /**
     * Static, so every instance shares one helper; isParentReachable asks it whether a parent
     * screen can be reached.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    /**
     * Looked up again on each refreshPlaybackState and cleared in onStop, so it is null while the
     * activity is stopped. Its maximum is the service duration, and its progress is a position in
     * the same units.
     */
    private SeekBar seekBar;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * List shown in the RecyclerView. A playlist manager broadcast can replace it with a loaded or
     * expanded list, and the service connection can replace it with the service's own instance
     * when both hold equal playlists.
     */
    private Playlist playlist;
    private CacheSession cacheSession;
    /**
     * -1 means no toolbar theme has been chosen yet; onCreate then fills in the default. The theme
     * name is the fallback text when sharing.
     */
    int toolbarTheme = -1;
    /**
     * Set true when the instance is retained across a configuration change and reset to false in
     * each onPause.
     */
    private boolean retainingInstance;

    /**
     * Vertical scroll offset of the track-info dialog. onSaveInstanceState captures it from the
     * dialog's scroll view, onCreate restores it, and refreshTrackInfoViews applies it. It is
     * reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Text for the sections of the track-info dialog. populateTrackInfo fills these fields,
     * refreshTrackInfoViews hides any section whose text is null or empty, and all of them pass
     * through the saved bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Set when showRefreshAction runs before the refresh menu item exists, so onCreateOptionsMenu
     * can expand the action once the menu is built. hideRefreshAction clears it, and it is saved
     * across recreation.
     */
    private boolean progressWhenReady;
    /**
     * True from the moment dialog 2 is shown until its OK button or a cancel closes it. It gates
     * refreshTrackInfoViews and the saved scroll offset, and in onCreate it forces a maximum
     * playlist age of zero.
     */
    boolean showingTrackInfo;

    /**
     * Whether the options menu keeps its refresh item. It follows playlistExpandable and is saved
     * across recreation.
     */
    private boolean refreshNeeded;
    /**
     * Result of Playlist.isExpandable over the track type and file arrays. It chooses between
     * going through the playlist manager service and building the list directly from resources,
     * and onStop uses it to decide whether to save the list.
     */
    private boolean playlistExpandable;
    /**
     * The options menu's refresh item. It is null until onCreateOptionsMenu runs, and stays null
     * when that item is removed.
     */
    private MenuItem refreshMenuItem;

    /**
     * Cached title view. It is set to null after playback starts and in onStop, so setTrackTitle
     * looks the view up again; while it is null, refreshPlaybackState also rewrites the title.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text passed to setTrackTitle. It is saved so the title survives recreation, and the
     * receivers compare it with the no-track string to decide whether to blank the title.
     */
    private String statusText;

    /**
     * Sound request waiting for a permission: the context-menu group (1 ringtone, 2 notification,
     * 3 alarm) and the row index. -1 in either field means nothing is pending, and every
     * permission outcome resets both.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * True only on a fresh start that did not come from the notification. Whichever of the service
     * connection and refreshPlaylistView first finds both a playlist and a service handles it,
     * then clears it.
     */
    private boolean shouldAutoPlay;

    /**
     * Re-read from PodcastPreferences on each onStart.
     */
    private PlayerSource playerType = PlayerSource.STREAM;

    /**
     * The running cache sync, if any. startCacheSync cancels the previous task before it starts a
     * new one, so at most one runs; onStop cancels the task and clears this field.
     */
    private CacheSyncTask cacheTask;
    /**
     * Reused by showToast, so quick mode changes replace the message on screen instead of queueing
     * more toasts.
     */
    private Toast toast = null;

    /**
     * Color for the play, pause, previous and next icons and for the title and time texts.
     * applyColors replaces it with the toolbar swatch or the theme's foreground color.
     */
    private int accentColor = -536870913;
    /**
     * Color for the shuffle and repeat icons when their mode is off. applyColors derives it from
     * accentColor through the toolbar style, or sets it equal to accentColor.
     */
    private int secondaryColor = -536870913;
    /**
     * Primary swatch color; onToolbarSwatchReady paints the music controls background with it.
     */
    private int toolbarColor;

    /**
     * serviceBinding is set when a bind is requested and serviceBound once the connection arrives.
     * onStart binds only when both are false, so no second bind goes out while one is pending;
     * onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches. Each context-menu sound or share entry is offered, and acted on, only
     * while its switch is true; shareActionEnabled decides whether share is pinned to the toolbar
     * or removed from the menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Bound playback service. It is null until onServiceConnected and again after onDestroy, so
     * every use checks it first or goes through isPlayingThisPlaylist.
     */
    private AudioService audioService;
    /**
     * Bound cache service. While it is null, the context-menu download and cancel actions send
     * intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Each receiver field is non-null only between its registration in onStart and its removal in
     * onStop; the null checks there keep registration to once per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Visibility the blink runnable applies to the current-time text on its next tick; it flips on
     * every tick.
     */
    private boolean blinkVisible = false;

    /**
     * Background request behind the track-info dialog. It is non-null while a fetch runs, is
     * cancelled by the progress dialog's cancel and by onDestroy, and is cleared when results
     * arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Saved and restored with the instance state. hasNewHtml compares a stream address with it to
     * decide whether stream statistics are fetched again. volatile makes a write on one thread
     * visible to reads on others.
     */
    volatile String lastBadHtml;
    /**
     * Item whose info dialog 3 is loading. It is set before showDialog(3) and read by
     * onPrepareDialog, stored as a parcelable in onSaveInstanceState, and cleared once the info is
     * shown or loading ends.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * Created while the activity is being built on the main thread, so runnables posted to it run
     * there; task callbacks use it to show dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Process-local broadcast manager that all four receivers register with. onCreate sets it
     * before onStart can use it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Content view of dialog 2, inflated in onCreateDialog. refreshTrackInfoViews fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Display rotation captured at the end of onCreate; -1 until then.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 when that extra is
     * absent. Whichever of the service connection and refreshPlaylistView handles it first
     * consumes it once.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * On connect, the UI is synced to the service and the two playlists are reconciled. If the
     * service holds a non-empty list equal to the local one, the local field takes the service's
     * instance. If the service has no list or an empty one, the local list is pushed to it. Any
     * pending auto-play is then run.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The cast assumes the binder is the ServiceBinder type that holds the service in
            // serviceRef; audioService is still null-checked below.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            serviceBound = true;
            PlaylistAdapter adapter;

            // Redraws the seek bar, times, title and buttons from the service before the playlist
            // checks below, which may still replace the adapter's list.
            refreshPlaybackState();

            // A paused session of this playlist starts the blinking time text again, as the
            // receiver does for a Paused broadcast.
            if ((audioService != null) &&
                isPlayingThisPlaylist() &&
                (audioService.getState() == AudioService.PlaybackState.Paused))
            {
                startTimeBlink();
            }

            if ((playlist != null) && (audioService != null))
            {
                Playlist audioServicePlaylist = audioService.getPlaylist();

                // An empty service playlist counts as none, so in that case the else branch pushes
                // the local list to the service.
                if ((audioServicePlaylist != null) && (audioServicePlaylist.size() != 0))
                {
                    // When the two lists are equal, the activity adopts the service's instance, so
                    // both sides hold the same object and the adapter is pointed at it.
                    if (playlist.isSamePlaylist(audioServicePlaylist))
                    {
                        playlist = audioServicePlaylist;

                        // Every hand-off in this class writes playlistIndex 0 and turns auto-play
                        // off before any play request is sent.
                        audioService.playlistIndex = 0;
                        audioService.setAutoPlay(false);

                        adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }
                else
                {
                    // The local playlist becomes the service's playlist only because the service
                    // had none or an empty one; a non-empty, different service playlist is left
                    // alone.
                    audioService.setPlaylist(playlist);
                    audioService.playlistIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A track asked for by the launching intent outranks plain auto-play of track 0,
                // and either request is consumed so it runs once. Example: AutoPlayTrack=3 plays
                // track 3, then the index goes back to -1 and shouldAutoPlay to false.
                if (autoPlayTrackIndex >= 0)
                {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    shouldAutoPlay = false;
                }
                else if (shouldAutoPlay)
                {
                    playTrack(0);
                    shouldAutoPlay = false;
                }
            }

            // Shows the current shuffle and repeat modes in the indicator icons once the service,
            // a source for both modes, is known.
            updateModeIcons();
        }

        // Only the bound flag changes here; the other fields keep their values.
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * On connect, the cache service is pointed at its data files and a sync of the list's cache
     * state begins. On disconnect, the bound flag and cacheSession are cleared.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // The file switch comes before loadCache, and both come before startCacheSync, so the
            // sync starts only after both files are set.
            audioCacheService.switchCurrentFile("audio_cache.dat");
            audioCacheService.loadCache("Audioplayer_1602310680_79f05ab55c_cache.dat");

            // Replaces any sync already running with one that can now use the bound cache service.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheSession = null;
        }
    };

    // Makes the current time text blink while playback is paused
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // Each tick toggles the text between visible and invisible. stopTimeBlink forces it
            // visible afterwards, because the timer can stop during an invisible phase.
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once per run and posts itself again one second later while the
     * service is playing. The chain therefore ends by itself at the first run after playback
     * pauses or stops.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();

                    // -1 means the service has no position. The bar is then given -1, which it
                    // clamps to its minimum, and the text shows 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);

                        String timeText = TimeFormat.format(position);

                        setCurrentTimeText(timeText);
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Rescheduling goes through the seek bar, so the chain is tied to this bar's
                    // view.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Handles the playlist manager's answers. A loaded or expanded list replaces the local one and
     * is passed to the service. A failed load starts an expansion from resources, and an expansion
     * error only stops the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.zenbevex.family.Audioplayer_1602310680_79f05ab55c.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field changes. It is true when the service has no
                // list, or plays one equal to the old local list; only then is the service given
                // the new list below.
                boolean isSamePlaylist = (audioService != null) &&
                                         ((audioService.getPlaylist() == null) ||
                                          audioService.getPlaylist().isSamePlaylist(playlist));
                // The current modes are read before the swap, so the loaded list takes the user's
                // present shuffle and repeat choice, not the values it was saved with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audioplayer_1602310680_79f05ab55c_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // adoptPlaylist may carry the service's current track index into the new list
                    // and give the list to the service.
                    adoptPlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIcons();
                    // Only a load saves here. The expansion request already asks the manager to
                    // save once it has expanded.
                    savePlaylistToFile();

                    // Repeats the hand-off for a service that followed the old list, resetting
                    // playlistIndex to 0.
                    if (isSamePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playlistIndex = 0;
                    }

                    refreshPlaybackState();

                    if ((audioService != null) &&
                        isPlayingThisPlaylist() &&
                        (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        startTimeBlink();
                    }
                }

            }
            else if ("com.zenbevex.family.Audioplayer_1602310680_79f05ab55c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved list was found, so a new one is built from the resource arrays
                // through the manager service.
                startPlaylistExpansion();
            }

            else if ("com.zenbevex.family.Audioplayer_1602310680_79f05ab55c.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean isSamePlaylist = (audioService != null) &&
                                         ((audioService.getPlaylist() == null) ||
                                          audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audioplayer_1602310680_79f05ab55c_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    adoptPlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIcons();

                    if (isSamePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playlistIndex = 0;
                    }
                }

                // The refresh indicator is stopped whether or not a new list arrived.
                hideRefreshAction();
            }

            else if ("com.zenbevex.family.Audioplayer_1602310680_79f05ab55c.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }

            else if ("com.zenbevex.family.Audioplayer_1602310680_79f05ab55c.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusParameter = intent.getStringExtra("com.zenbevex.family.PlaylistManager.extra.STATUS");

                if (statusParameter != null)
                {
                    // valueOf throws if the extra is not the name of a PlaylistManagerStatus
                    // constant.
                    PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusParameter);

                    switch (status)
                    {
                        case ERROR_EXPANDING:

                            hideRefreshAction();

                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Any cache status change or deletion redraws every row, so the download markers follow the
     * cache.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // recyclerView is set in onCreate, before onStart registers this receiver, so it is
            // non-null here.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Applies playback broadcasts to the controls only while the service plays a list equal to
     * this one; events from other playlists are ignored entirely.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            RecyclerView.Adapter adapter;

            // This guard also guarantees that audioService is non-null for the cases below.
            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.zenbevex.family.broadcast.STATE_CHANGED".equals(action))
            {
                String stateParameter = intent.getStringExtra("com.zenbevex.family.extra.STATE");
                intent.getIntExtra("com.zenbevex.family.extra.PLAYER_TYPE", 0);

                // valueOf throws if the state extra is null or not the name of a PlaybackState
                // constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateParameter);

                switch (state)
                {
                    // Preparing shows the pause button early and resets the position to 0:00,
                    // ahead of the first progress update.
                    case Preparing:

                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getTrackTitle());
                        }

                        updatePlayPauseVisibility(true);
                        stopTimeBlink();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        break;

                    // On stop the bar and time go back to zero and the title is blanked, unless it
                    // already shows the no-track text.
                    case Stopped:

                        resetSeekBar();
                        updatePlayPauseVisibility(false);
                        stopTimeBlink();

                        if ((statusText != null) && (statusText.equals(getString(R.string.no_track)) == false))
                        {
                            setTrackTitle("");
                        }
                        break;

                    // Playing re-reads the duration and position and restarts the once-per-second
                    // progress updater through refreshPlaybackState.
                    case Playing:

                        refreshPlaybackState();

                        updatePlayPauseVisibility(true);
                        stopTimeBlink();

                        break;

                    // Paused keeps the last position on screen, but makes it blink.
                    case Paused:

                        updatePlayPauseVisibility(false);
                        startTimeBlink();

                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change, so the row marked as playing follows
                // the service.
                adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }

            else if ("com.zenbevex.family.broadcast.POSITION_CHANGED".equals(action))
            {
                // Updates both the bar and the time text straight from the broadcast, without
                // asking the service.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.zenbevex.family.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            }

            else if ("com.zenbevex.family.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // This local statusText hides the field of the same name; the field is reached
                // below through the outer-class reference.
                String statusText = intent.getStringExtra("com.zenbevex.family.extra.NOW_PLAYING_TEXT");

                // Empty text shows the no-track string. A non-empty text that arrives while
                // playback is stopped becomes blank unless no-track is already showing, which
                // matches the Stopped case above.
                if ((statusText == null) || (statusText.length() == 0))
                {
                    statusText = getString(R.string.no_track);
                }
                else
                {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped))
                    {
                        if ((Audioplayer_1602310680_79f05ab55c.this.statusText != null) &&
                            (Audioplayer_1602310680_79f05ab55c.this.statusText.equals(getString(R.string.no_track)) == false))
                        {
                            statusText = "";
                        }
                    }
                }

                setTrackTitle(statusText);
            }

            else if ("com.zenbevex.family.broadcast.TRACK_CHANGED".equals(action))
            {
            }

            else if ("com.zenbevex.family.broadcast.ERROR".equals(action))
            {
                // A service error message replaces the title; a broadcast without a message leaves
                // the title as it is.
                String errorMessage = intent.getStringExtra("com.zenbevex.family.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.zenbevex.family.SetRingtoneService.RINGTONE_SET".equals(action))
            {

            }
            else if ("com.zenbevex.family.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Background pass that reconciles each playlist item's cache entry with the files on disk and
     * with the service's current item. It returns true when any entry changed, so that
     * onPostExecute redraws the list. host must be set before execute, as startCacheSync does. The
     * cache service is called from the background thread.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audioplayer_1602310680_79f05ab55c host;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean isSamePlaylist;
            boolean cacheAllowed;
            boolean autoDownloadAllowed;
            boolean updateRequired;
            boolean isCached;

            // Stays false when there is no playlist or no cache service, so nothing is redrawn.
            updateRequired = false;

            if ((host.playlist != null) && (host.audioCacheService != null))
            {
                // A cache file counts as present only while caching is allowed. With caching off,
                // every flagged or downloaded entry is treated as not cached.
                cacheAllowed = NetworkPrefs.isCachingAllowed();
                autoDownloadAllowed = NetworkPrefs.isAutoDownloadAllowed();

                // With a bound playback service, the pass also tracks which item is current;
                // without one, the else branch only checks whether files exist.
                if (host.audioService != null)
                {
                    AudioItem currentItem;

                    isSamePlaylist = host.playlist.isSamePlaylist(host.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is used as the
                    // current item, so no row is treated as current.
                    currentItem = (isSamePlaylist) ? host.audioService.getCurrentItem() : AudioItem.empty();
                    int numItems = host.playlist.size();

                    // isCancelled is checked on every step, so a newer sync or onStop can end the
                    // loop early.
                    for (int i = 0; (i < numItems) && (isCancelled() == false); i++)
                    {
                        AudioItem playlistItem = host.playlist.getItem(i);

                        if (playlistItem != null)
                        {
                            String fromUri = playlistItem.uri;
                            boolean isCurrentItem = playlistItem.isSameItem(currentItem);
                            CacheItem cacheItem;
                            CacheItem.Status cacheStatus;

                            if (host.audioCacheService.isInCache(fromUri))
                            {
                                cacheItem = host.audioCacheService.getCacheItem(fromUri);
                                // A flagged entry whose file is missing, or whose caching is no
                                // longer allowed, loses its flag.
                                if (cacheItem.flagged)
                                {
                                    isCached = cacheAllowed && isCachedFileAvailable(host, cacheItem.fileName);

                                    if (!isCached)
                                    {
                                        host.audioCacheService.setItemFlag(fromUri, false);
                                        updateRequired = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                                {
                                    isCached = cacheAllowed && isCachedFileAvailable(host, cacheItem.fileName);

                                    if (isCached == false)
                                    {
                                        host.audioCacheService.setItemStatus(fromUri, CacheItem.Status.NONE);
                                    }
                                    else
                                    {
                                        host.audioCacheService.setItemFlag(fromUri, true);
                                    }

                                    updateRequired = true;
                                }

                                cacheStatus = cacheItem.status;

                                // A queued entry starts downloading only when auto-download is
                                // allowed and the item is a downloadable file that is not a live
                                // stream.
                                if (autoDownloadAllowed &&
                                    (cacheStatus == CacheItem.Status.QUEUED))
                                {
                                    if (playlistItem.isDownloadable() &&
                                            (playlistItem.type.isLiveStream() == false))
                                    {
                                        host.audioCacheService.downloadFile(playlistItem.uri);
                                    }
                                }
                                else if ((cacheStatus == CacheItem.Status.PLAYING) ||
                                         (cacheStatus == CacheItem.Status.STREAMING))
                                {
                                    if ((isSamePlaylist == false) || (isCurrentItem == false))
                                    {
                                        host.audioCacheService.setItemStatus(fromUri, CacheItem.Status.STOPPED);
                                        updateRequired = true;
                                    }
                                }
                            }

                            // The current item of this list is marked STREAMING or PLAYING while
                            // the service plays, or PAUSED while it is paused; in any other state
                            // its status is left alone.
                            if (isSamePlaylist && isCurrentItem)
                            {
                                if (host.audioService.isPlaying())
                                {
                                    if (host.audioService.isStreaming())
                                    {
                                        host.audioCacheService.setItemStatus(fromUri, CacheItem.Status.STREAMING);
                                        updateRequired = true;
                                    }
                                    else
                                    {
                                        host.audioCacheService.setItemStatus(fromUri, CacheItem.Status.PLAYING);
                                        updateRequired = true;
                                    }
                                }
                                else if (host.audioService.isPaused())
                                {
                                    host.audioCacheService.setItemStatus(fromUri, CacheItem.Status.PAUSED);
                                    updateRequired = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the playback service, only file presence is reconciled; the status
                    // of no entry is changed for playback reasons.
                    int numItems = host.playlist.size();

                    for (int i = 0; (i < numItems) && (isCancelled() == false); i++)
                    {
                        AudioItem playlistItem = host.playlist.getItem(i);

                        if (playlistItem != null)
                        {
                            CacheItem cacheItem;

                            String fromUri = playlistItem.uri;

                            if (host.audioCacheService.isInCache(fromUri))
                            {
                                cacheItem = host.audioCacheService.getCacheItem(fromUri);

                                if (cacheItem.flagged)
                                {
                                    isCached = cacheAllowed && isCachedFileAvailable(host, cacheItem.fileName);

                                    if (!isCached)
                                    {
                                        host.audioCacheService.setItemFlag(fromUri, false);
                                    }
                                    else
                                    {
                                        // A flagged entry whose file is still present needs no
                                        // change, so continue skips setting updateRequired.
                                        continue;
                                    }

                                    updateRequired = true;
                                }
                                else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                                {
                                    isCached = cacheAllowed && isCachedFileAvailable(host, cacheItem.fileName);

                                    if (isCached == false)
                                    {
                                        host.audioCacheService.setItemStatus(fromUri, CacheItem.Status.NONE);
                                    }
                                    else
                                    {
                                        host.audioCacheService.setItemFlag(fromUri, true);
                                    }

                                    updateRequired = true;
                                }
                            }
                        }
                    }
                }
            }

            // Autoboxed to a Boolean; onPostExecute unboxes it.
            return updateRequired;
        }

        /**
         * Runs on the main thread. The adapter is redrawn only when the pass changed an entry and
         * the list view still exists.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            boolean updateRequired = ((Boolean) result);
            if ((isCancelled() == false) && (updateRequired) && (host.recyclerView != null))
            {
                RecyclerView.Adapter adapter = host.recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True only for a non-empty file name that exists in the cache service's directory; a null
     * service or a null name gives false.
     */
    private static boolean isCachedFileAvailable(Audioplayer_1602310680_79f05ab55c host, String fileName)
    {
        return (host.audioCacheService != null) &&
                (fileName != null) &&
                (fileName.length() > 0) &&
                (new File(host.audioCacheService.getCacheDirectory(), fileName).exists());
    }

    /**
     * True when the value is non-null and differs from lastBadHtml. A null value gives false, so
     * no fetch is started for it.
     */
    private boolean hasNewHtml(String html)
    {
        boolean isNewHtml = ((html != null) &&
                (html.equals(lastBadHtml) == false));

        return isNewHtml;
    }

    /**
     * Ends the loading state, then on the main thread replaces the progress dialog with the info
     * dialog. Dialog 3 is removed so it is built again next time, the fields are filled, the
     * scroll is reset to the top, and dialog 2 is shown.
     */
    void showTrackInfo(AudioItem item, ShoutcastInfo info)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);
                    populateTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * The info request is over: no task runs and no item waits for its info.
     */
    void dismissTrackInfoLoading()
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * Resets the stored scroll offset, so the info dialog opens at the top.
     */
    void prepareTrackInfoDialog()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Fills the dialog fields from the item and from optional stream statistics. Artist, album and
     * year are always blanked here, and the description always comes from the item.
     */
    private void populateTrackInfo(AudioItem item, ShoutcastInfo info)
    {
        String text;

        // info is compared by reference with ShoutcastInfo.empty(); either test failing gives the
        // plain title and an empty statistics section.
        if ((info != null) && (info != ShoutcastInfo.empty()))
        {
            // With stream info, the title becomes the item title, two line breaks and the stream
            // title. The statistics text lists status, current and unique listeners, peak, maximum
            // and bitrate, one per line.
            String eol = System.getProperty("line.separator");

            if (info.getStreamTitle().length() > 0)
            {
                trackInfoTitle = item.title + eol + eol + info.getStreamTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }

            // Any non-zero online value shows the online string; zero shows the offline string.
            int onlineText = (info.online != 0) ?
                               R.string.metadata_status_online :
                               R.string.metadata_status_offline;

            text =
                    getString(onlineText) + eol +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + eol +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + eol +
                            getString(R.string.metadata_bitrate, info.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            text = "";
        }

        trackInfoShoutcast = text;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Negative positions, such as a row that is no longer bound, are ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Makes position the current index in the local list, hands the list to the service, and sends
     * the service a play intent for that index. A bind is requested only when the service is not
     * yet bound. Nothing is sent when the adapter has no item at position or the service is null,
     * but the local index still changes.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is taken from the adapter, which may hold a different instance than the local
        // playlist if the two have drifted apart.
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;

        if ((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.playlistIndex = 0;
            audioService.setAutoPlay(false);

            // The intent targets the service's own class with its own play action, and the same
            // intent is passed to bindService when a bind is needed.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.zenbevex.family.extra.TRACK_INDEX", position);

            startService(intent);

            // Dropping the cached view makes setTrackTitle look it up again, and lets
            // refreshPlaybackState rewrite the title.
            titleView = null;

            // serviceBinding is set before the bind, so onStart will not bind a second time while
            // this bind is pending.
            if (serviceBound == false)
            {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlaybackState();
            }
        }
    }

    /**
     * Builds the menu for one row. Each entry's group id selects the action in
     * onContextItemSelected, and its item id carries the row position. An invalid position gives
     * an empty menu.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position)
    {
        if ((playlist != null) && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);

            if (item != null)
            {
                // Group 6 opens the track-info dialog and is offered only for a real item; a
                // missing item only gets a generic header.
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony; notification, alarm and share need only
            // their switches.
            if (ringtoneEnabled && hasPhone())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

            // Groups 11 to 19 are offered where onContextItemSelected acts on them: the download
            // entries for a downloadable file, pause, stop and restart for the playing row.
            if ((item != null) && item.isDownloadable() && (item.type.isLiveStream() == false))
            {
                // Without a cache service the status is NONE, so the row falls through to the two
                // download entries.
                CacheItem.Status cacheStatus = (audioCacheService != null) ?
                        audioCacheService.getCacheItem(item.uri).status : CacheItem.Status.NONE;

                // The row gets exactly one of three sets: delete the cached copy (13), cancel a
                // queued or running download (19), or download and play plus queue download (11
                // and 12).
                if ((audioCacheService != null) && audioCacheService.isDownloaded(item.uri))
                {
                    menu.add(13, position, 0, R.string.audio_context_menu_delete_cached_file);
                }
                else if ((audioCacheService != null) &&
                         ((cacheStatus == CacheItem.Status.QUEUED) || (cacheStatus == CacheItem.Status.DOWNLOADING)))
                {
                    menu.add(19, position, 0, R.string.audio_context_menu_cancel_download);
                }
                else
                {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_queue_download);
                }
            }

            // isPlayingThisPlaylist guarantees that audioService is non-null before isPlaying is
            // called. The playing row gets pause (16) or resume (15), plus stop (17) and restart
            // (18); any other row gets play (14).
            if (isPlayingThisPlaylist() && playlist.matchesIndex(position) &&
                (audioService.isPlaying() || audioService.isPaused()))
            {
                if (audioService.isPlaying())
                {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                }
                else
                {
                    menu.add(15, position, 0, R.string.audio_context_menu_resume);
                }

                menu.add(17, position, 0, R.string.audio_context_menu_stop);
                menu.add(18, position, 0, R.string.audio_context_menu_restart);
            }
            else
            {
                menu.add(14, position, 0, R.string.audio_context_menu_play);
            }
        }
    }

    /**
     * Sets the manager's current list to one built by an expander without resource arrays,
     * carrying the current modes and this class's name as its id. It then asks the manager service
     * to expand from the four resource arrays and save the result, and shows refresh progress.
     * Completion arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void startPlaylistExpansion()
    {
        Intent intent = new Intent("com.zenbevex.family.Audioplayer_1602310680_79f05ab55c.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audioplayer_1602310680_79f05ab55c_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

        playlistExpander.storageName = "Audioplayer_1602310680_79f05ab55c" + "/" + "playlist_0";
        playlistExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.playlistId = getClass().getName();

        // The list is set before startService, so it is in place by the time the expand request is
        // sent.
        Audioplayer_1602310680_79f05ab55c_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        intent.putExtra("com.zenbevex.family.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1602310680_79f05ab55c_track_files);
        intent.putExtra("com.zenbevex.family.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1602310680_79f05ab55c_track_titles);
        intent.putExtra("com.zenbevex.family.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1602310680_79f05ab55c_track_descriptions);
        intent.putExtra("com.zenbevex.family.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1602310680_79f05ab55c_track_types);

        intent.putExtra("com.zenbevex.family.PlaylistManager.extra.FILENAME", "Audioplayer_1602310680_79f05ab55c_playlist.json");
        intent.putExtra("com.zenbevex.family.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Shows refresh progress now, or leaves it to onCreateOptionsMenu when the menu item does
        // not exist yet.
        showRefreshAction();
    }

    /**
     * Binds the current playlist to the list view, creating the adapter on the first call. It then
     * restores the saved scroll, resyncs cache state, and runs any pending auto-play. A null
     * recyclerView ends the call at once.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audioplayer_1602310680_79f05ab55c));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // The saved scroll is restored right after the adapter gets its data, and the cache sync
        // then refreshes the row markers.
        restoreListPosition();
        startCacheSync();

        if ((playlist != null) && (audioService != null))
        {
            // A pending track plays only if the service is preparing, or is paused on a different
            // list; otherwise it is dropped. Example: with the service paused on this same list,
            // the pause is left alone and autoPlayTrackIndex just becomes -1.
            if (autoPlayTrackIndex >= 0)
            {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isPreparing() || (audioService.isPaused() && (isSamePlaylist == false)))
                {
                    playTrack(autoPlayTrackIndex);
                }

                autoPlayTrackIndex = -1;
            }
            else
            {
                // Plain auto-play follows the same rule with track 0. With neither request
                // pending, the method returns before shouldAutoPlay is touched.
                if (shouldAutoPlay)
                {
                    boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (audioService.isPreparing() || (audioService.isPaused() && (isSamePlaylist == false)))
                    {
                        playTrack(0);
                    }
                }
                else
                {
                    return;
                }
            }

            // Once both a playlist and a service exist, a pending auto-play is consumed whether or
            // not it actually played.
            shouldAutoPlay = false;
        }
    }

    /**
     * Runs a fresh CacheSyncTask over the list, in place of any still running.
     */
    private void startCacheSync()
    {
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
        }

        cacheTask = new CacheSyncTask();
        cacheTask.host = this;
        cacheTask.execute();
    }

    /**
     * Returns the private preferences file that holds the shuffle and repeat modes under a fixed
     * file name, separate from the per-activity preferences.
     */
    private SharedPreferences getAppPreferences()
    {
        SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);

        return prefs;
    }

    /**
     * Scrolls to the row stored by saveListPosition, or to the top when nothing was stored.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, together with the
     * playlist's player state and current index, in this activity's preferences. commit writes
     * synchronously. Nothing is stored before the layout manager exists.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // Only a row that is fully visible counts, so a half-scrolled top row is skipped and
            // the next one is restored.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisible == -1)
            {
                firstVisible = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisible);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode buttons. Play, pause and stop go to the service as intents.
     * Previous and next go to the service only while it plays this list; otherwise they move the
     * local selection and redraw the rows.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int viewId = v.getId();

            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    // Play always hands the local list to the service first, then starts at the
                    // list's current index, or 0 with no list.
                    audioService.setPlaylist(playlist);
                    audioService.playlistIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    int trackIndex = 0;

                    if (playlist != null)
                    {
                        trackIndex = playlist.getCurrentIndex();
                    }

                    intent.putExtra("com.zenbevex.family.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.zenbevex.family.extra.PLAYER_TYPE", 0);

                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }

            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(intent);
                }
            }

            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }
            }

            else if (viewId == R.id.prev)
            {
                // isPlayingThisPlaylist also guarantees that audioService is non-null for the
                // intent below.
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

                    startService(intent);
                }
                else
                {
                    // Without a matching session, previous only changes the local selection, and
                    // the redraw shows the new current row.
                    if (playlist != null)
                    {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }

            else if (viewId == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }

            else if (viewId == R.id.indicator_shuffle)
            {
                // The shuffle button toggles between the two modes and reports the new one in a
                // toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }

            else if (viewId == R.id.indicator_repeat)
            {
                // Repeat cycles from off to one track, to all tracks, and back to off, with a
                // toast for each step.
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Dispatches on the group id set in onCreateContextMenu, using the item id as the row
     * position. An id of -1 or an unknown group goes to the superclass. Every known group counts
     * as handled, even when its switch is off or its data is missing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Handle menu selection from the context menu

        boolean isHandled = false;
        int position = item.getItemId();

        if (position != -1)
        {
            int groupId = item.getGroupId();
            Intent intent;

            switch (groupId)
            {
                // The sound entries (1 ringtone, 2 notification, 3 alarm) first need the system
                // write-settings grant. Without it the type and row are parked and the user is
                // offered the settings screen, and onActivityResult carries on with request code
                // 50.
                case 1:

                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestSoundSetting(1, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, position);
                        }
                    }

                    isHandled = true;
                    break;

                case 2:

                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestSoundSetting(2, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, position);
                        }
                    }

                    isHandled = true;
                    break;

                case 3:

                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestSoundSetting(3, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, position);
                        }
                    }

                    isHandled = true;
                    break;

                case 4:

                    if (shareEnabled)
                    {
                        intent = null;

                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(position);

                            if (audioItem != null)
                            {
                                // The share text describes the chosen row, not the track that is
                                // playing; if it comes out empty, the toolbar theme's name is
                                // used.
                                String text = describeNowPlaying(audioItem);

                                if (text.length() == 0)
                                {
                                    text = getString(R.string.listening_to,
                                            ToolbarThemes.getName(this, toolbarTheme));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else
                            {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }

                    isHandled = true;
                    break;

                // Stores the item and opens the progress dialog; onPrepareDialog then starts the
                // fetch for this item.
                case 6:

                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null)
                        {
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }

                    isHandled = true;
                    break;

                // Download and play. The cache download is given a PendingIntent that later plays
                // this row through AudioService. The play intent carries the playlist id, the
                // manager's action prefix, the title when one exists, and a second PendingIntent
                // that reloads the saved playlist file.
                case 11:

                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);

                        if ((audioItem != null) && audioItem.isDownloadable() && (audioItem.type.isLiveStream() == false))
                        {
                            PendingIntent playFinishedIntent;
                            int playFinishedRequestCode;

                            // Each PendingIntent gets a fresh request code from
                            // RequestCodes.next(). With flags 0, the system returns any existing
                            // matching PendingIntent with its old extras.
                            playFinishedRequestCode = RequestCodes.next();

                            Playlist itemPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playFinishedIntentInternal = new Intent("com.zenbevex.family.audio.action.PLAY",
                                    null, this, AudioService.class);

                            playFinishedIntentInternal.putExtra("com.zenbevex.family.extra.TRACK_INDEX", position);
                            playFinishedIntentInternal.putExtra("com.zenbevex.family.extra.PLAYER_TYPE", 0);

                            if (itemPlaylist != null)
                            {
                                playFinishedIntentInternal.putExtra("com.zenbevex.family.extra.PLAYLIST_ID", itemPlaylist.id);
                            }

                            playFinishedIntentInternal.putExtra("com.zenbevex.family.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audioplayer_1602310680_79f05ab55c_PlaylistManager.getActionPrefix());

                            if ((title != null) && (title.isEmpty() == false))
                            {
                                playFinishedIntentInternal.putExtra("com.zenbevex.family.extra.TITLE", title);
                            }

                            // The reload intent names the same JSON file that the manager saves,
                            // so a later play can restore the list from disk.
                            Intent loadPlaylistIntentInternal = Audioplayer_1602310680_79f05ab55c_PlaylistManager.createLoadIntent(this,
                                    "Audioplayer_1602310680_79f05ab55c_playlist.json");

                            playFinishedIntentInternal.putExtra("com.zenbevex.family.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntentInternal, 0));

                            playFinishedIntent = PendingIntent.getService(this, playFinishedRequestCode, playFinishedIntentInternal, 0);

                            // If no PendingIntent is obtained, nothing is downloaded and a toast
                            // reports that the audio service could not be started.
                            if (playFinishedIntent != null)
                            {
                                if (audioCacheService != null)
                                {
                                    boolean addToQueue = false;
                                    boolean autoPlay = true;

                                    audioCacheService.download(audioItem.uri, addToQueue, autoPlay, playFinishedIntent);
                                }
                                else
                                {
                                    // Cache service not bound: ask it to download and play once the file is ready
                                    Intent downloadIntent = new Intent("com.zenbevex.family.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.zenbevex.family.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.zenbevex.family.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.zenbevex.family.extra.AUTOPLAY_INTENT", playFinishedIntent);

                                    startService(downloadIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    isHandled = true;
                    break;

                // Queue download. A bound cache service downloads the file; otherwise an intent
                // asks AudioCacheService to download it with autoplay off.
                case 12:

                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);

                        if ((audioItem != null) && audioItem.isDownloadable() && (audioItem.type.isLiveStream() == false))
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadFile(audioItem.uri);
                            }
                            else
                            {
                                Intent autoDownloadIntent;
                                autoDownloadIntent = new Intent("com.zenbevex.family.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                autoDownloadIntent.putExtra("com.zenbevex.family.extra.FROM_URI", audioItem.uri);
                                autoDownloadIntent.putExtra("com.zenbevex.family.extra.AUTOPLAY", false);

                                startService(autoDownloadIntent);
                            }
                        }
                    }

                    isHandled = true;
                    break;

                // Deleting a cached copy needs a bound cache service; without one nothing happens,
                // but the item still counts as handled.
                case 13:

                    if ((playlist != null) && (audioCacheService != null))
                    {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null)
                        {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }

                    isHandled = true;
                    break;

                // Play (14) and resume (15) both go through playTrack for this row.
                case 14:

                case 15:

                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    isHandled = true;
                    break;

                // Pause and stop act only when this row is the current item of the list the
                // service plays; otherwise the selection is swallowed.
                case 16:

                    if ((audioService != null) && (playlist != null))
                    {
                        boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isPlayingThisTrack = isSamePlaylist && playlist.matchesIndex(position);

                        if (isPlayingThisTrack)
                        {
                            audioService.playlistIndex = 0;
                            audioService.setAutoPlay(false);

                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                            startService(intent);
                        }
                    }

                    isHandled = true;
                    break;

                case 17:

                    if ((audioService != null) && (playlist != null))
                    {
                        boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isPlayingThisTrack = isSamePlaylist && playlist.matchesIndex(position);

                        if (isPlayingThisTrack)
                        {
                            audioService.playlistIndex = 0;
                            audioService.setAutoPlay(false);

                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                            startService(intent);
                        }
                    }

                    isHandled = true;
                    break;

                // Restart seeks the playing row back to 0 and resets the cache service's stored
                // position for its path. For any other row, only the stored position is reset. The
                // rows are redrawn whenever something changed.
                case 18:

                    if ((audioService != null) && (playlist != null))
                    {
                        boolean isHandledInner = false;
                        boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isPlayingThisTrack = isSamePlaylist && playlist.matchesIndex(position);

                        if (isPlayingThisTrack)
                        {
                            audioService.playlistIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null)
                            {
                                audioCacheService.setPosition(playlist.getTrackPath(position), 0);
                            }

                            isHandledInner = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setPosition(playlist.getTrackPath(position), 0);

                            isHandledInner = true;
                        }

                        if (isHandledInner)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    isHandled = true;
                    break;

                // Cancel download. A bound cache service cancels directly; otherwise a DELETE
                // intent for this address is sent to AudioCacheService.
                case 19:

                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null)
                        {
                            if (audioCacheService == null)
                            {
                                intent = new Intent("com.zenbevex.family.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zenbevex.family.extra.FROM_URI", audioItem.uri);

                                startService(intent);
                            }
                            else
                            {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }

                    isHandled = true;
                    break;

                default:

                    isHandled = super.onContextItemSelected(item);
                    break;
            }
        }
        else
        {
            isHandled = super.onContextItemSelected(item);
        }

        return isHandled;
    }

    /**
     * Inflates the controls, wires the buttons, builds the list view and restores saved dialog and
     * menu state. It then either waits for a manager load already running, asks the manager to
     * load the saved expandable list, or builds a fixed list straight from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1602310680_79f05ab55c_activity_title);

        // The stub is replaced by the controls layout. setInflatedId with NO_ID lets the inflated
        // root keep the id from its layout, and the stub is hidden if nothing is inflated.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);

        if (musicControlsStub != null)
        {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);

            View controls = musicControlsStub.inflate();

            if (controls == null)
            {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Each button is optional: a missing one is simply left unwired, and the play and pause
        // fields stay null until looked up again later.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton stopButton = (ImageButton) findViewById(R.id.stop);

        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // recyclerView is assumed present in the layout, since other methods call it without a
        // null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        // A fresh activity takes the default theme here; its name is the fallback text for
        // sharing.
        if (toolbarTheme == -1)
        {
            toolbarTheme = ToolbarThemes.getDefaultTheme(this);
        }

        boolean gettingTrackInfo = false;

        // Restores dialog, title and menu state after recreation. A stored pending item marks a
        // track-info fetch that was under way, which also zeroes the playlist's maximum age below.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = (pendingTrackInfoItem != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A restored title is shown at once, before any service connects.
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        // The AutoPlayTrack extra asks for a specific track, and fromNotification suppresses
        // auto-play when the screen was opened from the playback notification.
        Intent intent = getIntent();

        if (intent != null)
        {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play only on a fresh start that did not come from the notification
        shouldAutoPlay = (savedInstanceState == null) && !fromNotification;

        // While the manager is already loading, only the expandable flags are recomputed, and only
        // on a fresh start; the refresh indicator is shown if it is expanding. The result arrives
        // by broadcast.
        if (Audioplayer_1602310680_79f05ab55c_PlaylistManager.isLoading(this))
        {
            if (savedInstanceState == null)
            {
                int trackTypesArrayResId = R.array.Audioplayer_1602310680_79f05ab55c_track_types;
                int trackFilesArrayResId = R.array.Audioplayer_1602310680_79f05ab55c_track_files;
                playlistExpandable = Playlist.isExpandable(this, trackTypesArrayResId, trackFilesArrayResId);
                refreshNeeded = playlistExpandable;
            }

            if (Audioplayer_1602310680_79f05ab55c_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }
        else
        {
            // Expandable lists go through the manager service, and all others are built here from
            // resources.
            int trackTypesArrayResId = R.array.Audioplayer_1602310680_79f05ab55c_track_types;
            int trackFilesArrayResId = R.array.Audioplayer_1602310680_79f05ab55c_track_files;

            playlistExpandable = Playlist.isExpandable(this, trackTypesArrayResId, trackFilesArrayResId);

            if (playlistExpandable)
            {
                refreshNeeded = true;

                // A saved playlist up to a day old is accepted unless track info is being shown or fetched
                long maxAgeMillisecs = ((showingTrackInfo == false) && (gettingTrackInfo == false))
                        ? 86400000L : 0L;

                // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which
                // makes the receiver start an expansion.
                Intent loadPlaylistIntent = new Intent("com.zenbevex.family.Audioplayer_1602310680_79f05ab55c.PlaylistManager.action.LOAD",
                        null, this, Audioplayer_1602310680_79f05ab55c_PlaylistManager.class);

                loadPlaylistIntent.putExtra("com.zenbevex.family.PlaylistManager.extra.FILENAME",
                        "Audioplayer_1602310680_79f05ab55c_playlist.json");

                loadPlaylistIntent.putExtra("com.zenbevex.family.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
                startService(loadPlaylistIntent);
            }
            else
            {
                // A fixed list is built synchronously from the four resource arrays and shown at
                // once. The service may not be bound yet, in which case pending auto-play waits
                // for the connection.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.storageName = "Audioplayer_1602310680_79f05ab55c" + "/" + "playlist_0";

                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Audioplayer_1602310680_79f05ab55c_track_files,
                        R.array.Audioplayer_1602310680_79f05ab55c_track_titles,
                        R.array.Audioplayer_1602310680_79f05ab55c_track_descriptions,
                        R.array.Audioplayer_1602310680_79f05ab55c_track_types);

                resourceExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.playlistId = getClass().getName();

                playlist = resourceExpander.build();

                refreshPlaylistView();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        ContentHooks.onContentReady();

        // The default display's rotation is recorded in lastRotation.
        Display screen = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (screen != null)
        {
            lastRotation = screen.getRotation();
        }

        // -1 asks applyColors to take the accent color from the toolbar theme instead of a swatch.
        applyColors(-1);
    }

    /**
     * Builds the two managed dialogs. Dialog 2 shows track info and clears showingTrackInfo when
     * it is closed with OK or cancelled. Dialog 3 is an indeterminate progress dialog. Cancelling
     * it while a fetch runs cancels the fetch and removes the dialog, so it is built fresh next
     * time.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dlg = null;

        switch (id)
        {
            case 2:

                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dlg = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();

                break;

            case 3:

                // The progress dialog's cancel acts only when a fetch is running; otherwise it
                // just closes the dialog.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dlg = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });

                break;

            default:

                dlg = super.onCreateDialog(id);
                break;
        }

        return dlg;
    }

    /**
     * Share is pinned to the toolbar when enabled and removed otherwise. Refresh is kept only when
     * the list is expandable, and a refresh started before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled)
        {
            MenuItem menuItem = menu.findItem(R.id.share);

            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null)
                {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is captured here, so later calls to showRefreshAction and
        // hideRefreshAction can expand or collapse it.
        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressWhenReady)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        findViewById(R.id.contentAdLayout);
        ContentHooks.onContentReady();
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * the grant now exists, the parked sound request continues; otherwise it is dropped. Every
     * result still reaches the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if ((pendingPermissionType != -1) &&
                        (pendingTrackIndex != -1))
                {
                    requestSoundSetting(pendingPermissionType, pendingTrackIndex);
                }
            }
            else
            {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stops a running info fetch and drops the service reference. Unbinding and receiver removal
     * already happened in onStop.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Toolbar and overflow actions. Anything not handled here goes to the superclass, and the
     * method returns true if either side handled it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle menu selections from the options menu

        boolean handled = false;

        switch (item.getItemId())
        {
            // This action only shows a toast.
            case R.id.goto_current_track:

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;

            case R.id.refresh:

                // Refresh saves the scroll position first, so the rebuilt list reopens at the same
                // place.
                saveListPosition();
                startPlaylistExpansion();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Repeat items are ignored when there is no playlist; handled then stays false and the
            // superclass sees them.
            case R.id.repeat_mode_all:

                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_off:

                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_single:

                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;

            // Share text prefers the service's current track, with its address added when the item
            // is remote; after that comes the local current item, and last the toolbar theme name.
            // Example: a remote playing item titled A gives the listening-to text for A, a space,
            // and its URI.
            case R.id.share:

                String text = "";

                if ((audioService != null) && audioService.hasTrack())
                {
                    String trackTitle = audioService.getTrackTitle();

                    if ((trackTitle != null) &&
                            (trackTitle.length() > 0) &&
                            (trackTitle.equals(getString(R.string.no_track)) == false))
                    {
                        text = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if ((audioItem != null) && audioItem.isRemote())
                    {
                        if (text.length() > 0)
                        {
                            text += " ";
                        }

                        text += audioItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    text = describeNowPlaying(playlist.getCurrentItem());
                }

                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to, ToolbarThemes.getName(this, toolbarTheme));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(intent);

                handled = true;
                break;

            // Shuffle items leave handled false, so the superclass is also called for them.
            case R.id.shuffle_mode_off:

                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:

                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Stop is reported as handled even when no service is bound.
            case R.id.stop:

                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(stopIntent);
                }

                handled = true;
                break;

            default:
                break;
        }

        if ((handled == false) && (super.onOptionsItemSelected(item) != true))
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * Saves the list position on every pause, so a later restore or refresh reopens there.
     * retainingInstance goes back to false here, and only a retained configuration change sets it
     * again.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    /**
     * Fills dialog 2's views from the trackInfo fields; a section shows only when it has text.
     */
    void refreshTrackInfoViews()
    {
        if (showingTrackInfo && (trackInfoView != null))
        {
            TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);

            if (titleView != null)
            {
                // An empty or missing title shows the no-title string instead.
                String dialogTitle = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
                        trackInfoTitle : getString(R.string.track_has_no_title);

                titleView.setText(dialogTitle);
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);

            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

            // Each of the artist, album, year, stream and description sections shows or hides its
            // heading, divider and text together, depending on whether its field has text.
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
            {
                if (artistHeading != null)
                {
                    artistHeading.setVisibility(View.VISIBLE);
                }

                if (artistLine != null)
                {
                    artistLine.setVisibility(View.VISIBLE);
                }

                if (artistText != null)
                {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (artistHeading != null)
                {
                    artistHeading.setVisibility(View.GONE);
                }

                if (artistLine != null)
                {
                    artistLine.setVisibility(View.GONE);
                }

                if (artistText != null)
                {
                    artistText.setVisibility(View.GONE);
                }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);

            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
            {
                if (albumHeading != null)
                {
                    albumHeading.setVisibility(View.VISIBLE);
                }

                if (albumLine != null)
                {
                    albumLine.setVisibility(View.VISIBLE);
                }

                if (albumText != null)
                {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (albumHeading != null)
                {
                    albumHeading.setVisibility(View.GONE);
                }

                if (albumLine != null)
                {
                    albumLine.setVisibility(View.GONE);
                }

                if (albumText != null)
                {
                    albumText.setVisibility(View.GONE);
                }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);

            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

            if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
            {
                if (yearHeading != null)
                {
                    yearHeading.setVisibility(View.VISIBLE);
                }

                if (yearLine != null)
                {
                    yearLine.setVisibility(View.VISIBLE);
                }

                if (yearText != null)
                {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (yearHeading != null)
                {
                    yearHeading.setVisibility(View.GONE);
                }

                if (yearLine != null)
                {
                    yearLine.setVisibility(View.GONE);
                }

                if (yearText != null)
                {
                    yearText.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);

            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
            {
                if (shoutcastHeading != null)
                {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }

                if (shoutcastLine != null)
                {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }

                if (shoutcastText != null)
                {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (shoutcastHeading != null)
                {
                    shoutcastHeading.setVisibility(View.GONE);
                }

                if (shoutcastLine != null)
                {
                    shoutcastLine.setVisibility(View.GONE);
                }

                if (shoutcastText != null)
                {
                    shoutcastText.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
            {
                if (descriptionHeading != null)
                {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }

                if (descriptionLine != null)
                {
                    descriptionLine.setVisibility(View.VISIBLE);
                }

                if (descriptionText != null)
                {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    // The saved scroll is applied in a posted runnable, after the new text has
                    // been laid out, because before layout the view has nothing to scroll.
                    ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                    if (scroll != null)
                    {
                        scroll.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                scroll.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else
            {
                if (descriptionHeading != null)
                {
                    descriptionHeading.setVisibility(View.GONE);
                }

                if (descriptionLine != null)
                {
                    descriptionLine.setVisibility(View.GONE);
                }

                if (descriptionText != null)
                {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * For dialog 2, refreshes the views. For dialog 3, starts the fetch for pendingTrackInfoItem:
     * stream statistics for a live stream with a new address, tag reading from an asset file
     * descriptor for an asset, or tag reading from the address for anything else. A missing item
     * posts an error task instead.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dlg)
    {
        super.onPrepareDialog(id, dlg);

        switch (id)
        {
            case 2:

                refreshTrackInfoViews();

                break;

            case 3:

                final AudioItem audioItem = pendingTrackInfoItem;

                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        // A live stream whose address equals lastBadHtml skips the fetch, and the
                        // dialog shows no stream statistics.
                        if (hasNewHtml(audioItem.uri))
                        {
                            pendingTrackInfoItem = audioItem;

                            ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new TrackResultCallback(this, audioItem));

                            trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{audioItem.uri});
                        }
                        else
                        {
                            showTrackInfo(audioItem, ShoutcastInfo.empty());
                        }
                    }
                    else
                    {
                        pendingTrackInfoItem = audioItem;

                        // Both tag readers report through this listener, which passes the
                        // TrackInfo to a dialog callback for this item.
                        final ActivityDialogTask.OnResultListener resultListener =
                                new ActivityDialogTask.OnResultListener()
                                {
                                    @Override
                                    public final void onResult(Object result)
                                    {
                                        new TrackInfoDialogCallback(Audioplayer_1602310680_79f05ab55c.this, audioItem)
                                                .onTrackInfoLoaded((TrackInfo) result);
                                    }
                                };

                        if (audioItem.isAsset())
                        {
                            ReadTagsTask assetTask = new ReadTagsTask(resultListener);
                            trackInfoTask = assetTask;

                            try
                            {
                                // An asset inside a playlist folder is opened as folder/name, and
                                // with no folder the name is used as it is. Example: folder audio
                                // and name a.mp3 open audio/a.mp3.
                                String fileName = audioItem.uri;
                                String folder = playlist.folder;
                                String path = ((folder != null) && ("".equals(folder) == false)) ?
                                        folder + "/" + fileName : fileName;

                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            }
                            catch (IOException e)
                            {
                                // openFd fails for a missing or compressed asset. The loading
                                // state is then cleared and ShowTrackDialogTask is posted for the
                                // item.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;

                                if (handler != null)
                                {
                                    handler.post(new ShowTrackDialogTask(this, audioItem));
                                }
                            }
                        }
                        else
                        {
                            ReadTagsTask urlTask = new ReadTagsTask(resultListener);
                            trackInfoTask = urlTask;
                            urlTask.execute(new String[]{audioItem.uri});
                        }
                    }
                }
                else
                {
                    // With no pending item, for example after a restore without one, an error task
                    // is posted instead of a fetch.
                    if (handler != null)
                    {
                        handler.post(new TrackInfoErrorTask(this));
                    }
                }

                break;
        }
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the current shuffle and
     * repeat modes. An unknown repeat mode checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleModeOption = menu.findItem(R.id.shuffle_mode);

        if (shuffleModeOption != null)
        {
            SubMenu shuffleModeMenu = shuffleModeOption.getSubMenu();

            if (shuffleModeMenu != null)
            {
                Playlist.ShuffleMode mode = getShuffleMode();

                int option = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                MenuItem shuffleOption = shuffleModeMenu.findItem(option);

                if (shuffleOption != null)
                {
                    shuffleOption.setChecked(true);
                }
            }
        }

        MenuItem repeatModeOption = menu.findItem(R.id.repeat_mode);

        if (repeatModeOption != null)
        {
            SubMenu repeatModeMenu = repeatModeOption.getSubMenu();

            if (repeatModeMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int option;

                switch (mode)
                {
                    case ONE_TRACK:

                        option = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:

                        option = R.id.repeat_mode_all;
                        break;

                    case OFF:
                    default:

                        option = R.id.repeat_mode_off;
                        break;

                }

                MenuItem repeatOption = repeatModeMenu.findItem(option);

                if (repeatOption != null)
                {
                    repeatOption.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound type from requestSoundSetting: 1 ringtone, 2 notification, 3
     * alarm. A grant sets the parked track as that sound.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:

                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case 2:

                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case 3:

                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:

                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The parked request is cleared whether or not the permission was granted.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * ContentHooks.onRestart runs only when the list is expandable.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            ContentHooks.onRestart();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that this instance is being kept across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info dialog state, the title and the refresh flags that onCreate restores.
     * The pending item is stored only when a fetch is under way.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The dialog's live scroll offset is captured only while it is showing; otherwise the last
        // stored value is not written.
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scroll = trackInfoView.findViewById(R.id.scrollview);

            if (scroll != null)
            {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers all four receivers, each guarded so a repeated start
     * neither binds nor registers twice. It then redraws the controls from whatever service state
     * is already known.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // playerType is read again on every start, so a change made elsewhere is picked up on
        // return.
        playerType = PodcastPreferences.getPlayerSource(this);

        if ((serviceBound == false) && (serviceBinding == false))
        {
            serviceBinding = true;

            // The START intent is used only for binding. BIND_AUTO_CREATE creates the service if
            // needed, and this call does not start it.
            Intent intent = new Intent("com.zenbevex.family.audio.action.START", null,
                    this, AudioService.class);

            intent.putExtra("com.zenbevex.family.extra.PLAYER_TYPE", 0);

            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache bind has no pending flag, so two starts close together can both request it
        // before the connection arrives.
        if (cacheBound == false)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            // Playback broadcasts: state, now-playing text, position, track change and error, all
            // handled by AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.zenbevex.family.broadcast.STATE_CHANGED");

            filter.addAction("com.zenbevex.family.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zenbevex.family.broadcast.POSITION_CHANGED");
            filter.addAction("com.zenbevex.family.broadcast.TRACK_CHANGED");
            filter.addAction("com.zenbevex.family.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Ringtone service results are received while the activity is started, and neither result
        // changes the screen.
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.zenbevex.family.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.zenbevex.family.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Every playlist manager answer, including the saved notice and errors, goes to
        // PlaylistManagerReceiver.
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.zenbevex.family.Audioplayer_1602310680_79f05ab55c.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.zenbevex.family.Audioplayer_1602310680_79f05ab55c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zenbevex.family.Audioplayer_1602310680_79f05ab55c.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zenbevex.family.Audioplayer_1602310680_79f05ab55c.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zenbevex.family.Audioplayer_1602310680_79f05ab55c.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Cache status changes and deletions both just redraw the rows.
        if (audioCacheServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.zenbevex.family.AudioCache.broadcast.STATUS_CHANGE");

            filter.addAction("com.zenbevex.family.AudioCache.broadcast.DELETED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        // With no service known yet, this shows the disabled, no-track state; onServiceConnected
        // refreshes again once the bind completes.
        refreshPlaybackState();
    }

    /**
     * Looks the seek bar up again. When the service plays this list, it enables the bar, copies
     * duration, position and title, attaches a seek listener and restarts polling. Otherwise it
     * disables the bar, zeroes both times, shows no-track and redraws the rows. Nothing happens if
     * the layout has no seek bar.
     */
    private void refreshPlaybackState()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if ((audioService != null) && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is rewritten only when no view is cached, no text is known, or the
                    // text is no-track. This keeps an error or status text that a broadcast has
                    // set.
                    if ((titleView == null) ||
                        (statusText == null) ||
                        statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    String timeText;
                    int position = audioService.getPosition();

                    // -1 means no position yet, so the bar and the text both show zero.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        timeText = TimeFormat.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }

                    setCurrentTimeText(timeText);

                    int duration = audioService.getDuration();

                    if (duration != -1)
                    {
                        timeText = TimeFormat.format(duration);
                    }
                    else
                    {
                        timeText = "0:00";
                    }

                    setTotalTimeText(timeText);

                    // The once-per-second polling starts only while the service is playing.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A new listener is attached on each refresh. A drag by the user seeks the service
                // only while it plays this list, but it always updates the time text.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && (audioService != null))
                        {
                            if (isPlayingThisPlaylist())
                            {
                                audioService.seekTo(progress);
                            }

                            String timeText = TimeFormat.format(progress);

                            setCurrentTimeText(timeText);
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {

                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {

                    }
                });

                updatePlayPauseVisibility(audioService.isPlaying());

                return;
            }

            // From here on, the state is that of no matching session: the controls are reset and
            // the rows redrawn so no row shows as playing.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseVisibility(false);

            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");

            setTrackTitle(getString(R.string.no_track));

            stopTimeBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Makes the current list the manager's list, then asks the manager service to save it to the
     * JSON file. The list is set before startService, so it is in place when the request is sent.
     */
    private void savePlaylistToFile()
    {
        Intent intent = new Intent("com.zenbevex.family.Audioplayer_1602310680_79f05ab55c.PlaylistManager.action.SAVE",
                null, this, Audioplayer_1602310680_79f05ab55c_PlaylistManager.class);

        intent.putExtra("com.zenbevex.family.PlaylistManager.extra.FILENAME", "Audioplayer_1602310680_79f05ab55c_playlist.json");
        Audioplayer_1602310680_79f05ab55c_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Resolves both modes through the preference-first lookups and repaints the two indicators.
     */
    private void updateModeIcons()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Undoes onStart. It saves an expandable list unless a load is still running, stops the cache
     * sync, unbinds both services, unregisters every receiver and drops cached views.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // The save is skipped while a manager load is running.
        if (playlistExpandable && (Audioplayer_1602310680_79f05ab55c_PlaylistManager.isLoading(this) == false))
        {
            savePlaylistToFile();
        }

        // Cancelling here stops the background pass from using services that are about to be
        // unbound.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (audioCacheServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Both views are looked up again after the next start, since their fields are cleared
        // here.
        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * -1 means there is no primary swatch, and the control background is left as it is. The
     * secondary swatch becomes the accent color unless it is -1, in which case the theme's color
     * is used.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor)
    {
        if (primaryColor != -1)
        {
            toolbarColor = primaryColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(secondaryColor);
    }

    /**
     * The accent comes from the swatch, or, when the swatch is -1, from the toolbar theme's
     * foreground; if no theme attribute resolves, the previous value is kept. The secondary color
     * is derived from the accent by the toolbar style, or equals it. The accent tints the
     * transport icons and texts, and the secondary color tints the mode indicators.
     */
    private void applyColors(int swatchColor)
    {
        if (swatchColor == -1)
        {
            int toolbarThemeValue = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (toolbarThemeValue != 0)
            {
                accentColor = ThemeUtils.getForegroundColor(ThemeUtils.getToolbarStyle(this, toolbarThemeValue));
            }
        }
        else
        {
            accentColor = swatchColor;
        }

        secondaryColor = accentColor;

        // The theme attribute is resolved a second time here so the secondary color also follows
        // the theme when a swatch gave the accent.
        int toolbarThemeValue = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (toolbarThemeValue != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getToolbarStyle(this, toolbarThemeValue), accentColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);

        if (imageView != null)
        {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);

        if (imageView != null)
        {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null)
        {
            textView.setTextColor(accentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null)
        {
            textView.setTextColor(accentColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);

        if (imageView != null)
        {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);

        if (imageView != null)
        {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);

        if (imageView != null)
        {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null)
        {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);

        if (textView != null)
        {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Gives a newly loaded or expanded list to the service while keeping the service's current
     * track. If the service has no list, the new list is just handed over.
     */
    private void adoptPlaylist(Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist currentPlaylist = audioService.getPlaylist();
            int currentIndex;

            if (currentPlaylist != null)
            {
                Playlist.sync();

                // When the service holds a different object, the current index is carried over
                // only if the service's list is equal to the new one. A service playing an
                // unrelated list is left untouched, and the method returns.
                if (currentPlaylist.isSameAs(playlist) == false)
                {
                    if (currentPlaylist.isSamePlaylist(newPlaylist) == false)
                    {
                        return;
                    }

                    // The service list's own index is trusted only if it still points at the item
                    // the service plays. Otherwise the new list is searched for that item, then
                    // for its URI. Example: the playing item found at index 2 of the new list
                    // makes 2 current.
                    currentIndex = currentPlaylist.getCurrentIndex();

                    if ((currentIndex == -1) ||
                        (AudioItem.isSameItem(currentPlaylist.getItem(currentIndex),
                            audioService.getCurrentItem()) == false))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();

                        currentIndex = -1;

                        if (currentItem != null)
                        {
                            currentIndex = newPlaylist.indexOf(currentItem);

                            if (currentIndex == -1)
                            {
                                currentIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        }
                    }

                    // A failed search leaves -1, which is not a valid index, so the new list keeps
                    // its own current index.
                    if (newPlaylist.isValidIndex(currentIndex))
                    {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The new list takes the service's playback state, so the rows show it correctly.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playlistIndex = 0;
        }
    }

    /**
     * Records the text in statusText even when no title view exists yet, so the text can be saved
     * and restored.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;

        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null)
        {
            titleView.setText(text);
        }
    }

    /**
     * The view is found once and kept, and the stored view is used from then on.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * The saved preference wins. Because loadSavedRepeatMode supplies OFF when nothing is stored,
     * the playlist and service values are used only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = loadSavedRepeatMode();
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same lookup order as getRepeatMode, with SEQUENTIAL as the stored default and the final
     * fallback.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = loadSavedShuffleMode();

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * valueOf throws if the stored name is not a RepeatMode constant.
     */
    private Playlist.RepeatMode loadSavedRepeatMode()
    {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getAppPreferences();

        if (prefs != null)
        {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name()));
        }

        return mode;
    }

    /**
     * valueOf throws if the stored name is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode()
    {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getAppPreferences();

        if (prefs != null)
        {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return mode;
    }

    /**
     * Applies the mode to the service and to the local list, updates the icon, stores the name
     * with a synchronous commit, and shows a toast for a non-empty message. Menu callers pass null
     * to skip the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getAppPreferences();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                String modeString = mode.name();

                editor.putString(PREF_REPEAT_MODE, modeString);
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * Sets the mode on both the local list and the service's list. Switching it on shuffles the
     * local list, and it stores the mode name and shows a toast as setRepeatMode does.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist currentPlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (currentPlaylist != null)
        {
            currentPlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service's list is reshuffled only when there is no local list or the two
                // hold different tracks.
                if ((playlist == null) ||
                    (currentPlaylist.hasSameTracks(playlist) == false))
                {
                    currentPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getAppPreferences();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                String modeString = mode.name();

                editor.putString(PREF_PLAYLIST_MODE, modeString);
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * Shuffle on tints the icon with the accent and shuffle off tints it with the secondary color.
     * Only the off state and unknown modes reset the drawable.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (imageView != null)
        {
            int color;

            switch (mode)
            {
                case SEQUENTIAL:

                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;

                case SHUFFLE:

                    color = accentColor;
                    break;

                default:

                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * One track has its own drawable. Both one track and all tracks end up tinted with the accent,
     * and off and unknown modes with the secondary color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null)
        {
            int color;

            switch (mode)
            {
                case OFF:

                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;

                case ONE_TRACK:

                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;

                case ALL_TRACKS:

                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;

                default:

                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Asks the shared helper about the "material" parent for this screen.
     */
    @Override
    protected boolean isParentReachable()
    {
        return navigationHelper.isReachable(this, "material");
    }

    /**
     * True only when external storage is mounted read-write; setAsSound requires this.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True only when a service and a local list both exist and the service's list is equal to the
     * local one. Callers rely on a true result to mean audioService is non-null.
     */
    private boolean isPlayingThisPlaylist()
    {
        boolean isPlaying = (audioService != null) &&
                (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist());

        return isPlaying;
    }

    /**
     * Looks the bar up only if it is not cached, then zeroes both the bar and the current-time
     * text.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audioplayer_1602310680_79f05ab55c_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Below API 23 the setting is granted at install time, so this is true; from 23 on, the
     * user-granted system-settings flag decides.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;

        if (android.os.Build.VERSION.SDK_INT >= 23)
        {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Parks the sound type and row, then offers to open the system write-settings screen for this
     * package. The result comes back to onActivityResult with code 50, and declining or cancelling
     * clears the parked request.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex)
    {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:

                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                            intent.setData(Uri.parse("package:com.zenbevex.family"));
                            startActivityForResult(intent, 50);

                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:

                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;

                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialogInterface)
                {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * A missing telephony service counts as having a phone; otherwise any phone type except none
     * counts.
     */
    private boolean hasPhone()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasPhone = ((manager == null) ||
                (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));

        return hasPhone;
    }

    /**
     * Accepts only the three RingtoneManager types; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        String name;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:

                name = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:

                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:

                name = getString(R.string.alarm_sound);
                break;

            default:

                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    /**
     * Starts the blink runnable; each Paused state calls it again.
     */
    private void startTimeBlink()
    {
        if (timeBlinker != null)
        {
            timeBlinker.start();
        }
    }

    /**
     * Does nothing until the time view has been looked up. After stopping, the text is forced
     * visible, whatever phase the blink ended in.
     */
    private void stopTimeBlink()
    {
        if ((timeBlinker != null) && (currentTimeView != null))
        {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The pause button shows only while playing and while the service plays this list; in every
     * other case the play button shows instead.
     */
    private void updatePlayPauseVisibility(boolean isPlaying)
    {
        isPlaying = isPlaying && isPlayingThisPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (isPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A single toast object is created on first use and reused, with its text replaced on each
     * call; null or empty text is ignored.
     */
    private void showToast(String text)
    {
        if ((text != null) && (text.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Expands the refresh action view. Before the menu exists, it sets progressWhenReady instead,
     * so onCreateOptionsMenu can expand it later.
     */
    private void showRefreshAction()
    {
        progressWhenReady = refreshMenuItem == null;

        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Collapses the refresh action if the item exists, and clears any deferred request either way.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressWhenReady = false;
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the button argument; a
     * back-press cancel goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Builds the title followed by the artist, album and year that are present, in brackets and
     * separated by commas. It adds the URI for remote items, uses the URI alone when there is no
     * title, and wraps the result in the listening-to string. Example: title A with album B only
     * gives A (B).
     */
    private String describeNowPlaying(AudioItem audioItem)
    {
        String text = "";

        if (audioItem != null)
        {
            String trackTitle = audioItem.title;

            if ((trackTitle != null) && (trackTitle.length() > 0))
            {
                String trackArtist = audioItem.artist;
                String trackAlbum = audioItem.album;
                String trackYear = audioItem.year;
                boolean hasArtist = (trackArtist != null) && (trackArtist.length() > 0);
                boolean hasAlbum = (trackAlbum != null) && (trackAlbum.length() > 0);
                boolean hasYear = (trackYear != null) && (trackYear.length() > 0);

                if (hasArtist || hasAlbum || hasYear)
                {
                    text = trackTitle + " (";

                    if (hasArtist)
                    {
                        text += trackArtist;

                        if (hasAlbum)
                        {
                            text += ", " + trackAlbum;
                        }

                        if (hasYear)
                        {
                            text += ", " + trackYear;
                        }
                    }
                    else if (hasAlbum)
                    {
                        text += trackAlbum;

                        if (hasYear)
                        {
                            text += ", " + trackYear;
                        }
                    }
                    else if (hasYear)
                    {
                        text += trackYear;
                    }

                    text += ")";
                }
                else
                {
                    text = trackTitle;
                }

                // Remote items also get their address, so the shared text points at the stream or
                // file.
                if (audioItem.isRemote())
                {
                    if (text.length() > 0)
                    {
                        text += " ";
                    }

                    text += audioItem.uri;
                }
            }
            else
            {
                // An untitled item is described by its URI, and a null URI becomes empty text.
                text = audioItem.uri;

                if ((text == null) || (text.length() == 0))
                {
                    text = "";
                }
            }
        }

        // Even empty text is wrapped, so callers always get the listening-to string.
        String listeningToText = getString(R.string.listening_to, text);

        return listeningToText;
    }

    /**
     * Setting a sound needs the storage write permission. If it is already granted, the sound is
     * set at once and the parked request cleared. Otherwise the runtime request uses the sound
     * type as its request code, after an explanation dialog when the system advises one.
     */
    private void requestSoundSetting(int type, int trackIndex)
    {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:

                                    ActivityCompat.requestPermissions(Audioplayer_1602310680_79f05ab55c.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingPermissionType);

                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:

                                    pendingPermissionType = -1;
                                    pendingTrackIndex = -1;

                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface)
                        {
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            }
            else
            {
                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else
        {
            // Maps the context-menu group to the matching RingtoneManager type; any other type
            // does nothing.
            switch (type)
            {
                case 1:

                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:

                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:

                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks storage, the list and the row, refuses live streams, and refuses ringtones on devices
     * without telephony. Otherwise it starts SetRingtoneService with the item, the playlist folder
     * and the RingtoneManager type. Each refusal is reported in a toast.
     */
    private void setAsSound(int trackIndex, int soundType)
    {
        // Ask the Ringtone service to set the specified track
        // as the desired kind of sound

        AudioItem item = null;

        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                if (playlist.isValidIndex(trackIndex))
                {
                    item = playlist.getItem(trackIndex);
                }
                else
                {
                    item = null;
                }

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        String message = getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(soundType));

                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();

                        return;
                    }

                    // Notification and alarm sounds are allowed on any device; only the ringtone
                    // needs telephony.
                    if (hasPhone() || (soundType != RingtoneManager.TYPE_RINGTONE))
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.zenbevex.family.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.zenbevex.family.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.zenbevex.family.SetRingtoneService.RINGTONE_TYPE", soundType);

                        startService(intent);
                    }
                    else
                    {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String message = getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(soundType));

            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the lowercase event name from the same type text that getActivityTypeForAnalytics
     * returns.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }
}
