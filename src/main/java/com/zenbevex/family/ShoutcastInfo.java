package com.zenbevex.family;

/**
 * A stream's status, as its SHOUTCAST server reports it.
 */
final class ShoutcastInfo {
    /**
     * Shared by all callers, so the object returned by empty() must never be changed.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    /**
     * Every count defaults to 0 and the title to "".
     */
    int currentListeners;
    /** 1 while the stream is on the air */
    int online;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    String streamTitle = "";

    /** The shared instance that stands for no status. */
    static ShoutcastInfo empty() {
        return EMPTY;
    }

    String getStreamTitle() {
        return streamTitle;
    }
}
