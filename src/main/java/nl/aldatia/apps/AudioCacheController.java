/*
 * Declares the callback through which the download cache reports state changes.
 */
package nl.aldatia.apps;

/**
 * The download cache as the app drives it; AudioCacheService is it.
 */
public interface AudioCacheController {

    /** Told when an item's download or playback state changes. */
    interface Listener {
        /**
         * fileName carries the track's address, as AudioCacheMap.setState passes it.
         */
        void onStatusChanged(String fileName, CacheItem.CacheState status);
    }
}
