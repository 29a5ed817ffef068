/*
 * Mutable holder for three tag strings; each stays null until set.
 */
package nl.aldatia.apps;

/**
 * The tags of a track that a track-info lookup read.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
