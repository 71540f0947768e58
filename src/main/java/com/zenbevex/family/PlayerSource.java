package com.zenbevex.family;

/**
 * The player that plays the audio screens' tracks; its ordinal is the PLAYER_TYPE extra of the
 * audio service's intents and broadcasts.
 */
public enum PlayerSource {
    /** the app's own player, which streams what is not stored on the device */
    STREAM
}
