package com.zenbevex.family;

/**
 * What the audio cache knows of one track, keyed by the track's URI.
 */
public class CacheItem {
    public enum Status {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        STOPPED,
        PAUSED
    }

    /**
     * One instance is shared by every caller of empty(), so a change to its fields is seen by all
     * of them.
     */
    private static final CacheItem EMPTY = new CacheItem();

    /** set once the downloaded file has been found on disk */
    public boolean flagged;
    /** the name of the downloaded file in the cache's directory */
    public String fileName = "";
    public Status status = Status.NONE;
    public int size;

    /** The shared item that stands for a track the cache doesn't hold. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
