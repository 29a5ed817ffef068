/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Each request first records a PlaylistStatus in
 * private SharedPreferences through setStatus, so the static is...() helpers can poll progress
 * from other components. Loading reads a JSON file into a Playlist, expanding builds a fuller
 * Playlist from four string-array resources, and saving writes the current playlist to a file. The
 * last loaded or expanded playlist sits in a static field that EXPAND and SAVE read, so those two
 * depend on an earlier LOAD, EXPAND or setCurrentPlaylist. A CANCEL intent is acted on in
 * onStartCommand, ahead of the worker queue.
 */
package nl.aldatia.apps;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on its
 * worker thread and reports the results through local broadcasts.
 */
public class Audio456250_PlaylistManager extends IntentService {
  
  /**
   * Request actions add "action." after this prefix and broadcast actions add "broadcast.", which
   * keeps the two sets of names apart.
   */
  private static final String ACTION_PREFIX = "nl.aldatia.apps.Audio456250.PlaylistManager.";
  private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
  private static final String EXTRA_PREFIX = "nl.aldatia.apps.PlaylistManager.extra.";
  private static final String PREFS_NAME = "nl.aldatia.apps.Audio456250.PlaylistManager";
  public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  /**
   * These are sent only through LocalBroadcastManager, so receivers must register with that same
   * manager to get them.
   */
  static final String BROADCAST_ACTION_ERROR     = BROADCAST_ACTION_PREFIX + "ERROR";
  static final String BROADCAST_ACTION_PLAYLIST_LOADED     = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
  static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
  static final String BROADCAST_ACTION_PLAYLIST_EXPANDED   = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
  static final String BROADCAST_ACTION_PLAYLIST_SAVED      = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
  public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
  public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
  public static final String EXTRA_STATUS                = EXTRA_PREFIX + "STATUS";
  public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  /**
   * Shared by every instance and by the static accessors; LOAD and EXPAND replace it only on
   * success, while EXPAND and SAVE read it.
   */
  private static Playlist currentPlaylist;
  private static final String STATUS_KEY = "STATUS";
  /**
   * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent uses
   * these fields on the worker thread. Once set, cancelled is never cleared in this instance.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager
          broadcaster;
  private volatile Playlist.PlaylistFile storage;
  private volatile Playlist.PlaylistExpander expander;
  private volatile PlaylistStatus status;
  
  /**
   * Creates the service with a named worker thread.
   */
  public Audio456250_PlaylistManager() {
    super("Audio456250_PlaylistManager");
    // Only the in-memory copy is set here; the persisted status is first written by setStatus,
    // since the base context is not attached during construction.
    status = PlaylistStatus.UNKNOWN;
  }
  
  /**
   * Factory for LOAD Intents.
   *
   * @param context
   * @param filename
   * @return The Intent.
   */
  static Intent createLoadIntent(final Context context,
                                 final String filename) {
    // An explicit intent naming this class, so only this service receives it.
    Intent intent = new Intent(ACTION_LOAD,
                               null,
                               context,
                               Audio456250_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);  // 0: never stale.
    return intent;
  }
  
  public static String getActionPrefix() {
    return(ACTION_PREFIX);
  }

  /**
   * Returns null when the load is cancelled, the file is empty, stale or missing, or an
   * IOException occurs. An empty file is an ERROR_LOADING; the caller marks a cancelled load.
   */
  private Playlist loadPlaylist(final String filename,
                                final long maxAgeMillisecs) {
    // Kept in the field so a CANCEL or onDestroy arriving during the read can mark this
    // PlaylistFile cancelled.
    storage = new Playlist.PlaylistFile();
    Playlist playlist = null;
    if (storage != null) {
      try {
        final long t = System.currentTimeMillis();
        // A FileNotFoundException from this call maps to NOT_FOUND below, and any other
        // IOException to ERROR_LOADING.
        storage.loadJSON(this, filename);
        if (storage.isCancelled() || storage.isEmpty()) {
          playlist = null;
          setStatus(PlaylistStatus.ERROR_LOADING);
        } else {
          // Age is measured from the time taken before the read. Example: with a limit of
          // 86,400,000 ms and a file modified 90,000,000 ms earlier, age exceeds the limit and the
          // result is STALE; a future modification time gives a negative age, also STALE; a limit
          // of 0 skips the check.
          final long age = t - storage.lastModified;
          if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
            setStatus(PlaylistStatus.STALE);
            playlist = null;
          } else {
            playlist = storage.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told before the LOADED broadcast goes out from onHandleIntent.
            AudioService.onPlaylistLoaded(playlist);
          }
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return(playlist);
  }
  
  static PlaylistStatus readStatus(final ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // Reads the value setStatus commits, so it reflects the latest step of any instance. With no
    // stored key the result is UNKNOWN; a stored name that is not a PlaylistStatus constant makes
    // valueOf throw IllegalArgumentException.
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
                                                       Context.MODE_PRIVATE);
    if (prefs != null) {
      if (prefs.contains(STATUS_KEY)) {
        status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY,
                                                             PlaylistStatus.UNKNOWN.name()));
      }
    }
    
