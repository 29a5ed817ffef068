/*
 * Runs on the IntentService worker thread, one request at a time, so a load never blocks the main
 * thread. Its outcome comes back only as a local broadcast whose action is the prefix plus the
 * result word.
 */
package nl.aldatia.apps;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file from the app's files into a map, registers the map with AudioCacheService
 * under the file's name, and reports LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with the file
 * name and the request's MERGE_AND_DELETE flag.
 */
public class AudioCacheLoader extends IntentService {

    static final String EXTRA_FILENAME = "nl.aldatia.apps.extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = "nl.aldatia.apps.extra.MERGE_AND_DELETE";
    private static final String BROADCAST_PREFIX = "nl.aldatia.apps.AudioCacheLoader.broadcast.";

    /**
     * Written by onDestroy on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            AudioCacheMap map = AudioCacheMap.readFile(this, filename);
            // A load that finishes after the service was destroyed is dropped instead of
            // registered.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerCache(filename, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            // This catch has to come before the IOException one, because FileNotFoundException is
            // its subclass.
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // Example: a successful load broadcasts the action ending in ".LOADED".
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        // The flag is only passed through, defaulting to false, so the receiver knows what the
        // request asked for.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE,
                intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
