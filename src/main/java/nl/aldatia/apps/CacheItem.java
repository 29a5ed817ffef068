/*
 * Holds one track's entry in the download cache: its address as the key, the file's path, whether
 * the file is cached, a state that covers both download and playback, and the position where
 * playback stopped.
 */
package nl.aldatia.apps;

/**
 * What the download cache knows of one track, kept under the track's address.
 */
public class CacheItem {

    /**
     * One value covers both the download of the item (QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED,
     * ERROR) and its playback (READY, PLAYING, STREAMING, PAUSED, STOPPED).
     */
    public enum CacheState {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        READY,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    /** The track's address, the key the cache keeps the item under. */
    public String fileName;
    /** Where the downloaded file is, or is to be. */
    public String path = "";
    /** The downloaded file is in the cache. */
    public boolean cached;
    /**
     * NONE until the item is given a download or playback state.
     */
    public CacheState state = CacheState.NONE;
    /** Where playback of the track stopped, in milliseconds. */
    public int progress;

    CacheItem(String fileName) {
        this.fileName = fileName;
    }

    /**
     * A new item of no track, for a cache that holds nothing.
     */
    static CacheItem empty() {
        return new CacheItem("");
    }
}