    return(status);
  }

  /**
   * Sends the current status field, so callers must set the failure status first; filename and
   * playlist id are added only when non-null.
   */
  private void broadcastError(final String filename,
                              final String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ACTION_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcaster.sendBroadcast(intent);
  }

  static void setCurrentPlaylist(final Playlist playlist) {
    currentPlaylist = playlist;
  }

  private void savePlaylist(final Playlist playlist,
                            final String filename) {
    // The labelled block lets an IOException break out to the shared failure path at the end, and
    // a null playlist or a null or empty filename skips straight to it. Only a successful write
    // returns early.
    saved:
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      storage =
          new Playlist.PlaylistFile(playlist);
      if (storage == null) {
        return;
      }
      try {
        storage.saveJSON(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
        return;
      } catch (IOException e) {
        e.printStackTrace();
        break saved;
      }
    }
    // Reached on bad arguments or a failed write; the error broadcast carries ERROR_SAVING and the
    // filename.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  private void setStatus(final PlaylistStatus newStatus) {
    status = newStatus;
    SharedPreferences prefs =
        getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null) {
        prefsEditor.putString(STATUS_KEY, newStatus.name());
        // commit writes synchronously, so the new status is stored before setStatus returns and
        // the next step starts.
        prefsEditor.commit();
      }
    }
  }

  static Playlist getCurrentPlaylist() {
    return(currentPlaylist);
  }

  static boolean isExpanding(final ContextWrapper context) {
    return(readStatus(context) == PlaylistStatus.EXPANDING);
  }

  static boolean isLoadingOrExpanding(final ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(final ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    broadcaster =
        LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
    // Cancel a load still in progress; a save is left to finish.
    if (status != PlaylistStatus.SAVING) {
      if (storage != null && (storage.isLoading() || storage.isSaving())) {
        storage.state = Playlist.PlaylistFile.State.CANCELLED;
      }
    }
    // An expander that is running or already done is deactivated even while a save is in progress.
    if (expander != null && (expander.isExpanding() || expander.isExpanded())) {
      expander.deactivate();
    }
    super.onDestroy();
  }
  
  /**
   * Handles the LOAD, EXPAND and SAVE actions.
   *
   * @param intent
   */
  @Override
  protected void onHandleIntent(final Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // LOADING is stored before validation, so pollers see it even for a request that fails at
        // once.
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Default maximum age: one day.
        final long maxAgeMillisecs =
            intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          final Playlist playlist =
              loadPlaylist(filename, maxAgeMillisecs);
          // Cancellation is checked before the result, so a playlist read just before a CANCEL is
          // reported as CANCELLED_LOADING and is not stored.
          if (cancelled
              || (storage != null && storage.isCancelled())
              || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (playlist != null) {
            if (playlist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Stored only on success, so a failed load leaves the previous current playlist in
              // place.
              currentPlaylist = playlist;
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcaster.sendBroadcast(broadcastIntent);
            }
          } else {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status is STALE, NOT_FOUND or ERROR_LOADING.
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(broadcastIntent);
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Takes the playlist left by the last LOAD, EXPAND or setCurrentPlaylist; null means there
        // is nothing to expand.
        final Playlist contracted = currentPlaylist;
        if (contracted == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        } else {
          final String playlistId = contracted.id;
          Playlist expanded = null;
          // An absent extra gives 0, which is not a valid resource id, so callers must supply all
          // four array ids.
          final int urlsResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes the empty-string test; savePlaylist then rejects it and reports
          // ERROR_SAVING after a successful expand.
          final boolean saveAfterExpanding =
              !"".equals(filename)
              && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, contracted.id);
            return;
          } else {
            Resources resources = getResources();
            if (resources != null) {
              // Assigned to the field before expanding so a CANCEL or onDestroy can deactivate it
              // midway.
              expander = new Playlist.PlaylistExpander(contracted.id,
                                                   contracted.title);
              if (expander != null) {
                final String[] urls = resources.getStringArray(urlsResId);
                final String[] titles = resources.getStringArray(titlesResId);
                final String[] descriptions = resources.getStringArray(descriptionsResId);
                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                expander.name = contracted.name;
                expander.description = contracted.description;
                expander.context = contracted.context;
                expander.options = contracted.options;
                // The four resource arrays are handed over together, along with name, description,
                // context and options copied from the contracted playlist.
                expanded = expander.
                    expandAudioUrisTitlesDescriptionsTrackTypes(urls, titles, descriptions, trackTypes)
                    .getPlaylist();
              }
            }
          }
          // A cancelled expansion is checked first, so any result it produced is discarded.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (expanded == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          } else {  // expanded != null
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the contracted playlist, before currentPlaylist is replaced by
            // the expanded one.
            AudioService.onPlaylistExpanded(contracted);
            if (expanded != null) {
              final Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = expanded;
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
              broadcaster.sendBroadcast(broadcastIntent);
            }
            if (saveAfterExpanding) {
              savePlaylist(expanded, filename);
            }
          }
        }
      } else if (ACTION_SAVE.equals(action)) {
        // Saves whichever playlist is current at this moment; savePlaylist sets SAVING again and
        // reports a null playlist or a null or empty filename as ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        final Playlist playlist = currentPlaylist;
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand().
      }
    }
  }
  
  @Override
  public int onStartCommand(final Intent intent,
                            final int flags,
                            final int startId) {
    // Runs on the main thread before the intent is queued, so a CANCEL acts at once on the request
    // in progress instead of waiting behind it; the intent is still passed on to the superclass.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if (storage != null) {
        storage.state = Playlist.PlaylistFile.State.CANCELLED;
      }
      if (expander != null) {
        expander.deactivate();
      }
      // Stopping the service leads to onDestroy, which also cancels an unfinished load unless a
      // save is in progress.
      stopSelf();
    }
    return(super.onStartCommand(intent, flags, startId));
  }

}
