package com.zenbevex.family;

/**
 * The tags of an audio file.
 */
final class TrackInfo {
    /**
     * The fields start empty rather than null, so an unread tag reads as "".
     */
    String artist = "";
    String album = "";
    String year = "";
}
