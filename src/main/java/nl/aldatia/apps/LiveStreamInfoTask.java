/*
 * Fetches a live stream's Shoutcast status on a background thread and builds a STREAM item for the
 * address, titled with the current song when the status was loaded.
 */
package nl.aldatia.apps;

/**
 * Asks a live stream's Shoutcast server for its status. The callback gets the stream's item,
 * titled with the song now playing, and the status, or null when the server could not be asked
 * or its answer not read.
 */
public class LiveStreamInfoTask extends TrackInfoLoader<String> {

    public LiveStreamInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected AudioItem doInBackground(String... params) {
        final String url = params[0];
        // Cleared before each fetch, so an answer from an earlier run is never reused.
        shoutcastInfo = null;
        ShoutcastInfoFetcher.fetch(url, new ShoutcastInfoFetcher.Callback() {
            @Override
            public void onError(String failedUrl, int errorCode) {
                shoutcastInfo = null;
            }

            @Override
            public void onInfoLoaded(ShoutcastInfo info) {
                shoutcastInfo = info;
            }
        });
        // The item is built after fetch returns. It carries the song title only when onInfoLoaded
        // has set shoutcastInfo by then, and an empty title otherwise.
        return new AudioItem(url, shoutcastInfo != null ? shoutcastInfo.getSongTitle() : "", "",
                AudioItem.Type.STREAM);
    }
}
