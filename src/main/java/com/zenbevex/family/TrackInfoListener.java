package com.zenbevex.family;

/**
 * Told a track's tags once they are read; null when none could be.
 */
interface TrackInfoListener {
    /**
     * Implementations must accept null, which means no tags could be read.
     */
    void onTrackInfoLoaded(TrackInfo trackinfo);
}
