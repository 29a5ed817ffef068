/*
 * Runs as an Android service that keeps one in-memory AudioCacheMap of audio items for the file
 * named by currentFile, and starts separate services to load, save, download and update such maps.
 * Requests come in as start intents or as direct calls through the binder. Results come back as
 * local broadcasts to four inner receivers, which onCreate registers and onDestroy unregisters.
 * Maps pass between components by name through the static cacheRegistry. A count of active
 * downloads keeps the service in the foreground with a progress notification, and the last-change
 * and last-save times decide when the map is written back.
 */
package nl.aldatia.apps;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheController {

    /**
     * Set in onCreate. Every broadcast and receiver registration here goes through it, so none of
     * the broadcast methods can run before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Posts progress updates under the same notification id that download passes to
     * startForeground.
     */
    private NotificationManager notificationManager;

    /**
     * Built once by getNotificationBuilder and shared by the foreground notification and every
     * progress update, so text and progress set by one call stay on the builder for the next.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Counts downloads started by this service whose end has not yet been seen. It rises in
     * download and falls on final downloader or updater broadcasts. It is clamped at zero, and
     * reaching zero saves the map if needed and drops the foreground notification.
     */
    private int activeDownloads;

    /**
     * Time the saver last confirmed a save of savingFile; hasUnsavedChanges compares it with
     * lastChangeTime.
     */
    private long lastSaveTime;

    /**
     * Stamped on every status change of the current map and after a load or merge, which marks the
     * map as needing a save.
     */
    private long lastChangeTime;

    /**
     * Name of the file the current map belongs to; it stays empty until changeFile names one.
     * Loader results and downloader broadcasts are matched against it.
     */
    private String currentFile = "";

    /**
     * Name of the file a save is running for, or empty. startSaver refuses a second save of the
     * same name, and saver broadcasts for other names are ignored. It is null until onCreate sets
     * it.
     */
    private String savingFile;

    /**
     * Name of the file a load is running for, or empty. loadFile and the loader receiver use it
     * the same way.
     */
    private String loadingFile;

    /**
     * A file to load once the running save ends. Each saver outcome loads it and resets it to
     * empty, and loadFile clears it when it starts that same load.
     */
    private String nextFile = "";

    /**
     * When non-null, it gets each status change after the STATUS_CHANGE broadcast has been sent.
     */
    private Listener listener;

    /**
     * Holds URIs handed to the downloader or reported as downloading. It is created on first use
     * and set back to null whenever it empties, so null means nothing is queued.
     */
    private Set<String> queuedFiles;

    private AudioCacheSaverReceiver saverReceiver;

    private AudioCacheLoaderReceiver loaderReceiver;

    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Given to each map so that deletes done by the map itself are reported as a DELETED
     * broadcast, or as a file error naming the path when they fail.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        @Override
        public void onDeleteResult(final String filename, final String cachePath,
                final boolean result) {
            if (result) {
                broadcastDeleted(filename, cachePath);
            } else {
                broadcastFileError(filename, getString(R.string.unable_to_delete_file, cachePath));
            }
        }
    };

    /**
     * The map for currentFile. switchCache and the merge branch of the loader receiver replace it,
     * and onDestroy sets it to null, which is why the public accessors fall back to default values
     * when it is null.
     */
    AudioCacheMap cache = new AudioCacheMap(mapListener);

    /**
     * Static, so entries outlive any one service instance. It maps a cache file name to its map
     * and is created on the first registration.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Stores the map under the name, or removes the entry when the map is null; null or empty
     * names are ignored. For example, registerCache("a", m) followed by registerCache("a", null)
     * leaves no entry for "a".
     */
    public static void registerCache(final String filename, final AudioCacheMap audioCache) {
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
            }

            if (cacheRegistry != null) {
                if (audioCache != null) {
                    cacheRegistry.put(filename, audioCache);
                } else {
                    cacheRegistry.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything has been registered, or when no map
     * is stored under the name.
     */
    public static AudioCacheMap getCache(final String filename) {
        if (filename != null && filename.length() > 0 && cacheRegistry != null) {
            return cacheRegistry.get(filename);
        }
        return null;
    }

    /**
     * Starts a save of the current map under currentFile, but only when a change is newer than the
     * last confirmed save.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFile, cache);
        }
    }

    /**
     * Records in the private preferences named after this class that the stored file for the name
     * is gone, under the key "notfound_" plus the name. mergeCache reads the same key and skips
     * such files. apply writes the change in the background.
     */
    private static void markNotFound(final Context context, final String filename) {
        if (filename != null && filename.length() > 0) {
            final SharedPreferences p = context.getSharedPreferences(
                    AudioCacheService.class.getSimpleName(),
                    MODE_PRIVATE);
            if (p != null) {
                final SharedPreferences.Editor editor = p.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The map is registered under the name before the saver starts, so the saver can find it by
     * name. savingFile is set before the start, so a repeat call for the same name does nothing
     * while that save runs. The saver's SAVED, CANCELLED or ERROR broadcast clears it.
     */
    private void startSaver(final String filename, final AudioCacheMap audioCache) {
        if (filename != null && filename.length() > 0
                && audioCache != null && !filename.equals(savingFile)) {
            final Intent saveCache = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, audioCache);
            saveCache.putExtra("nl.aldatia.apps.extra.FILENAME", filename);
            savingFile = filename;
            ContextCompat.startForegroundService(AudioCacheService.this, saveCache);
        }
    }

    /**
     * True only when the newest change is later than the last confirmed save. For example, a
     * change at 2000 ms after a save at 1500 ms gives true; a later save at 2500 ms makes it
     * false.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Asks the loader to read another stored cache file so its items can be merged into the
     * current map; the MERGE_AND_DELETE branch of the loader receiver handles the result. The name
     * must not be null. Files flagged as not found, and the current file itself, are skipped.
     */
    public void mergeCache(final String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                final SharedPreferences p =
                        getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
                if (p != null) {
                    notFound = p.getBoolean("notfound_" + filename, false);
                }
            }
            if (notFound) {
                // load file not found, ignore
            } else if (!filename.equals(currentFile)) {
                // Unlike loadFile, this does not set loadingFile, so a merge load can run
                // alongside a plain load.
                final Intent loadCache = new Intent(this, AudioCacheLoader.class);
                loadCache.putExtra("nl.aldatia.apps.extra.FILENAME", filename);
                loadCache.putExtra("nl.aldatia.apps.extra.MERGE_AND_DELETE", true);
                startService(loadCache);
            }
        }
    }

    /**
     * Makes the named file current. If no map is registered under the name, a new empty map is
     * created, registered and filled by a loader run; the LOADED broadcast for the current file
     * later calls this method again with deleteOld true. If a map is registered, it takes over the
     * listeners and, when deleteOld is set, absorbs the items of the map it replaces before it
     * becomes current.
     */
    private void switchCache(final String filename, final boolean deleteOld) {
        AudioCacheMap newCache = getCache(filename);
        if (newCache == null) {
            // The previous map is dropped here, not merged. When it had a name, changeFile
            // registers and saves it first.
            cache = new AudioCacheMap(mapListener);
            cache.statusListener = statusListener;
            registerCache(filename, cache);
            loadFile(filename);
        } else {
            newCache.mapListener = mapListener;
            newCache.statusListener = statusListener;
            if (deleteOld) {
                if (cache != null && newCache != cache) {
                    newCache.merge(cache);
                }
            }
            cache = newCache;
        }
        // currentFile changes in both branches, even while the new map is still loading.
        currentFile = filename;
    }

    /**
     * The builder is created once. Its channel id matches the channel made in onCreate, and
     * setOnlyAlertOnce keeps repeated progress updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Switches the service to another cache file. The name must not be null; an empty name and the
     * current name are ignored. A named current map is registered and saved before the switch, and
     * it is not merged. With no current name, the items gathered so far are merged into the named
     * map when one is registered.
     */
    public void changeFile(final String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (!filename.equals(currentFile)) {
                    if (currentFile != null && currentFile.length() > 0) {
                        registerCache(currentFile, cache);
                        saveFile(currentFile);
                        switchCache(filename, false);
                    } else {
                        switchCache(filename, true);
                    }
                }
            } else {
                // After onDestroy there is no map to save, so the switch happens at once.
                switchCache(filename, false);
            }
        }
    }

    private void saveFile(final String filename) {
        startSaver(filename, cache);
    }

    /**
     * The set ignores duplicates, so marking a URI twice leaves one entry.
     */
    private void markQueued(final String filename) {
        if (queuedFiles == null) {
            queuedFiles = new ArraySet<String>();
        }
        queuedFiles.add(filename);
    }

    /**
     * Tells listeners that the current map now holds the named file's items. It is sent after both
     * plain loads and merges.
     */
    final void broadcastLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("nl.aldatia.apps.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("nl.aldatia.apps.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A generic error with an empty FILE extra and no ERROR_MESSAGE, used when no message is at
     * hand.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("nl.aldatia.apps.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("nl.aldatia.apps.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * An error tied to one file, with a readable message.
     */
    final void broadcastFileError(final String file, final String description) {
        final Intent intent = new Intent();
        intent.setAction("nl.aldatia.apps.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("nl.aldatia.apps.extra.ERROR_MESSAGE", description);
        intent.putExtra("nl.aldatia.apps.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a cached file has been removed from disk, with the item URI and the path that
     * held it.
     */
    final void broadcastDeleted(final String fromUri, final String toPath) {
        final Intent intent = new Intent();
        intent.setAction("nl.aldatia.apps.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("nl.aldatia.apps.extra.FROM_URI", fromUri);
        intent.putExtra("nl.aldatia.apps.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when a download finishes, whether the downloader or the updater reported it.
     */
    final void broadcastDownloaded(final String fromUri, final String toPath) {
        final Intent intent = new Intent();
        intent.setAction("nl.aldatia.apps.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("nl.aldatia.apps.extra.FROM_URI", fromUri);
        intent.putExtra("nl.aldatia.apps.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports that a save or load of the named file was cancelled.
     */
    final void broadcastCancelled(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("nl.aldatia.apps.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("nl.aldatia.apps.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Starts the loader for the name unless a load of that same name is already running; null and
     * empty names are ignored. It does not change currentFile. The loader receiver adopts the
     * result only if the name is still the current file by then.
     */
    final void loadFile(final String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            final Intent loadCache = new Intent(this, AudioCacheLoader.class);
            loadCache.putExtra("nl.aldatia.apps.extra.FILENAME", filename);
            loadingFile = filename;
            startService(loadCache);
            if (filename.equals(nextFile)) {
                nextFile = "";
            }
        }
    }

    /**
     * Each bind gets a new LocalBinder that wraps this instance.
     */
    @Override
    public IBinder onBind(final Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O on; older versions ignore the builder's channel id.
        // Low importance, with no badge, lights, vibration or lock-screen display, keeps the
        // download notification quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel =
                    new NotificationChannel("audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer has already created a map, so this only replaces a null map or the
        // shared EMPTY map.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(mapListener);
        }
        // Attaching the status listener here makes every status change mark the map dirty and send
        // a broadcast.
        cache.statusListener = statusListener;

        // Each receiver is registered only while its field is null. onDestroy unregisters each one
        // and sets its field back to null.
        if (downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("nl.aldatia.apps.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("nl.aldatia.apps.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("nl.aldatia.apps.FileDownloader.broadcast.PROGRESS");
            filter.addAction("nl.aldatia.apps.FileDownloader.broadcast.CANCELLED");
            filter.addAction("nl.aldatia.apps.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            final IntentFilter filter = new IntentFilter("nl.aldatia.apps.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("nl.aldatia.apps.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("nl.aldatia.apps.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // savingFile and loadingFile start empty here, so startSaver and loadFile see no
                // running job.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("nl.aldatia.apps.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("nl.aldatia.apps.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("nl.aldatia.apps.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("nl.aldatia.apps.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            final IntentFilter filter = new IntentFilter("nl.aldatia.apps.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("nl.aldatia.apps.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("nl.aldatia.apps.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no downloader, saver, loader or updater broadcast
        // reaches the service while it shuts down. The cache field is still set at this point, so
        // it stays non-null for as long as any receiver is registered.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // This last save starts after the saver receiver is gone, so this instance does not handle
        // its result broadcast.
        saveIfChanged();

        // The map may live on in the registry, so its listeners are detached to stop it from
        // calling into this destroyed service.
        if (cache != null) {
            cache.statusListener = null;
            cache.mapListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Each start intent must carry an action. START_NOT_STICKY means the system does not restart
     * the service with a null intent after killing it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        String action = intent.getAction();
        // START does no work in this method; its only effect is that the service counts as
        // started.
        if (action.equals("nl.aldatia.apps.AudioCache.action.START")) {
        } else if (action.equals("nl.aldatia.apps.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty name falls back to the current file. ONLY_IF_CHANGED then skips
            // the save when hasUnsavedChanges is false.
            String filename = intent.getStringExtra("nl.aldatia.apps.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null
                    && currentFile.length() > 0) {
                filename = currentFile;
            }

            if (!intent.getBooleanExtra("nl.aldatia.apps.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                saveFile(filename);
            }
        } else if (action.equals("nl.aldatia.apps.AudioCache.action.LOAD_CACHE")) {
            // Uses the same fallback to the current file as the save branch.
            String filename = intent.getStringExtra("nl.aldatia.apps.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null
                    && currentFile.length() > 0) {
                filename = currentFile;
            }
            loadFile(filename);
        } else if (action.equals("nl.aldatia.apps.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("nl.aldatia.apps.AudioCache.action.DOWNLOAD")) {
            // The overwrite, autoplay and autoplay-intent extras pass straight to download.
            download(intent.getStringExtra("nl.aldatia.apps.extra.FROM_URI"),
                    intent.getBooleanExtra("nl.aldatia.apps.extra.OVERWRITE", false),
                    intent.getBooleanExtra("nl.aldatia.apps.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("nl.aldatia.apps.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("nl.aldatia.apps.AudioCache.action.DELETE")) {
            deleteCached(intent.getStringExtra("nl.aldatia.apps.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true makes the system call onRebind, rather than onBind, when a client binds again
     * after all clients had unbound.
     */
    @Override
    public boolean onUnbind(final Intent intent) {
        // Allow rebind
        return true;
    }

    /**
     * Every status change stamps lastChangeTime, so the next saveIfChanged writes the map. It then
     * broadcasts STATUS_CHANGE with the state's enum name and the item name.
     */
    private AudioCacheController.Listener statusListener = new AudioCacheController.Listener() {
        @Override
        public void onStatusChanged(final String fileName, final CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();

            final Intent intent = new Intent();
            intent.setAction("nl.aldatia.apps.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("nl.aldatia.apps.extra.STATUS", status.name());
            intent.putExtra("nl.aldatia.apps.extra.FILE", fileName);
            broadcastManager.sendBroadcast(intent);

            if (listener != null) {
                listener.onStatusChanged(fileName, status);
            }
        }
    };

    /**
     * Passes download progress for an item to the current map; it does nothing after onDestroy.
     */
    public final void updateProgress(final String filename, final int progress) {
        if (cache != null) {
            cache.setProgress(filename, progress);
        }
    }

    /**
     * Returns false when nothing is queued or the name is null.
     */
    final boolean isQueued(final String filename) {
        return queuedFiles != null && filename != null && queuedFiles.contains(filename);
    }

    /**
     * Starts a plain download, with no overwrite and no autoplay.
     */
    public final boolean startDownload(final String filename) {
        return download(filename, false, false, null);
    }

    public final void setItemStatus(final String filename, final CacheItem.CacheState state) {
        if (cache != null) {
            cache.setState(filename, state);
        }
    }

    public final void setItemFlag(final String filename, final boolean flag) {
        if (cache != null) {
            cache.setFlag(filename, flag);
        }
    }

    /**
     * Only items that are QUEUED or DOWNLOADING get a cancel request. The downloader's CANCELLED
     * broadcast then sets the state and lowers activeDownloads. The current file name goes along
     * so that broadcast is matched to this map.
     */
    public final void cancelDownload(final String filename) {
        if (cache != null && filename != null && filename.length() > 0) {
            final CacheItem.CacheState state = cache.getState(filename);

            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                final Intent cancelIntent = new Intent("nl.aldatia.apps.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("nl.aldatia.apps.extra.FROM_URI", filename);
                cancelIntent.putExtra("nl.aldatia.apps.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("nl.aldatia.apps.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns true when the URI is already queued, when the file is already on disk, or when a
     * download was sent. Returns false when there is no map, the name is null or empty, or caching
     * is disabled. The notification is built first because startForeground needs it once a
     * download is counted.
     */
    public final boolean download(final String filename, final boolean overwrite,
            final boolean autoplay, final PendingIntent autoplayIntent) {
        if (isQueued(filename)) {
            return true;
        }

        final Notification notification =
                getNotificationBuilder().setContentText("").build();

        if (cache != null && filename != null && filename.length() > 0) {
            String oldPath = "";
            // With overwrite set, or with no cached entry, any existing file is ignored. Otherwise
            // a file still on disk ends the call with READY and ALREADY_IN_CACHE, while a recorded
            // path whose file is gone falls through to a new download.
            if (overwrite || !cache.isCached(filename)) {
                oldPath = "";
            } else {
                oldPath = cache.getCachePath(filename);
                if (new File(oldPath).exists()) {
                    // already in cache
                    cache.setState(filename, CacheItem.CacheState.READY);

                    final Intent intent = new Intent();
                    intent.setAction("nl.aldatia.apps.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("nl.aldatia.apps.extra.FROM_URI", filename);
                    intent.putExtra("nl.aldatia.apps.extra.TO_PATH", oldPath);
                    broadcastManager.sendBroadcast(intent);
                    return true;
                }
            }

            if (CachePreferences.isCachingEnabled()) {
                // QUEUED is set before the request goes out, so its status broadcast reaches
                // listeners before the downloader reports DOWNLOADING.
                cache.setState(filename, CacheItem.CacheState.QUEUED);

                // The directory is created before a path inside it is handed out; mkdirs does
                // nothing if the directory already exists.
                final File dir = new File(cache.getDirectory());
                dir.mkdirs();

                // The new path is stored on the item first and then read back from the map for
                // TO_PATH.
                final String path = cache.createCachePath(filename);
                cache.setPath(filename, path);

                final Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("nl.aldatia.apps.extra.FROM_URI", filename);
                intent.putExtra("nl.aldatia.apps.extra.TO_PATH", cache.getCachePath(filename));
                intent.putExtra("nl.aldatia.apps.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("nl.aldatia.apps.extra.AUTOPLAY", autoplay);
                intent.putExtra("nl.aldatia.apps.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("nl.aldatia.apps.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("nl.aldatia.apps.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The overwrite argument only decides whether an existing file ends the call
                // early; the downloader always receives OVERWRITE false.
                intent.putExtra("nl.aldatia.apps.extra.OVERWRITE", false);

                // These MIME types go to the downloader as types to refuse, alongside the
                // ACCEPT_HEADER above.
                final ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                intent.putStringArrayListExtra("nl.aldatia.apps.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

                // Each download sent to the downloader raises the count and enters the
                // foreground. Terminal downloader or updater broadcasts for queued or
                // current-cache items lower the count. At zero the service saves and leaves the
                // foreground. START makes it a started service, so that it outlives the screens
                // that bound it and hears how the download ends.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);
                startService(new Intent("nl.aldatia.apps.AudioCache.action.START", null, this, AudioCacheService.class));
                startService(intent);

                // Marked after the request starts. From now on, a repeat call for the same URI
                // returns true at the top without sending another request.
                markQueued(filename);

                return true;
            }
        }
        return false;
    }

    /**
     * Returns true whenever the map holds the item as cached, even when its path is empty or its
     * file is missing. Returns false when there is no map, the name is null or empty, caching is
     * disabled, or the item is not cached. An existing file is deleted in the background and the
     * result is reported through broadcastDeleted or broadcastFileError.
     */
    public final boolean deleteCached(String filename) {
        if (cache != null && filename != null && filename.length() > 0) {
            if (CachePreferences.isCachingEnabled()) {
                if (cache.isCached(filename)) {
                    final String path = cache.getCachePath(filename);
                    if (path != null && path.length() > 0) {
                        final File file = new File(path);
                        if (file.exists()) {
                            // The callback reads the cache field when it runs, so it updates
                            // whichever map is current at that moment, if the service still has
                            // one.
                            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onResult(boolean success) {
                                    if (success) {
                                        if (cache != null) {
                                            cache.setFlag(filename, false);
                                            cache.setState(filename, CacheItem.CacheState.READY);
                                        }
                                        broadcastDeleted(filename, path);
                                    } else {
                                        broadcastFileError(filename, getString(
                                                R.string.unable_to_delete_file, path));
                                    }
                                }
                            }).execute(path);
                            return true;
                        } else {
                            // The file is already gone, so the item is reset at once and no
                            // broadcast is sent.
                            cache.setFlag(filename, false);
                            cache.setState(filename, CacheItem.CacheState.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Once the map is gone, this returns CacheItem.empty() instead of null.
     */
    public final CacheItem getItem(final String filename) {
        if (cache != null) {
            return cache.getItem(filename);
        }
        return CacheItem.empty();
    }

    public final boolean hasItem(final String filename) {
        if (cache != null) {
            return cache.hasItem(filename);
        }
        return false;
    }

    public final boolean isCached(final String filename) {
        if (cache != null) {
            return cache.isCached(filename);
        }
        return false;
    }

    /**
     * Returns an empty string when there is no map.
     */
    public final String getCachePath(final String filename) {
        if (cache != null) {
            return cache.getCachePath(filename);
        }
        return "";
    }

    /**
     * Handles downloader broadcasts. A broadcast applies to this map when its AUDIO_CACHE_FILENAME
     * equals currentFile or the map already has the URI. Only downloads for the current file, or
     * ones this service queued, lower activeDownloads.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            // Name of the cache file the download was started for, as sent by download or
            // cancelDownload.
            final String cacheFileName = intent.getStringExtra("nl.aldatia.apps.extra.AUDIO_CACHE_FILENAME");
            final boolean isCurrentCache =
                    cacheFileName != null && cacheFileName.equals(currentFile);

            if ("nl.aldatia.apps.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("nl.aldatia.apps.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || cache.hasItem(fromUri)) {
                        final String toPath = intent.getStringExtra("nl.aldatia.apps.extra.TO_PATH");

                        // markQueued here also tracks downloads this service did not start. It
                        // does not raise activeDownloads, so the clamp at zero in the end branches
                        // keeps the count from going below zero.
                        cache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                        markQueued(fromUri);

                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("nl.aldatia.apps.AudioCache.broadcast.DOWNLOADING");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("nl.aldatia.apps.extra.FROM_URI", fromUri);
                        broadcastIntent.putExtra("nl.aldatia.apps.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }

            if ("nl.aldatia.apps.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("nl.aldatia.apps.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {

                    if (isCurrentCache || cache.hasItem(fromUri)) {
                        final String toPath = intent.getStringExtra("nl.aldatia.apps.extra.TO_PATH");
                        boolean queued = false;

                        // The item is flagged and marked DOWNLOADED in the map before any
                        // broadcast goes out.
                        cache.setFlag(fromUri, true);
                        cache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

                        // Autoplay sends the caller's PendingIntent once the file is in place; a
                        // cancelled PendingIntent is ignored.
                        if (intent.getBooleanExtra("nl.aldatia.apps.extra.AUTOPLAY", false)) {
                            final PendingIntent pendingIntent =
                                    intent.getParcelableExtra("nl.aldatia.apps.extra.AUTOPLAY_INTENT");

                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignore
                                }
                            }
                        }

                        // The queued state must be read before the URI is removed from the set
                        // below. Checked after removal, it would always be missing and the count
                        // would never fall.
                        if (isCurrentCache || isQueued(fromUri)) {
                            queued = true;
                        }

                        if (queuedFiles != null) {
                            queuedFiles.remove(fromUri);
                            if (queuedFiles.isEmpty()) {
                                queuedFiles = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);

                        // For example, with two downloads counted, the first to end leaves 1 and
                        // the service stays in the foreground. The second leaves 0, which saves
                        // the map if it changed and removes the notification.
                        if (queued) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // stop service foreground
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // A download started for another cache file goes to the updater with all the
                    // original extras plus the cache name, KEY and PATH, so that file records it.
                    // The updater's SAVED broadcast later lowers the count here if the URI is
                    // queued. A URI that this map also holds gets both treatments.
                    if (!isCurrentCache) {
                        final String toPath = intent.getStringExtra("nl.aldatia.apps.extra.TO_PATH");
                        // file downloaded in another cache context
                        if (cacheFileName != null && cacheFileName.length() > 0) {
                            if (fromUri != null && fromUri.length() > 0) {
                                if (toPath != null && toPath.length() > 0) {
                                    final Intent updateInfo = new Intent(
                                            "nl.aldatia.apps.AudioCacheUpdater.action.SET_DOWNLOADED",
                                            null, getApplicationContext(), AudioCacheUpdater.class);
                                    if (intent != null) {
                                        updateInfo.putExtras(intent.getExtras());
                                    }
                                    updateInfo.putExtra("nl.aldatia.apps.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                                    updateInfo.putExtra("nl.aldatia.apps.extra.KEY", fromUri);
                                    updateInfo.putExtra("nl.aldatia.apps.extra.PATH", toPath);
                                    ContextCompat.startForegroundService(AudioCacheService.this,
                                            updateInfo);
                                }
                            }
                        }
                    }
                }
            } else if ("nl.aldatia.apps.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Progress only updates the notification; the map is not touched.
                final String fromUri = intent.getStringExtra("nl.aldatia.apps.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || cache.hasItem(fromUri)) {
                        final long progressBytes = intent.getLongExtra("nl.aldatia.apps.extra.PROGRESS_BYTES", 0);
                        final long totalBytes = intent.getLongExtra("nl.aldatia.apps.extra.TOTAL_BYTES", 0);
                        final String toPath = intent.getStringExtra("nl.aldatia.apps.extra.TO_PATH");
                        String fileName = "";
                        if (toPath != null) {
                            // prefer '/' as separator, fall back to '\'
                            int start = toPath.lastIndexOf('/');
                            if (start < 0) {
                                start = toPath.lastIndexOf('\\');
                            }
                            // For example, "/music/a/song.mp3" gives "song.mp3", "C:\a\b.mp3"
                            // gives "b.mp3", and a path with no separator is used whole.
                            fileName = toPath;
                            if (start >= 0) {
                                fileName = fileName.substring(start + 1);
                            }
                        }

                        // Reusing the shared builder and the id given to startForeground updates
                        // the foreground notification in place instead of adding a new one.
                        final Notification notification =
                                getNotificationBuilder().setContentText(fileName)
                                        .setProgress((int) totalBytes, (int) progressBytes, false)
                                        .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("nl.aldatia.apps.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("nl.aldatia.apps.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || cache.hasItem(fromUri)) {
                        // A cancel ends the download, so the same bookkeeping as for a finished
                        // download applies, but this service sends no broadcast.
                        cache.setState(fromUri, CacheItem.CacheState.CANCELLED);
                        if (isCurrentCache || isQueued(fromUri)) {
                            if (queuedFiles != null) {
                                queuedFiles.remove(fromUri);
                                if (queuedFiles.isEmpty()) {
                                    queuedFiles = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // stop service foreground
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("nl.aldatia.apps.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("nl.aldatia.apps.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || cache.hasItem(fromUri)) {
                        // Sets the state to ERROR, then sends a file error when the downloader
                        // supplied a message and the generic error otherwise.
                        cache.setState(fromUri, CacheItem.CacheState.ERROR);

                        final String message = intent.getStringExtra("nl.aldatia.apps.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            broadcastFileError(fromUri, message);
                        } else {
                            broadcastError();
                        }

                        if (isCurrentCache || isQueued(fromUri)) {
                            if (queuedFiles != null) {
                                queuedFiles.remove(fromUri);
                                if (queuedFiles.isEmpty()) {
                                    queuedFiles = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // stop service foreground
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results of saves started by startSaver. Only broadcasts naming savingFile count.
     * Each outcome clears savingFile and then starts the load waiting in nextFile, if there is
     * one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            if ("nl.aldatia.apps.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("nl.aldatia.apps.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // The stamp is taken when the broadcast arrives, so any change stamped before
                    // this moment counts as saved.
                    lastSaveTime = System.currentTimeMillis();

                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("nl.aldatia.apps.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("nl.aldatia.apps.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);

                    savingFile = "";

                    if (nextFile != null && nextFile.length() > 0) {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
            } else if ("nl.aldatia.apps.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("nl.aldatia.apps.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);

                    savingFile = "";
                    if (nextFile != null && nextFile.length() > 0) {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
            } else if ("nl.aldatia.apps.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("nl.aldatia.apps.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();

                    savingFile = "";
                    if (nextFile != null && nextFile.length() > 0) {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. With MERGE_AND_DELETE, the loaded map absorbs the current one and
     * replaces it, and the stored file is then deleted and marked not found. Without it, a load of
     * the current file is adopted through switchCache, and loads of other names only clear
     * loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            if ("nl.aldatia.apps.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("nl.aldatia.apps.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    final boolean mergeAndDelete =
                            intent.getBooleanExtra("nl.aldatia.apps.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean loaded = false;
                        if (filename != null && filename.length() > 0
                                && !filename.equals(currentFile)) {
                            // The map for the loaded name is looked up in the registry. If none is
                            // there, nothing changes and no LOADED broadcast goes out.
                            AudioCacheMap newCache = getCache(filename);
                            if (newCache != null) {
                                if (newCache != null) {
                                    newCache.mapListener = mapListener;
                                    newCache.statusListener = statusListener;
                                    if (newCache != cache && cache != null) {
                                        // The current items go into the loaded map, which then
                                        // takes the current file's name in the registry. The
                                        // current file thus keeps its name while holding the
                                        // merged contents.
                                        newCache.merge(cache);
                                    }
                                    cache = newCache;
                                    registerCache(currentFile, cache);
                                }

                                // delete and mark as not found
                                final File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();

                                if (file.exists()) {
                                    // getFileStreamPath resolves the name inside the app's private
                                    // files directory. The result of the delete is not checked.
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean success) {
                                            // ignore result
                                        }
                                    }).execute(path);
                                }
                                // Marking the name as not found makes later mergeCache calls skip
                                // it. Removing its registry entry leaves the merged map registered
                                // only under currentFile.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0) {
                                    if (cacheRegistry != null) {
                                        cacheRegistry.remove(filename);
                                    }
                                }
                                loaded = true;
                            }
                        }
                        if (loaded) {
                            // The merged map differs from what was saved for currentFile, so it is
                            // stamped as changed for the next save.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFile)) {
                        // The loader's map is now registered under this name, so switchCache
                        // adopts it and merges in the items of the current map.
                        switchCache(filename, true);

                        if (filename.equals(nextFile)) {
                            nextFile = "";
                        }

                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(filename);
                        loadingFile = "";
                    } else if (filename.equals(loadingFile)) {
                        loadingFile = "";
                    }
                }
            } else if ("nl.aldatia.apps.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("nl.aldatia.apps.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("nl.aldatia.apps.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("nl.aldatia.apps.extra.FILENAME");
                final boolean mergeAndDelete =
                        intent.getBooleanExtra("nl.aldatia.apps.extra.MERGE_AND_DELETE", false);
                // A missing merge source is marked not found so mergeCache stops asking for it; no
                // error is broadcast.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("nl.aldatia.apps.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("nl.aldatia.apps.extra.FILENAME");
                final boolean mergeAndDelete =
                        intent.getBooleanExtra("nl.aldatia.apps.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are ignored; only a running plain load reports one.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles updater results for downloads passed on to other cache files. SAVED fires autoplay
     * and broadcasts DOWNLOADED. For URIs queued here, every outcome removes the URI and lowers
     * activeDownloads, as the downloader receiver does.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            if ("nl.aldatia.apps.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("nl.aldatia.apps.extra.KEY");
                if (filename != null && filename.length() > 0) {
                    final String path = intent.getStringExtra("nl.aldatia.apps.extra.PATH");
                    final boolean autoplay = intent.getBooleanExtra("nl.aldatia.apps.extra.AUTOPLAY", false);
                    if (autoplay) {
                        final PendingIntent pendingIntent =
                                intent.getParcelableExtra("nl.aldatia.apps.extra.AUTOPLAY_INTENT");

                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignore
                            }
                        }
                    }

                    if (isQueued(filename)) {
                        if (queuedFiles != null) {
                            queuedFiles.remove(filename);
                            if (queuedFiles.isEmpty()) {
                                queuedFiles = null;
                            }
                        }
                        broadcastDownloaded(filename, path);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            // stop service foreground
                            stopForeground(true);
                        }
                    } else {
                        // When the URI is not queued here, listeners still hear DOWNLOADED, but
                        // the count stays the same.
                        broadcastDownloaded(filename, path);
                    }
                }

            } else if ("nl.aldatia.apps.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("nl.aldatia.apps.extra.KEY");
                if (filename != null && filename.length() > 0) {
                    if (isQueued(filename)) {
                        if (queuedFiles != null) {
                            queuedFiles.remove(filename);
                            if (queuedFiles.isEmpty()) {
                                queuedFiles = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // stop service foreground
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("nl.aldatia.apps.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("nl.aldatia.apps.extra.KEY");
                // Errors here only adjust the bookkeeping; this branch sends no error broadcast.
                if (filename != null && filename.length() > 0 && isQueued(filename)) {
                    if (queuedFiles != null) {
                        queuedFiles.remove(filename);
                        if (queuedFiles.isEmpty()) {
                            queuedFiles = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        // stop service foreground
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
