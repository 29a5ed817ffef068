/*
 * Runs queued SET_DOWNLOADED requests on the IntentService worker thread, in the foreground, with
 * the notification the saver uses. For each request it takes the map AudioCacheService has
 * registered under the file name. Failing that, it reads the file, and failing that, it starts an
 * empty map. It then updates the key and writes the whole map back.
 */
package nl.aldatia.apps;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the one AudioCacheService uses now:
 * SET_DOWNLOADED marks KEY as cached at PATH in AUDIO_CACHE_FILENAME and saves that file. It
 * reports SAVED, CANCELLED or ERROR with the request's extras, which carry its autoplay request
 * back to the service.
 */
public class AudioCacheUpdater extends IntentService {

    static final String ACTION_SET_DOWNLOADED = "nl.aldatia.apps.AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "nl.aldatia.apps.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = "nl.aldatia.apps.extra.KEY";
    static final String EXTRA_PATH = "nl.aldatia.apps.extra.PATH";
    private static final String BROADCAST_PREFIX = "nl.aldatia.apps.AudioCacheUpdater.broadcast.";

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(AudioCacheSaver.NOTIFICATION_ID, AudioCacheSaver.cacheNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            // Other actions are dropped without any broadcast.
            return;
        }
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.readFile(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file is no error: the record starts empty and is written as a new
                    // file. Any other read failure ends in ERROR.
                    map = new AudioCacheMap(null);
                }
            }
            if (cancelled) {
                result = "CANCELLED";
            } else {
                // Path first, then the flag, then the state. setFlag with true never deletes. When
                // the map is the registered one, its status listener hears DOWNLOADED on this
                // worker thread.
                map.setPath(key, intent.getStringExtra(EXTRA_PATH));
                map.setFlag(key, true);
                map.setState(key, CacheItem.CacheState.DOWNLOADED);
                map.writeFile(this, filename);
                result = "SAVED";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request is copied, so the receiver gets the file name, key, path and
        // anything else the request carried.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
