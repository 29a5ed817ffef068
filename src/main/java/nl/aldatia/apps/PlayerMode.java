/*
 * Lists the ways the player gets audio. Only STREAM is defined.
 */
package nl.aldatia.apps;

/**
 * How the player gets a track's audio. STREAM plays it from where it is.
 */
public enum PlayerMode {
    STREAM
}
