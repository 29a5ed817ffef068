/*
 * Base for background lookups. A subclass's doInBackground builds the AudioItem and, for a live
 * stream, stores the server status in shoutcastInfo; onPostExecute then passes both to the
 * Callback on the main thread. readTags is the shared step that turns a MediaMetadataRetriever's
 * tags into an item.
 */
package nl.aldatia.apps;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Looks up a track's information in the background and hands it to its callback on the main
 * thread: an AudioItem with what the lookup read, and a live stream's server status. A cancelled
 * lookup hands nothing.
 */
public abstract class TrackInfoLoader<Params> extends AsyncTask<Params, Void, AudioItem> {

    public interface Callback {
        /**
         * shoutcastInfo is a live stream's server status: null when the lookup failed, and
         * ShoutcastInfo.empty() for a track that is no live stream.
         */
        void trackInfoLoaded(AudioItem item, ShoutcastInfo shoutcastInfo);
    }

    private final Callback callback;
    /** Set by a live stream's lookup before it ends. */
    ShoutcastInfo shoutcastInfo = ShoutcastInfo.empty();

    TrackInfoLoader(Callback callback) {
        this.callback = callback;
    }

    /**
     * AsyncTask calls this only for a task that was not cancelled, and makes fields written in
     * doInBackground visible here.
     */
    @Override
    protected void onPostExecute(AudioItem item) {
        callback.trackInfoLoaded(item, shoutcastInfo);
    }

    /**
     * The title, artist, album and year tags that a retriever holding a file's audio reads, as
     * an item of the given address. A tag the file lacks stays null.
     */
    static AudioItem readTags(MediaMetadataRetriever retriever, String url, AudioItem.Type type) {
        // The title goes in through the constructor with a null third argument; artist, album and
        // year are set afterwards.
        AudioItem item = new AudioItem(url,
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE), null, type);
        item.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        item.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        item.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return item;
    }
}
