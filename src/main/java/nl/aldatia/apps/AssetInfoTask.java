/*
 * Reads tags from an asset's byte range in the package through MediaMetadataRetriever and always
 * returns an item of type ASSET.
 */
package nl.aldatia.apps;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset's audio, through the asset's file descriptor. An asset whose tags
 * cannot be read gives an item without tags.
 */
public class AssetInfoTask extends TrackInfoLoader<AssetFileDescriptor> {

    public AssetInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected AudioItem doInBackground(AssetFileDescriptor... params) {
        // Only the first descriptor is read; any others passed are ignored.
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length confine the retriever to this asset's bytes within the app's
            // package file.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever, null, AudioItem.Type.ASSET);
        } catch (RuntimeException e) {
            // A runtime failure, such as an unreadable format, gives an item with no address,
            // title or description.
            return new AudioItem(null, null, null, AudioItem.Type.ASSET);
        } finally {
            // The retriever and the descriptor are both let go, on success and on failure alike.
            try {
                retriever.release();
                afd.close();
            } catch (IOException | RuntimeException e) {
                // already released
            }
        }
    }
}
