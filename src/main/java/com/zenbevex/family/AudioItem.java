package com.zenbevex.family;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable {
    /**
     * The kind of a track, spelled in the track_types arrays as asset, file, stream or playlist.
     */
    public enum Type {
        /** a file among the app's assets, under the playlist's folder */
        ASSET,
        /** an audio file at a URI, which can be downloaded */
        FILE,
        /** a live stream, which has no end and can't be downloaded */
        STREAM,
        /** a playlist file (m3u or pls) whose tracks take its place when the list is expanded */
        PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** The type a track_types entry names; an unknown word is a FILE. */
        static Type fromString(String name) {
            for (Type type : values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            // A null name also ends here, since equalsIgnoreCase(null) is false.
            return FILE;
        }
    }

    /**
     * Its fields are public, so a change to it shows in every item empty() returns.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The shared item that stands for no track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isAsset() {
        // An ASSET item with an http or https URI is played as a remote file instead.
        return type == Type.ASSET && !isRemote();
    }

    /** Only a remote file can be downloaded; a live stream never ends. */
    public boolean isDownloadable() {
        return isRemote() && type != Type.STREAM && type != Type.PLAYLIST;
    }

    /** Two items are the same track when they play the same URI. */
    public boolean isSameItem(AudioItem other) {
        // A null URI matches nothing, not even another null URI.
        return other != null && uri != null && uri.equals(other.uri);
    }

    public static boolean isSameItem(AudioItem a, AudioItem b) {
        return a != null && a.isSameItem(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The read order in CREATOR must match this write order. The type is written by name, so
        // it must not be null here.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            // The type is read last and restored by name, and a name unknown to Type throws.
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
