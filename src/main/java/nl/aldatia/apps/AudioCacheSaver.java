/*
 * Runs as a foreground IntentService. Each start first posts the shared cache notification, then
 * the queued request saves the registered map on the worker thread and reports the result through
 * a local broadcast. It reads no file: a file name that AudioCacheService has no map for ends in
 * ERROR.
 */
package nl.aldatia.apps;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map that AudioCacheService registered under a file name to that file in the
 * app's files, and reports SAVED, CANCELLED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {

    static final String EXTRA_FILENAME = "nl.aldatia.apps.extra.FILENAME";
    private static final String BROADCAST_PREFIX = "nl.aldatia.apps.AudioCacheSaver.broadcast.";
    /**
     * The id of the notification the cache's file services show. It is no resource id, so it is
     * apart from the download's notification, which a file service would replace and, when it
     * stops, take away.
     */
    static final int NOTIFICATION_ID = 1;

    /** Set when the service is destroyed before its work is done. */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification that the cache's file services show while they run in the foreground, on
     * the "audio_cache" channel that AudioCacheService, which starts them, creates.
     */
    static Notification cacheNotification(Context context) {
        // setOngoing keeps the user from swiping the notification away while the work runs.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.saving_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOngoing(true)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The foreground is entered on every start, before the request is queued, so the service
        // stays in the foreground while the write runs.
        startForeground(NOTIFICATION_ID, cacheNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(filename);
        // ERROR covers both a missing registered map and a failed write.
        String result = "ERROR";
        // Once the service has been destroyed, nothing is written, even when a map is registered.
        if (cancelled) {
            result = "CANCELLED";
        } else if (map != null) {
            try {
                map.writeFile(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
