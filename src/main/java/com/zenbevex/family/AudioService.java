/*
 * Plays one playlist with a single MediaPlayer, starting each track from the position
 * AudioCacheService holds for its path, and reading downloaded copies when that service reports
 * one. A PLAY for a playlist not yet held sends the playlist's load intent and waits; playlist
 * managers call the static onPlaylistLoaded and onPlaylistExpanded, which reach the running
 * instance on the main thread. playTrack prepares asynchronously, onPrepared seeks and starts, and
 * onCompletion asks the playlist what comes next. Every state change goes through setState, which
 * mirrors it into the playlist and broadcasts it, and positions are saved before each player is
 * released.
 */
package com.zenbevex.family;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of the playlist it is handed: assets, downloaded copies from the audio cache,
 * remote files and live streams. Screens bind it with ACTION_START and send it the actions below;
 * it reports what it does in local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Preparing lasts from prepareAsync until onPrepared; Paused is the only state playTrack
     * resumes from without a new player.
     */
    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    static final String ACTION_START = "com.zenbevex.family.audio.action.START";
    static final String ACTION_PLAY = "com.zenbevex.family.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.zenbevex.family.audio.action.PAUSE";
    static final String ACTION_STOP = "com.zenbevex.family.audio.action.STOP";
    static final String ACTION_PREVIOUS = "com.zenbevex.family.audio.action.PREVIOUS";
    static final String ACTION_NEXT = "com.zenbevex.family.audio.action.NEXT";

    static final String EXTRA_TRACK_INDEX = "com.zenbevex.family.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.zenbevex.family.extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = "com.zenbevex.family.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.zenbevex.family.extra.PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_TITLE = "com.zenbevex.family.extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.zenbevex.family.extra.PLAYLIST_LOAD_INTENT";

    static final String BROADCAST_STATE_CHANGED = "com.zenbevex.family.broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.zenbevex.family.broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.zenbevex.family.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.zenbevex.family.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.zenbevex.family.broadcast.ERROR";

    /** the running service, which the playlist managers hand their lists to */
    private static AudioService instance;
    /**
     * Bound to the main looper, so callbacks from any thread touch the service's fields only on
     * the main thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** the slot of the service's playlists that a screen addresses; the service holds one list */
    public int playlistIndex;

    private LocalBroadcastManager broadcaster;
    private Playlist playlist;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    /**
     * The playlist's path for the track, which is the key for saved positions and for the
     * paused-track check; it is not the item's URI.
     */
    private String currentPath;
    private boolean streaming;
    /**
     * Milliseconds read from the cache service when a track starts and applied in onPrepared.
     */
    private int resumePosition;
    /**
     * Taken from each PLAY request and echoed in state broadcasts.
     */
    private int playerType;

    /** set while a PLAY request waits for its playlist to be loaded */
    private boolean autoPlay;
    private String pendingPlaylistId;
    /**
     * Not cleared by stopWaiting; onPlaylistLoaded reads it after stopping the wait.
     */
    private int pendingTrackIndex = -1;
    private PendingIntent pendingLoadIntent;
    private BroadcastReceiver managerReceiver;

    private AudioCacheService cacheService;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Until this runs, cacheService is null, so playback starts at 0 and ignores
            // downloaded copies.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcaster = LocalBroadcastManager.getInstance(this);
        // BIND_AUTO_CREATE creates the cache service if it is not running.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // Stopping first saves the position while the cache service is still bound.
        stop();
        unbindService(cacheConnection);
        stopWaiting();
        // Cleared only if it still points here, so a newer instance is not lost.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing.
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
            // With no index extra, this uses the playlist's current index, or 0 when there is no
            // playlist.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, (playlist != null) ? playlist.getCurrentIndex() : 0);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // Waits only when both an id and a load intent are given and no playlist, or a
            // different one, is held; e.g. a PLAY carrying the id of the held playlist plays it at
            // once.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                waitForPlaylist(playlistId, index, loadIntent,
                        intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX), intent.getStringExtra(EXTRA_TITLE));
            } else {
                playTrack(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // When previous or advance returns false, nothing new plays.
            if (playlist != null && playlist.previous()) {
                playTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                playTrack(playlist.getCurrentIndex());
            }
        }
        // START_NOT_STICKY: the system does not restart the service just to redeliver a null
        // intent after killing it.
        return START_NOT_STICKY;
    }

    /** A playlist manager read a playlist; a PLAY request waiting for it plays now. */
    static void onPlaylistLoaded(final Playlist loaded) {
        // Posted because the caller may be on another thread; the instance is read when the
        // runnable runs, not when it is posted.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && service.isWaitingFor(loaded)) {
                    service.stopWaiting();
                    service.setPlaylist(loaded);
                    // Playback starts from the index the PLAY request asked for.
                    service.playTrack(service.pendingTrackIndex);
                }
            }
        });
    }

    /**
     * A playlist manager expanded a playlist, which it saves next; a PLAY request waiting for that
     * playlist asks for it again, to read the saved expansion.
     */
    static void onPlaylistExpanded(final Playlist expanded) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && service.isWaitingFor(expanded)) {
                    // The same PendingIntent is sent again and the wait stays active.
                    service.sendLoadIntent();
                }
            }
        });
    }

    private boolean isWaitingFor(Playlist loaded) {
        // Once autoPlay is off, no loaded playlist is accepted.
        return autoPlay && loaded != null && pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id);
    }

    private void waitForPlaylist(String playlistId, int index, PendingIntent loadIntent, String managerPrefix, String title) {
        // Ends any earlier wait and unregisters its receiver, so only the newest request waits.
        stopWaiting();
        autoPlay = true;
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        pendingLoadIntent = loadIntent;
        if (managerPrefix != null) {
            // E.g. prefix "p." gives "p.broadcast.PLAYLIST_NOT_LOADED" and "p.broadcast.ERROR";
            // the filter includes the default category, so intents that carry it match.
            IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(managerPrefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            managerReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A failure that arrives after the wait has ended is ignored.
                    if (autoPlay) {
                        stopWaiting();
                        broadcastError(getString(R.string.error_no_playlist));
                    }
                }
            };
            broadcaster.registerReceiver(managerReceiver, filter);
        }
        if (title != null) {
            // The title shows while the playlist loads.
            broadcastNowPlaying(title);
        }
        sendLoadIntent();
    }

    private void sendLoadIntent() {
        try {
            // A cancelled PendingIntent ends the wait with an error.
            pendingLoadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            stopWaiting();
            broadcastError(getString(R.string.error_no_playlist));
        }
    }

    private void stopWaiting() {
        autoPlay = false;
        if (managerReceiver != null) {
            broadcaster.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
    }

    /**
     * Plays a track of the playlist: resumes it when it is the paused one, and otherwise starts it
     * from its saved position.
     */
    void playTrack(int index) {
        // An invalid index changes nothing except the error broadcast.
        if (playlist == null || !playlist.isValidIndex(index)) {
            broadcastError(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        String path = playlist.getTrackPath(index);
        // The same path while Paused resumes the existing player at its own position, without
        // preparing again.
        if (player != null && state == PlaybackState.Paused && path.equals(currentPath)) {
            playlist.setCurrentIndex(index);
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        // The old track's position must be saved before releasing, because keepPosition needs the
        // player.
        keepPosition();
        releasePlayer();

        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        currentPath = path;
        // Live streams always start at 0; other tracks start from the position saved for this
        // path.
        resumePosition = (currentItem.type.isLiveStream() || cacheService == null) ? 0 : cacheService.getPosition(path);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcastNowPlaying(currentItem.title);

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // Source order: an asset first, then an existing downloaded file, then the URI over
            // the network, which marks the track as streaming.
            String cachedPath = (cacheService != null && cacheService.isDownloaded(currentItem.uri))
                    ? cacheService.getFilePath(currentItem.uri) : "";
            if (currentItem.isAsset()) {
                AssetFileDescriptor asset = getAssets().openFd(path);
                try {
                    player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                } finally {
                    // Closed in the finally block whether or not setDataSource throws.
                    asset.close();
                }
                streaming = false;
            } else if (cachedPath.length() > 0 && new File(cachedPath).exists()) {
                player.setDataSource(cachedPath);
                streaming = false;
            } else {
                player.setDataSource(currentItem.uri);
                streaming = true;
            }
            // Set before prepareAsync, so Preparing is already broadcast when onPrepared arrives.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            releasePlayer();
            setState(PlaybackState.Stopped);
            broadcastError(currentItem.title + ": " + e.getMessage());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A saved position of 0 means no seek is made.
        if (resumePosition > 0) {
            mp.seekTo(resumePosition);
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** At a track's end the playlist's modes say what plays next, if anything. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (cacheService != null && currentPath != null) {
            // Resets the finished track's position, so it starts from the beginning next time.
            cacheService.setPosition(currentPath, 0);
        }
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            // Released before playTrack, so its keepPosition finds no player and does not
            // overwrite the 0 just saved with the end position.
            releasePlayer();
            playTrack(playlist.getCurrentIndex());
        } else {
            releasePlayer();
            setState(PlaybackState.Stopped);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcastError(getString(R.string.error_could_not_get_selected_item));
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    void pause() {
        if (player != null && state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
            // Saving after the state becomes Paused still qualifies, since keepPosition accepts
            // Playing or Paused.
            keepPosition();
        }
    }

    void stop() {
        if (player != null) {
            // The position is saved only if the player had reached Playing or Paused; a track
            // still preparing keeps its old saved position.
            keepPosition();
            releasePlayer();
            setState(PlaybackState.Stopped);
        }
    }

    /** A paused or stopped track resumes where it was: its position is kept in the audio cache. */
    private void keepPosition() {
        // Nothing is saved for live streams, before the cache service connects, or while the
        // player is preparing.
        if (player != null && cacheService != null && currentItem != null && !currentItem.type.isLiveStream()
                && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
            cacheService.setPosition(currentPath, player.getCurrentPosition());
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    public void seekTo(int position) {
        // Seeking works only on a prepared player; the broadcast carries the requested position.
        if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra("com.zenbevex.family.extra.SEEK_POSITION", position);
            broadcast(intent);
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Mirrored into the playlist, so anything holding the playlist sees the player's
            // state.
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra("com.zenbevex.family.extra.STATE", newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
    }

    private void broadcastNowPlaying(String text) {
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra("com.zenbevex.family.extra.NOW_PLAYING_TEXT", text);
        broadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra("com.zenbevex.family.extra.ERROR_MESSAGE", message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    /** True while the current track comes over the network rather than from the device. */
    public boolean isStreaming() {
        // The streaming flag is not cleared on stop, so it is reported only while a track is
        // active.
        return streaming && state != PlaybackState.Stopped;
    }

    public boolean hasTrack() {
        return currentItem != null && state != PlaybackState.Stopped;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getTrackTitle() {
        return (currentItem != null) ? currentItem.title : getString(R.string.no_track);
    }

    /** The position in the current track in milliseconds, or -1 when none is known. */
    public int getPosition() {
        // -1 while preparing or stopped, when the player cannot give a position.
        return (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused))
                ? player.getCurrentPosition() : -1;
    }

    /** The length of the current track in milliseconds, or -1 when none is known. */
    public int getDuration() {
        return (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused))
                ? player.getDuration() : -1;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // The current player and item are kept; the new list takes effect at the next playTrack.
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    /** Off drops a PLAY request that waits for its playlist. */
    public void setAutoPlay(boolean autoPlay) {
        // Turning it off unregisters any manager receiver; turning it on only sets the flag.
        if (!autoPlay) {
            stopWaiting();
        }
        this.autoPlay = autoPlay;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // OFF when no playlist is held, and SEQUENTIAL in getShuffleMode below.
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Ignored when no playlist is held.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        // These getters return the same action constants that onStartCommand compares against.
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
