/*
 * Holds the two cache switches in static fields that any thread may read through the getters.
 */
package nl.aldatia.apps;

/**
 * The download cache's switches. With caching off nothing is downloaded and files already cached
 * are given up; with auto download on, downloads still queued are started again.
 */
final class CachePreferences {

    /**
     * The fields are volatile, so a change made on one thread is seen by other threads without
     * locking.
     */
    static volatile boolean cachingEnabled = true;
    static volatile boolean autoDownloadEnabled = true;

    private CachePreferences() {
    }

    static boolean isCachingEnabled() {
        return cachingEnabled;
    }

    static boolean isAutoDownloadEnabled() {
        return autoDownloadEnabled;
    }
}
