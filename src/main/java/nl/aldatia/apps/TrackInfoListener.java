/*
 * Single-method callback for handing back one track-info lookup's result.
 */
package nl.aldatia.apps;

/**
 * Told of a track-info lookup's result; null when the track has no tags.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
