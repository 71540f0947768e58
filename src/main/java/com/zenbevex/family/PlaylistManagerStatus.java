package com.zenbevex.family;

/**
 * What a playlist manager is doing, or how its last request ended.
 */
public enum PlaylistManagerStatus {
    /**
     * The values come in groups: loading, expanding and saving each have a running, a done and an
     * error value.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    /**
     * Saving has no cancelled value, unlike loading and expanding.
     */
    SAVING,
    SAVED,
    ERROR_SAVING
}
