package com.zenbevex.family;

/**
 * A session with the audio cache, as the audio screens hold it while the cache service is bound.
 */
public interface CacheSession {
}
