/*
 * Holds an ordered list of AudioItem tracks, a current index and repeat and shuffle settings. It
 * works out the next or previous track from a play order that is either the plain index sequence
 * or a cached shuffled permutation. PlaylistLoader round-trips a playlist through a JSON file in
 * app-private storage. PlaylistExpander builds one from string arrays, optionally replacing m3u,
 * m3u8 and pls entries with the tracks read from them. PlaylistLoader.read, toPlaylist and the
 * adding of expanded tracks run under the Playlist class lock, which sync() also takes.
 */
package com.zenbevex.family;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The tracks of an audio screen, with the track that is current and the order they play in.
 */
public class Playlist {
    /**
     * OFF stops at the end of the play order, ONE_TRACK replays a track that ended but not one
     * skipped by hand, and ALL_TRACKS wraps around in both directions.
     */
    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * SHUFFLE makes the play order come from the cached order list, which is redrawn when the
     * track count has changed.
     */
    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    /** When a list's expandable entries are replaced by the tracks they list. */
    public enum ExpansionMode {
        /** whenever the list is built from its resources */
        AUTOMATIC
    }

    /**
     * Only TRACK_ENDED triggers the ONE_TRACK replay; MANUAL moves on in play order even under
     * ONE_TRACK.
     */
    public enum AdvanceReason {
        /** the user asked for the next track */
        MANUAL,
        /** the current track played to its end */
        TRACK_ENDED
    }

