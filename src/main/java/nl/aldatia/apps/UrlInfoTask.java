/*
 * A TrackInfoLoader that opens a MediaMetadataRetriever on its first parameter, reads the tags
 * with readTags and always releases the retriever.
 */
package nl.aldatia.apps;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a file's audio at its address: a web address or a path on the device. A file
 * that cannot be read gives an item without tags.
 */
public class UrlInfoTask extends TrackInfoLoader<String> {

    public UrlInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected AudioItem doInBackground(String... params) {
        String url = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Web addresses use the overload that takes request headers, here an empty map;
            // anything else is opened as a path.
            if (url.startsWith("http://") || url.startsWith("https://")) {
                retriever.setDataSource(url, new HashMap<String, String>());
            } else {
                retriever.setDataSource(url);
            }
            return readTags(retriever, url, AudioItem.Type.FILE);
        } catch (RuntimeException e) {
            return new AudioItem(url, null, null, AudioItem.Type.FILE);
        } finally {
            try {
                // release is declared to throw IOException; any failure here is swallowed so it
                // cannot replace the result already being returned.
                retriever.release();
            } catch (IOException | RuntimeException e) {
                // already released
            }
        }
    }
}