    public String id;
    public String title;
    public String author;
    public String website;
    public String description;
    public String copyright;
    /** the assets folder that the list's asset tracks lie in; none for the assets' root */
    public String folder;
    public String fileName;
    public String extension;
    public String mimeType;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * PlaylistLoader does not save this field, so a loaded list always starts as Stopped.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    /**
     * It is -1 until a valid index is set; setCurrentIndex, advance and previous store only
     * indexes taken from the list, so it is -1 or an index that was valid when stored.
     */
    private int currentIndex = -1;
    /** the play order of the item indexes while shuffled; the current track comes first */
    private List<Integer> order;

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An out-of-range index is ignored, leaving the current track unchanged.
     */
    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Excluding -1 keeps a "not found" result from indexOf from matching a list with no current
     * track.
     */
    public boolean matchesIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    /** Where a track is played from: the assets path of an asset, the URI of anything else. */
    public String getTrackPath(int index) {
        AudioItem item = getItem(index);
        if (item == null) {
            return "";
        }
        // With folder "music" and an asset uri "a.mp3" the path is "music/a.mp3". A null or empty
        // folder, or an item that isn't an asset, gives the uri unchanged.
        if (item.isAsset() && folder != null && folder.length() > 0) {
            return folder + "/" + item.uri;
        }
        return item.uri;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Matching goes through AudioItem.isSameItem, and the first match wins when the list
            // holds duplicates.
            if (items.get(i).isSameItem(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Items with a null uri are skipped, and a null argument matches nothing.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in play order. A track that ended plays again under ONE_TRACK; past
     * the last track the list starts over under ALL_TRACKS and ends otherwise, leaving the current
     * track as it is and returning false.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // The replay returns true without moving currentIndex. It needs a valid current track, so
        // with none ONE_TRACK falls through to the normal move.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        List<Integer> playOrder = playOrder();
        // With no current track indexOf gives -1, so position becomes 0 and the first track in
        // play order is chosen. With sequential order [0,1,2] and current 1, position is 2 and
        // track 2 becomes current.
        int position = playOrder.indexOf(currentIndex) + 1;
        // With current 2 in [0,1,2], position 3 is past the end: the result is false under OFF or
        // ONE_TRACK, and track 0 under ALL_TRACKS.
        if (position >= playOrder.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = playOrder.get(position);
        return true;
    }

    /**
     * Moves to the previous track in play order; before the first one, to the last under
     * ALL_TRACKS, or nowhere, returning false.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        List<Integer> playOrder = playOrder();
        // With no current track, indexOf gives -1 and position -2, which lands in the branch below
        // and returns false even under ALL_TRACKS.
        int position = playOrder.indexOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS || currentIndex == -1) {
                return false;
            }
            // Under ALL_TRACKS, current 0 in [0,1,2] moves to track 2.
            position = playOrder.size() - 1;
        }
        currentIndex = playOrder.get(position);
        return true;
    }

    /** Draws a new play order in which the current track stays current and comes first. */
    public void shuffle() {
        // The current index is left out before shuffling and put back at the front so that it
        // stays first. With -1, nothing is left out and nothing is put back.
        List<Integer> newOrder = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                newOrder.add(i);
            }
        }
        // Collections.shuffle uses its own default random source, so each call draws a fresh
        // order.
        Collections.shuffle(newOrder);
        if (isValidIndex(currentIndex)) {
            newOrder.add(0, currentIndex);
        }
        // The new order replaces the old one, so the next advance continues from the current
        // track's place at the front.
        order = newOrder;
    }

    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // The cached order is redrawn when it is missing or its length no longer matches the
            // track count. A list with the same count keeps its old order.
            if (order == null || order.size() != items.size()) {
                shuffle();
            }
            return order;
        }
        // Sequential order is rebuilt on every call as 0 to size-1, for example [0,1,2] for three
        // tracks.
        List<Integer> sequence = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            sequence.add(i);
        }
        return sequence;
    }

    /** Two lists are the same playlist when they have the same id, whatever their tracks. */
    public boolean isSamePlaylist(Playlist other) {
        // A null id never matches, not even another null id.
        return other != null && id != null && id.equals(other.id);
    }

    public boolean isSameAs(Playlist other) {
        // This compares identity only: two separate lists with equal content are not the same.
        return this == other;
    }

    /** True when both lists hold the same tracks in the same order. */
    public boolean hasSameTracks(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            // Tracks are compared in step by position with isSameItem, so the same tracks in a
            // different order do not match.
            if (!items.get(i).isSameItem(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Waits for any list that a loader or expander is filling on another thread, so that lists
     * are compared once they are whole.
     */
    public static void sync() {
        // Taking and at once releasing the lock blocks only until a current holder lets go. It
        // does not stop a fill from starting afterwards.
        synchronized (Playlist.class) {
            // the loaders and expanders fill their lists under this lock
        }
    }

    /** True when any entry of the arrays is a playlist that expansion replaces with its tracks. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        for (int i = 0; i < files.length; i++) {
            // When types is shorter than files, the remaining entries get a null type and only
            // their file name decides.
            if (isExpandable(i < types.length ? types[i] : null, files[i])) {
                return true;
            }
        }
        return false;
    }

    static boolean isExpandable(String type, String file) {
        // "Radio.PLS" lowercases to "radio.pls" and is expandable whatever its type; a null file
        // throws NullPointerException here.
        String name = file.toLowerCase(Locale.US);
        return AudioItem.Type.fromString(type) == AudioItem.Type.PLAYLIST
                || name.endsWith(".m3u") || name.endsWith(".m3u8") || name.endsWith(".pls");
    }

    private static String entry(String[] array, int index) {
        // A null array or an index past its end gives "" instead of throwing.
        return (array != null && index < array.length) ? array[index] : "";
    }

    /**
     * Reads the whole stream into memory and decodes it as UTF-8. The stream is left for the
     * caller to close.
     */
    static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toString("UTF-8");
    }

    /**
     * Saves a playlist to, and reads it back from, a JSON file in the app's storage.
     */
    public static class PlaylistLoader {
        public enum LoaderCancelState {
            WAITING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * The field is volatile so that a state written on one thread is seen by a loader or
         * reader on another.
         */
        public volatile LoaderCancelState state = LoaderCancelState.WAITING;
        /** when the opened file was saved, in milliseconds since the epoch */
        public long timestamp;

        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        /**
         * save writes the playlist given here. The no-argument form leaves it null and is meant
         * for open and read.
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean hasError() {
            return state == LoaderCancelState.FAILED;
        }

        public boolean isCancelled() {
            return state == LoaderCancelState.CANCELLED;
        }

        public boolean isRunning() {
            return state == LoaderCancelState.RUNNING;
        }

        public boolean isWaiting() {
            return state == LoaderCancelState.WAITING;
        }

        /** Reads a saved file; FileNotFoundException when there is none. */
        public void open(Context context, String name) throws IOException {
            // A cancelled loader returns without reading and leaves json unset.
            if (isCancelled()) {
                return;
            }
            state = LoaderCancelState.RUNNING;
            try (InputStream in = context.openFileInput(name)) {
                json = new JSONObject(readText(in));
                // A file without a timestamp fails here with JSONException and is reported as
                // IOException.
                timestamp = json.getLong("timestamp");
            } catch (IOException | JSONException e) {
                state = LoaderCancelState.FAILED;
                // JSON errors are wrapped so callers handle one exception type, while a missing
                // file keeps its FileNotFoundException.
                throw (e instanceof IOException) ? (IOException) e : new IOException(e);
            }
        }

        /** The playlist of the opened file. */
        public Playlist read(Context context) throws IOException {
            // This reads the json that open stored, so open has to succeed first.
            try {
                synchronized (Playlist.class) {
                    Playlist loaded = new Playlist();
                    // optString falls back to null only for an absent key. A field saved as null
                    // is absent, because JSONObject.put with a null value removes the key.
                    loaded.id = json.optString("id", null);
                    loaded.title = json.optString("title", null);
                    loaded.author = json.optString("author", null);
                    loaded.website = json.optString("website", null);
                    loaded.description = json.optString("description", null);
                    loaded.copyright = json.optString("copyright", null);
                    loaded.folder = json.optString("folder", null);
                    loaded.fileName = json.optString("fileName", null);
                    loaded.extension = json.optString("extension", null);
                    loaded.mimeType = json.optString("mimeType", null);
                    // valueOf throws IllegalArgumentException for an unknown mode name, which the
                    // catch below turns into IOException.
                    loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                    loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                    JSONArray tracks = json.getJSONArray("items");
                    for (int i = 0; i < tracks.length(); i++) {
                        JSONObject track = tracks.getJSONObject(i);
                        // uri and type are required, so one track missing either fails the whole
                        // read; the other fields may be absent.
                        AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
                                track.optString("description", null), AudioItem.Type.valueOf(track.getString("type")));
                        item.artist = track.optString("artist", null);
                        item.album = track.optString("album", null);
                        item.year = track.optString("year", null);
                        loaded.items.add(item);
                    }
                    // An index out of range for the loaded tracks is ignored and leaves -1, and a
                    // saved -1 also stays -1.
                    loaded.setCurrentIndex(json.getInt("currentIndex"));
                    // DONE is set while the lock is still held, just before the list is handed
                    // back.
                    state = LoaderCancelState.DONE;
                    return loaded;
                }
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderCancelState.FAILED;
                throw new IOException(e);
            }
        }

        /** Writes the playlist, stamped with the time now. */
        public void save(Context context, String name) throws IOException {
            state = LoaderCancelState.RUNNING;
            // openFileOutput with MODE_PRIVATE replaces any earlier file of this name.
            try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
                JSONObject saved = new JSONObject();
                // This is the timestamp that open later reads back.
                saved.put("timestamp", System.currentTimeMillis());
                saved.put("id", playlist.id);
                saved.put("title", playlist.title);
                saved.put("author", playlist.author);
                saved.put("website", playlist.website);
                saved.put("description", playlist.description);
                saved.put("copyright", playlist.copyright);
                saved.put("folder", playlist.folder);
                saved.put("fileName", playlist.fileName);
                saved.put("extension", playlist.extension);
                saved.put("mimeType", playlist.mimeType);
                saved.put("repeatMode", playlist.repeatMode.name());
                saved.put("shuffleMode", playlist.shuffleMode.name());
                // currentIndex is saved as it is, -1 included. Neither the shuffled order nor
                // playerState is saved, so a shuffled list draws a new order after loading.
                saved.put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("uri", item.uri);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("artist", item.artist);
                    track.put("album", item.album);
                    track.put("year", item.year);
                    track.put("type", item.type.name());
                    tracks.put(track);
                }
                saved.put("items", tracks);
                // The JSON text is written in one piece as UTF-8, matching readText's decoding.
                out.write(saved.toString().getBytes("UTF-8"));
                state = LoaderCancelState.DONE;
            } catch (IOException | JSONException e) {
                state = LoaderCancelState.FAILED;
                throw (e instanceof IOException) ? (IOException) e : new IOException(e);
            }
        }
    }

    /**
     * Builds a playlist from the resource arrays of an audio screen, replacing each playlist file
     * among them by the tracks it lists when expanding.
     */
    public static class PlaylistExpander {
        /** reads the asset playlists of expanders that are not handed a context */
        private static Context assetContext;

        /**
         * The built list uses this as its fileName only when fileName is null.
         */
        public String storageName;
        public ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String playlistId;
        public String author;
        public String website;
        public String description;
        public String copyright;
        public String folder;
        public String fileName;
        public String extension;
        public String mimeType;

        private String title;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] types;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * The field is volatile so that a cancel from another thread is seen by the loop in expand
         * between entries.
         */
        private volatile PlaylistLoader.LoaderCancelState state = PlaylistLoader.LoaderCancelState.WAITING;

        /**
         * This sets the one static asset context shared by every expander, including ones created
         * earlier.
         */
        public PlaylistExpander(Context context) {
            assetContext = context.getApplicationContext();
        }

        /**
         * An expander made this way reads asset playlists through whatever context the last
         * PlaylistExpander(Context) stored. If none was stored, asset playlists fail to read.
         */
        public PlaylistExpander(String id, String title) {
            this.playlistId = id;
            this.title = title;
        }

        /**
         * Stores the arrays that build uses; expand takes its own arrays as arguments.
         */
        public PlaylistExpander withResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            files = resources.getStringArray(filesRes);
            titles = resources.getStringArray(titlesRes);
            descriptions = resources.getStringArray(descriptionsRes);
            types = resources.getStringArray(typesRes);
            return this;
        }

        /** The list of the given entries as they are, unexpanded. */
        public Playlist build() {
            items.clear();
            // files decides the track count. Each track takes its title, description and type from
            // the same index, or "" where an array is shorter.
            for (int i = 0; files != null && i < files.length; i++) {
                items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
                        AudioItem.Type.fromString(entry(types, i))));
            }
            return toPlaylist();
        }

        /**
         * Lists the entries, each playlist file among them replaced by the tracks it lists. A
         * playlist that can't be read is left out; a cancel stops before the next entry.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A cancel made before the call is kept. The loop below then does nothing, so items
            // end up empty.
            if (!isCancelled()) {
                state = PlaylistLoader.LoaderCancelState.RUNNING;
            }
            items.clear();
            // Cancellation is checked only before each entry, so a playlist file that is already
            // being read finishes first.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                String description = entry(descriptions, i);
                if (isExpandable(entry(types, i), files[i])) {
                    try {
                        List<AudioItem> tracks = readPlaylist(files[i], description);
                        synchronized (Playlist.class) {
                            // The batch is added under the class lock, so toPlaylist, which takes
                            // the same lock, can't copy it half-added.
                            items.addAll(tracks);
                        }
                    } catch (IOException e) {
                        // A playlist that fails to read is skipped, and the remaining entries are
                        // still processed.
                        e.printStackTrace();
                    }
                } else {
                    items.add(new AudioItem(files[i], entry(titles, i), description, AudioItem.Type.fromString(entry(types, i))));
                }
            }
            // A cancel that arrived during the loop keeps the state CANCELLED instead of DONE.
            if (!isCancelled()) {
                state = PlaylistLoader.LoaderCancelState.DONE;
            }
            return this;
        }

        public Playlist toPlaylist() {
            synchronized (Playlist.class) {
                Playlist playlist = new Playlist();
                playlist.id = playlistId;
                playlist.title = title;
                playlist.author = author;
                playlist.website = website;
                playlist.description = description;
                playlist.copyright = copyright;
                playlist.folder = folder;
                // fileName wins when set; otherwise storageName is used, which may also be null.
                playlist.fileName = (fileName != null) ? fileName : storageName;
                playlist.extension = extension;
                playlist.mimeType = mimeType;
                playlist.shuffleMode = shuffleMode;
                playlist.repeatMode = repeatMode;
                // The items are copied into the new list, so later build or expand calls don't
                // change it. The AudioItem objects themselves are shared.
                playlist.items.addAll(items);
                // The first track becomes current. With no items the index stays -1.
                playlist.setCurrentIndex(0);
                return playlist;
            }
        }

        public void cancel() {
            state = PlaylistLoader.LoaderCancelState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderCancelState.CANCELLED;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderCancelState.RUNNING;
        }

        public boolean isWaiting() {
            return state == PlaylistLoader.LoaderCancelState.WAITING;
        }

        /** The tracks of an m3u or pls file, read from a URL or from the assets. */
        private List<AudioItem> readPlaylist(String location, String description) throws IOException {
            // Only http and https locations are fetched; anything else is read from the assets.
            boolean remote = location.startsWith("http://") || location.startsWith("https://");
            String text;
            if (remote) {
                HttpURLConnection connection = (HttpURLConnection) new URL(location).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                try {
                    // Only 200 is accepted here, so other 2xx codes also fail.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new IOException(location + ": HTTP " + connection.getResponseCode());
                    }
                    try (InputStream in = connection.getInputStream()) {
                        text = readText(in);
                    }
                } finally {
                    connection.disconnect();
                }
            } else {
                // An expander made with an id and title reads assets only after some
                // PlaylistExpander(Context) has stored a context.
                if (assetContext == null) {
                    throw new IOException("no assets to read " + location + " from");
                }
                // With folder "lists" and location "a.m3u", the asset read is "lists/a.m3u".
                String path = (folder != null && folder.length() > 0) ? folder + "/" + location : location;
                try (InputStream in = assetContext.getAssets().open(path)) {
                    text = readText(in);
                }
            }

            // The format follows the location's extension: .pls is parsed as key=value lines, and
            // anything else as m3u.
            boolean pls = location.toLowerCase(Locale.US).endsWith(".pls");
            List<AudioItem> tracks = new ArrayList<>();
            String trackTitle = null;
            int length = 0;
            // Splitting on LF or CRLF makes files from either line-ending convention parse alike.
            for (String line : text.split("\r?\n")) {
                line = line.trim();
                String file = null;
                if (pls) {
                    int equals = line.indexOf('=');
                    // A line without "=", or starting with it, gets an empty key and is ignored.
                    // Keys are matched by lower-case prefix, so "File1", "Title1" and "Length1"
                    // match whatever their number.
                    String key = (equals > 0) ? line.substring(0, equals).toLowerCase(Locale.US) : "";
                    String value = (equals > 0) ? line.substring(equals + 1).trim() : "";
                    if (key.startsWith("file")) {
                        file = value;
                    } else if (key.startsWith("title") && !tracks.isEmpty()) {
                        tracks.get(tracks.size() - 1).title = value;
                    } else if (key.startsWith("length") && !tracks.isEmpty() && value.startsWith("-")) {
                        tracks.get(tracks.size() - 1).type = AudioItem.Type.STREAM;
                    }
                } else if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    // "#EXTINF:-1,Radio One" gives duration "-1" and title "Radio One"; the
                    // duration starts after the 8 characters of "#EXTINF:".
                    String duration = line.substring(8, (comma > 0) ? comma : line.length()).trim();
                    // length only acts as a flag for the next file line, where -1 forces the
                    // STREAM type.
                    length = duration.startsWith("-") ? -1 : 0;
                    trackTitle = (comma > 0) ? line.substring(comma + 1).trim() : null;
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    file = line;
                }
                if (file != null) {
                    String uri = file;
                    AudioItem.Type type;
                    // Absolute http and https entries are kept as they are.
                    if (file.startsWith("http://") || file.startsWith("https://")) {
                        type = AudioItem.Type.FILE;
                    } else if (remote) {
                        // A relative entry in a remote list is resolved against the list's own
                        // URL, so it replaces the list's last path segment.
                        uri = new URL(new URL(location), file).toString();
                        type = AudioItem.Type.FILE;
                    } else {
                        int slash = location.lastIndexOf('/');
                        // An entry in an asset list gets the list's directory prefixed:
                        // "songs/a.m3u" naming "a.mp3" gives "songs/a.mp3". The expander's folder
                        // is not added here.
                        uri = (slash >= 0) ? location.substring(0, slash + 1) + file : file;
                        type = AudioItem.Type.ASSET;
                    }
                    if (length < 0) {
                        type = AudioItem.Type.STREAM;
                    }
                    // The part after the last slash is the fallback title when the #EXTINF title
                    // is missing or empty. In a pls list, a later title line can replace it.
                    String name = uri.substring(uri.lastIndexOf('/') + 1);
                    tracks.add(new AudioItem(uri, (trackTitle != null && trackTitle.length() > 0) ? trackTitle : name, description, type));
                    // The title and stream flag are reset so that they apply to one file line
                    // only.
                    trackTitle = null;
                    length = 0;
                }
            }
            return tracks;
        }
    }
}
