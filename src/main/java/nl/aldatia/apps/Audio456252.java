package nl.aldatia.apps;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own row callback for AudioListAdapter: populateContextMenu fills the
 * long-press menu, onTrackSelected starts playback of a tapped row, and onClick handles the
 * transport and mode buttons of the controls bar inflated in onCreate.
 */
public class Audio456252 extends AndromoActivity
  implements View.OnClickListener,
  AudioListAdapter.ContextMenuListener,
  AudioListAdapter.ContextMenuCallback
{
  /**
   * Ids for the managed showDialog API. Showing DIALOG_PROGRESS is what starts a track-info
   * lookup, because onPrepareDialog reads pendingItem; DIALOG_TRACK_INFO then shows the result.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_PROGRESS = 3;

  /**
   * PERMISSION_NOT_REQUESTED marks permissionRequestCode and permissionRequestPosition as idle.
   * PERMISSION_SETTINGS_REQUESTED is the startActivityForResult code of the write-settings screen
   * and is matched in onActivityResult.
   */
  private static final int PERMISSION_NOT_REQUESTED = -1;
  private static final int PERMISSION_SETTINGS_REQUESTED = 50;
  /**
   * These three codes serve both as ActivityCompat request codes and as the choice of
   * RingtoneManager type, in requestStoragePermission and in onRequestPermissionsResult.
   */
  private static final int PERMISSION_REQUEST_RINGTONE = 1;
  private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
  private static final int PERMISSION_REQUEST_ALARM = 3;

  /**
   * The same file name goes into every load, save and expand intent, so the manager reads back
   * exactly what it wrote.
   */
  private static final String PLAYLIST_FILENAME = "Audio456252_playlist.json";

  private static boolean firstLaunch = true;
  /**
   * Static, so one instance is kept across activity instances; shouldShowAds asks it with the key
   * "none".
   */
  private static AndromoActivity.AppRater contentChecker = new AndromoActivity.AppRater();
  /**
   * Background colour of the controls bar, set by setThemeColors when a colour other than -1
   * arrives.
   */
  private int controlsColor;
  /**
   * Last text passed to setTrackTitle. It is compared with the no_track string to decide whether a
   * service title may replace it or whether a stop should blank it, and it is saved in the
   * instance state.
   */
  private String statusText;
  /**
   * Taken from the binder in onServiceConnected and set to null in onDestroy. Until binding
   * completes it is null, which is why nearly every method tests it first.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheServiceBound;
  /**
   * Set only while the cache service is bound; cache actions fall back to starting
   * AudioCacheService with intents when it is null.
   */
  private AudioCacheService cacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * The task last started by syncCache; onStop cancels it.
   */
  private CacheStatusTask cacheStatusTask;
  /**
   * Content view of the track-info dialog, inflated in onCreateDialog and searched by
   * onPrepareDialog and onSaveInstanceState.
   */
  private View trackInfoView;
  /**
   * Vertical scroll offset of the track-info text; captured in onSaveInstanceState while the
   * dialog is up and reapplied after the description is filled in.
   */
  int trackInfoScrollY;
  /**
   * Texts shown by the track-info dialog. A null or empty one hides its heading, divider line and
   * text view in onPrepareDialog.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The track whose info is being fetched. It is non-null from the context menu choice until the
   * lookup ends or is cancelled, and it is saved so a recreated activity counts as showing track
   * info.
   */
  AudioItem pendingItem;
  /**
   * The running lookup task, kept so that cancelling the progress dialog or destroying the
   * activity can cancel it.
   */
  TrackInfoLoader trackInfoTask;
  /**
   * URL of the live stream whose last info lookup gave no result; isNewBadUrl compares against it
   * so that lookup is not repeated. Being volatile, a write made on one thread is seen by reads on
   * another.
   */
  volatile String lastBadUrl;
  /**
   * True when the track resources need expansion by the playlist manager; then the list is loaded
   * from a saved file, can be refreshed from the menu, is reloaded in onRestart and is saved in
   * onStop.
   */
  private boolean playlistExpandable;
  /**
   * When true, track 0 is played once both a playlist and the service are present; refreshList and
   * onServiceConnected clear it after acting.
   */
  private boolean pendingAutoPlay;
  private boolean activityRetained;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Held only while refreshNeeded is true; it is disabled while an expansion runs and enabled
   * again afterwards.
   */
  private MenuItem refreshMenuItem;
  /**
   * Records that an expansion started before the options menu existed, so onCreateOptionsMenu
   * disables the refresh item once it has been found.
   */
  private boolean startProgressWhenReady;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; saved and restored with the
   * instance state.
   */
  private boolean refreshNeeded;
  /**
   * True while the track-info dialog is meant to be visible; onPrepareDialog fills the dialog only
   * when it is set.
   */
  boolean showingTrackInfo;
  /**
   * The list this screen shows. It may be a different object from the service's list;
   * isSamePlaylist decides whether the two count as one playlist.
   */
  private Playlist playlist;
  private AudioCacheController pendingLoad;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * -1 until onCreate resolves the app name resource used in the fallback share text.
   */
  int appNameId = -1;
  /**
   * The pending sound request and its row, kept across the rationale dialog, the settings screen
   * and the permission callback, and reset to PERMISSION_NOT_REQUESTED when the request ends.
   */
  private int permissionRequestCode = PERMISSION_NOT_REQUESTED;
  private int permissionRequestPosition = PERMISSION_NOT_REQUESTED;
  /**
   * Read from PodcastPreferences on each onStart.
   */
  private PlayerMode playbackMode = PlayerMode.STREAM;
  private Toast toast = null;
  /**
   * Tint for active controls, replaced by applyThemeColors in onCreate and setThemeColors.
   */
  private int accentColor = -536870913;
  /**
   * Tint for inactive shuffle and repeat indicators; applyThemeColors sets it from the toolbar
   * theme's secondary colour when that resolves.
   */
  private int indicatorColor = -536870913;
  /**
   * serviceBound turns true in onServiceConnected; bindRequested turns true as soon as bindService
   * is called, so onStart does not bind a second time while the first connection is pending.
   * onStop unbinds when either is set and clears both.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  /**
   * Each flag gates both adding its item to the row menu and acting on it in
   * onContextItemSelected.
   */
  private boolean contextRingtoneEnabled = true;
  private boolean contextNotificationEnabled = true;
  private boolean contextAlarmEnabled = true;
  private boolean contextShareEnabled = true;
  /**
   * When false, onCreateOptionsMenu removes the share item.
   */
  private boolean shareActionVisible = true;
  /**
   * Visibility that the next blink tick will apply to the current-time text.
   */
  private boolean timeBlinkState = false;
  /**
   * Created with the no-argument constructor, so it posts to the looper of the thread that built
   * the activity; the lookup callbacks use it to change dialogs there.
   */
  private final Handler handler = new Handler();
  private int displayRotation = -1;
  /**
   * Track index from the AutoPlayTrack extra, or -1. Whichever of onServiceConnected and
   * refreshList first has both a playlist and a service plays it and resets it to -1, so it plays
   * once.
   */
  private int autoPlayTrack = -1;

  /**
   * On connection, the service's list and the local list are reconciled, the UI is redrawn, and
   * any requested auto-play runs.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service)
    {
      // The binder carries a reference from which the service instance is taken; the steps below
      // still test audioService for null.
      audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
      serviceBound = true;
      // The UI is redrawn before the lists are reconciled, so a service already playing this
      // playlist shows its position at once.
      refreshPlaybackUi();
      // A paused track of this playlist is signalled by blinking the elapsed time.
      if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
      {
        startTimeBlink();
      }

      if (playlist != null && audioService != null) {
        Playlist serviceList = audioService.getPlaylist();
        // A missing or empty service list is replaced by the local one below; a non-empty list
        // that is a different playlist is left alone.
        if (serviceList != null && serviceList.size() != 0) {
          // Same playlist: the service's copy replaces the local one, so its current index and
          // order show in the list.
          if (playlist.isSamePlaylist(serviceList)) {
            playlist = serviceList;
            // startPosition 0 and setPlayWhenReady(false) are set each time a list is handed to or
            // taken from the service here, as in the other places that change the service's list.
            audioService.startPosition = 0;
            audioService.setPlayWhenReady(false);
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(serviceList);
            }
          }
        }
        else {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setPlayWhenReady(false);
        }
        // An explicit track index from the launch intent takes precedence over pendingAutoPlay;
        // both are cleared so playback is started once.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          pendingAutoPlay = false;
        }
        else if (pendingAutoPlay) {
          playTrack(0);
          pendingAutoPlay = false;
        }
      }

      // Indicators are drawn from the stored modes, which getShuffleMode and getRepeatMode read
      // from preferences.
      updateModeIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) { serviceBound = false; }
  };

  private ServiceConnection cacheServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      // changeFile selects the shared cache file and mergeCache adds this screen's own cache file
      // to it before syncCache compares cache entries with the playlist.
      cacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
      cacheServiceBound = true;
      cacheService.changeFile("audio_cache.dat");
      cacheService.mergeCache("Audio456252_cache.dat");
      syncCache();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      cacheServiceBound = false;
      // A pending load is dropped with the connection.
      pendingLoad = null;
    }
  };

  // Blinks the current time while playback is paused
  private BlinkHandler timeBlinker = new BlinkHandler(new Runnable()
    {
      @Override
      public final void run() {
        // Each tick flips the time text between visible and invisible; stopTimeBlink restores
        // VISIBLE so the text is not left hidden.
        if (currentTimeView != null) {
          currentTimeView.setVisibility(timeBlinkState ? View.VISIBLE : View.INVISIBLE);
          timeBlinkState = !timeBlinkState;
        }
      }
    }
    );

  /**
   * Reposts itself every second only while the service reports playing, so it ends by itself after
   * a pause or stop.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          // A position of -1 means none is known; the bar still receives the value and the text
          // shows 0:00.
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          }
          else {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };

  /**
   * Builds "title (album, artist, year)" from the non-empty parts and appends the URL when the
   * item has a shareable one. For example title "Song", no album, artist "A" and year "1999" give
   * "Song (A, 1999)". Without a title the URL stands alone; with neither the text is empty. The
   * text is always formatted through the listening_to string.
   */
  private String buildNowPlayingText(AudioItem item)
  {
    String text = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;

        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasYear = year != null && year.length() > 0;

        if (hasAlbum || hasArtist || hasYear) {
          title += " (";
          if (hasAlbum) {
            title += album;
            if (hasArtist) {
              title += ", " + artist;
            }
            if (hasYear) {
              title += ", " + year;
            }
          }
          else if (hasArtist) {
            title += artist;
            if (hasYear) {
              title += ", " + year;
            }
          }
          else if (hasYear) {
            title += year;
          }
          title += ")";
        }

        // The URL follows the title after a single space.
        if (item.hasShareableUrl()) {
          if (title.length() > 0) {
            title += " ";
          }
          title += item.url;
        }
        text = title;
      }
      else {
        // No title: the URL is used when it is non-empty; otherwise text stays empty.
        String uri = item.url;
        if (uri != null && uri.length() > 0) {
          text = item.url;
        }
      }
    }

    return this.getString(R.string.listening_to, text);
  }

  /**
   * Asks the playlist manager service to load the saved list; maxAgeMilliSecs is passed on to the
   * manager with the file name. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
   * broadcast, and the second starts an expansion in PlaylistManagerReceiver.
   */
  private void loadPlaylist(long maxAgeMilliSecs)
  {
    Intent loadIntent = new Intent("nl.aldatia.apps.Audio456252.PlaylistManager.action.LOAD", null, this, Audio456252_PlaylistManager.class);

    loadIntent.putExtra("nl.aldatia.apps.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    loadIntent.putExtra("nl.aldatia.apps.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
    this.startService(loadIntent);
  }

  /**
   * Both buttons share clickListener, which tells them apart by the which argument; cancelListener
   * handles a dialog dismissed by cancelling.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, clickListener)
      .setNegativeButton(android.R.string.cancel, clickListener)
      .setOnCancelListener(cancelListener)
      .create()
      .show();
  }

  /**
   * With no ShoutcastInfo, or the very instance returned by ShoutcastInfo.empty() (compared by
   * identity), only the item title is used and the stream block is empty.
   */
  private void setTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo)
  {
    if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
      this.trackInfoTitle = item.title;
      this.trackInfoShoutcast = "";
    }
    else {
      String newline = System.getProperty("line.separator");
      // A non-empty song title is added below the item title after one blank line, for example
      // "Radio" then an empty line then "Now Song".
      this.trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0 ? item.title + newline + newline + shoutcastInfo.getSongTitle() : item.title;
      // One line each for online or offline status, current and unique listeners, peak, maximum
      // and bitrate, joined with the platform line separator.
      this.trackInfoShoutcast =
        this.getString(shoutcastInfo.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
        + newline
        + this.getString(R.string.metadata_current_listeners,
         shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners)
        + newline
        + this.getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners)
        + newline + this.getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + newline + this.getString(R.string.metadata_bitrate, shoutcastInfo.bitrate)
        ;
    }
    // Artist, album and year are cleared on both paths; the description always comes from the
    // playlist item.
    this.trackInfoArtist = "" ;
    this.trackInfoAlbum = "" ;
    this.trackInfoYear = "" ;
    this.trackInfoDescription = item.description ;
  }

  /**
   * Lookup state is cleared at once, while the dialog change is posted to the handler so it runs
   * on the handler's thread even when this is called from a background callback.
   */
  private void onTrackInfoLoaded(final AudioItem item, final ShoutcastInfo shoutcastInfo)
  {
    this.trackInfoTask = null;
    this.pendingItem = null;
    if (this.handler != null) {
      this.handler.post(new Runnable() {
        @Override
        public final void run() {
          // The progress dialog is removed rather than dismissed, so the next track-info request
          // builds and prepares it again.
          removeDialog(DIALOG_PROGRESS);
          setTrackInfo(item, shoutcastInfo);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          isNewBadUrl(item.url);
        }
      });
    }
  }

  /**
   * SHUFFLE keeps the drawable that is there and tints it with accentColor; SEQUENTIAL and any
   * other mode reset the shuffle icon and tint it with indicatorColor.
   */
  private void updateShuffleIndicator(Playlist.PlaylistMode mode)
  {
    ImageButton indicatorView = (ImageButton)this.findViewById(R.id.indicator_shuffle);
    if (indicatorView != null) {
      switch (mode) {
        case SEQUENTIAL:
          indicatorView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          indicatorView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          indicatorView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          indicatorView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          indicatorView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Applies the mode to the local list, then to the service's list, the indicator and the
   * PLAYLIST_MODE preference, and shows message when non-empty. Choosing SHUFFLE reshuffles the
   * local list each time.
   */
  private void setShuffleMode(Playlist.PlaylistMode mode, String message)
  {
    if (this.playlist != null) {
      this.playlist.playlistMode = mode;
      if (mode == Playlist.PlaylistMode.SHUFFLE) {
        this.playlist.shuffle();
      }
    }

    Playlist audio_playlist = null;
    if (this.audioService != null) {
      audio_playlist = this.audioService.getPlaylist();
    }
    if (audio_playlist != null) {
      audio_playlist.playlistMode = mode;
      // The service list is shuffled only when there is no local list or sharesOrderWith reports
      // false for the two lists.
      if (mode == Playlist.PlaylistMode.SHUFFLE &&
        (this.playlist == null || !audio_playlist.sharesOrderWith(this.playlist)))
      {
        audio_playlist.shuffle();
      }
    }

    this.updateShuffleIndicator(mode);

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        // PLAYLIST_MODE is what getShuffleMode reads first, so the choice also drives
        // expandPlaylist, newly loaded lists and the options menu checks.
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      this.showToast(message);
    }
  }

  private void updateRepeatIndicator(Playlist.RepeatMode mode)
  {
    // OFF shows the plain repeat icon in indicatorColor; ONE_TRACK the repeat-one icon in
    // accentColor; ALL_TRACKS the plain icon in accentColor.
    ImageView indicatorView = (ImageView)this.findViewById(R.id.indicator_repeat);
    if (indicatorView != null) {
      switch (mode)
      {
        case OFF:
          indicatorView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicatorView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          indicatorView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          indicatorView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          indicatorView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicatorView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          indicatorView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          indicatorView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicatorView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  private void setRepeatMode(Playlist.RepeatMode mode, String message)
  {
    // The service is updated first, then the local list, the indicator and the REPEAT_MODE
    // preference that getRepeatMode reads.
    if (this.audioService != null) {
      this.audioService.setRepeatMode(mode);
    }
    if (this.playlist != null) {
      this.playlist.repeatMode = mode;
    }
    this.updateRepeatIndicator(mode);

    SharedPreferences prefs = this.getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      this.showToast(message);
    }
  }

  private void updatePlayPauseButtons(boolean playing)
  {
    // Pause is shown only when playing is true and the service plays this screen's playlist;
    // otherwise play is shown. The two views are looked up once and kept.
    boolean visible = playing && this.isPlayingCurrentPlaylist();

    if (this.playButton == null) {
      this.playButton = (ImageButton)this.findViewById(R.id.play);
    }
    if (this.playButton != null) {
      this.playButton.setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    if (this.pauseButton == null) {
      this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
    }
    if (this.pauseButton != null) {
      if (visible) {
        this.pauseButton.setVisibility(View.VISIBLE);
      }else {
        this.pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private boolean isNewBadUrl(String url)
  {
    // True for a non-null URL that differs from lastBadUrl. A null URL counts as not new, so
    // onPrepareDialog gives it the basic-info path without a lookup.
    return url != null && !url.equals(this.lastBadUrl);
  }

  private boolean cachedFileExists(String path)
  {
    // Checks the file at the path the cache service maps the cached file name to; false without a
    // cache service or with a null or empty name.
    return this.cacheService != null && path != null && path.length() > 0 && new File(this.cacheService.getCachePath(path)).exists();
  }

  /**
   * permission_type is one of the PERMISSION_REQUEST_* codes, which also selects the sound kind,
   * and position is the list position. The two are kept in permissionRequestCode and
   * permissionRequestPosition until the request ends either way.
   */
  private void requestStoragePermission(int permission_type, int position)
  {
    permissionRequestCode = permission_type;
    permissionRequestPosition = position;
    // Already granted: the sound is set at once and the pending state is cleared. Not granted: a
    // rationale dialog comes first when the platform asks for one, then the system request, whose
    // answer reaches onRequestPermissionsResult with the sound kind as request code.
    if (ContextCompat.checkSelfPermission(this,
        android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
      != PackageManager.PERMISSION_GRANTED)
    {

      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog,int which) {
              switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                  // The listener reads permissionRequestCode when the button is pressed, the value
                  // stored when this request began.
                  ActivityCompat.requestPermissions(Audio456252.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },permissionRequestCode);
                  break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                  // Declining the rationale ends the request without asking the system.
                  permissionRequestCode = PERMISSION_NOT_REQUESTED;
                  permissionRequestPosition = PERMISSION_NOT_REQUESTED;
              }
            }
          }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
              permissionRequestCode = PERMISSION_NOT_REQUESTED;
              permissionRequestPosition = PERMISSION_NOT_REQUESTED;
            }
          });
      }
      else
      {
        ActivityCompat.requestPermissions(
          this,
          new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
          permission_type);
      }
    }
    else {
      // The permission kind maps to the RingtoneManager type; an unknown kind sets nothing but
      // still clears the pending state.
      switch (permission_type) {
        case PERMISSION_REQUEST_RINGTONE:
          setRingtone(position, RingtoneManager.TYPE_RINGTONE);
          break;
        case PERMISSION_REQUEST_NOTIFICATION:
          setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case PERMISSION_REQUEST_ALARM:
          setRingtone(position, RingtoneManager.TYPE_ALARM);
          break;
      }

      permissionRequestCode = PERMISSION_NOT_REQUESTED;
      permissionRequestPosition = PERMISSION_NOT_REQUESTED;
    }
  }

  private void showToast(String message)
  {
    if (message != null && message.length() > 0) {
      // One Toast is created lazily and reused, its text replaced on each call.
      if (this.toast == null) {
        this.toast = Toast.makeText(this,"", Toast.LENGTH_SHORT);
      }
      if (this.toast != null) {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }

  private void syncServicePlaylist(Playlist newList)
  {
    // Hands newList to the service after carrying over where the service is. If the service's list
    // is a different playlist from newList and not equal to the local list, nothing is handed
    // over. Otherwise newList takes the service's player state, and when the lists are not equal a
    // current index is found for newList. With no service list, newList is handed over directly.
    if (this.audioService != null && newList != null) {
      Playlist serviceList = this.audioService.getPlaylist();
      if (serviceList != null) {
        Playlist.prepare();
        if (!serviceList.isEqualTo(this.playlist)) {
          if (!serviceList.isSamePlaylist(newList)) {
            return;
          }
          int pos = serviceList.getCurrentIndex();
          // The service list's own index is kept when it still points at the service's current
          // item; otherwise the current item is searched in newList by item, then by URL. For
          // example, an item whose URL sits at index 2 of newList gives index 2.
          if (pos == -1 || !AudioItem.areSame(serviceList.get(pos), this.audioService.getCurrentItem())) {
            AudioItem current_item = this.audioService.getCurrentItem();
            if (current_item != null) {
              pos = newList.indexOf(current_item);
              if (pos == -1) {
                pos = newList.indexOfUrl(current_item.url);
              }
            }
            else {
              pos = -1;
            }
          }
          // An index not valid for newList, such as -1 when the item is not found, leaves
          // newList's current index unchanged.
          if (newList.isValidIndex(pos)) {
            newList.setCurrentIndex(pos);
          }
        }
        // The state is copied so savePlaylistState stores what the player is doing.
        newList.playerState = this.audioService.getState();
      }
      this.audioService.setPlaylist(newList);
      this.audioService.startPosition = 0;
    }
  }

  /**
   * Explains the need, then opens the system write-settings screen for this package. Returning
   * from it reaches onActivityResult under PERMISSION_SETTINGS_REQUESTED, which continues with
   * requestStoragePermission from the stored code and position; declining or cancelling here
   * clears them.
   */
  private void requestSettingsPermission(int permission_type, int position)
  {
    permissionRequestCode = permission_type;
    permissionRequestPosition = position;
    this.showConfirmDialog(
      this.getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener() {
        @Override
        public final void onClick(DialogInterface dialog,int which) {
          switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              // ACTION_MANAGE_WRITE_SETTINGS takes a package: URI naming the app the screen should
              // grant.
              intent.setData(Uri.parse("package:nl.aldatia.apps"));
              Audio456252.this.startActivityForResult(intent, PERMISSION_SETTINGS_REQUESTED);
              break;
            case DialogInterface.BUTTON_NEGATIVE:
            default:
              permissionRequestCode = PERMISSION_NOT_REQUESTED;
              permissionRequestPosition = PERMISSION_NOT_REQUESTED;
          }
        }
      }, new DialogInterface.OnCancelListener() {
        @Override
        public final void onCancel(DialogInterface dialog) {
          permissionRequestCode = PERMISSION_NOT_REQUESTED;
          permissionRequestPosition = PERMISSION_NOT_REQUESTED;
        }
      });
  }

  private void setTotalTimeText(String s)
  {
    // The view is looked up on first use and kept; onStop does not clear this one.
    if (totalTimeView == null)
      totalTimeView = (TextView)findViewById(R.id.time_total);
    if (totalTimeView != null)
      totalTimeView.setText(s);
  }

  private void applyThemeColors(int color)
  {
    // color -1 asks for the toolbar theme's primary colour. When the theme attribute does not
    // resolve, accentColor keeps its earlier value.
    if (color == -1) {
      int id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (id != 0) {
        color = ThemeUtils.getPrimaryColor(ThemeUtils.obtainStyle(this, id));
        this.accentColor = color;
      }
    }
    else {
      this.accentColor = color;
    }
    // indicatorColor starts equal to accentColor and becomes the theme style's secondary colour
    // when the toolbar theme resolves, with accentColor passed as the second argument.
    this.indicatorColor = this.accentColor;
    int id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (id != 0) {
      this.indicatorColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainStyle(this, id), this.accentColor);
    }

    // Play, pause, previous and next are tinted with accentColor, as are the title and both time
    // texts; the two mode indicators take indicatorColor.
    ImageView view = (ImageView) this.findViewById(R.id.play);
    if (view != null) {
      view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }
    view = (ImageView) this.findViewById(R.id.pause);
    if (view != null) {
      view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }
    TextView tv = (TextView) this.findViewById(R.id.track_title);
    if (tv != null) {
      tv.setTextColor(this.accentColor);
    }
    tv = (TextView) this.findViewById(R.id.time_current);
    if (tv != null) {
      tv.setTextColor(this.accentColor);
    }
    view = (ImageView) this.findViewById(R.id.prev);
    if (view != null) {
      view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }
    view = (ImageView) this.findViewById(R.id.next);
    if (view != null) {
      view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }
    view = (ImageView) this.findViewById(R.id.indicator_shuffle);
    if (view != null) {
      view.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
    }
    view = (ImageView) this.findViewById(R.id.indicator_repeat);
    if (view != null) {
      view.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
    }
    tv = (TextView) this.findViewById(R.id.time_total);
    if (tv != null) {
      tv.setTextColor(this.accentColor);
    }
  }

  private void setRingtone(int position, int ringtone_type)
  {
    // Checks in order: external storage mounted, a playlist, a valid item, not a live stream, and
    // for the ringtone type a device with telephony. Each failure shows a long toast; success
    // starts SetRingtoneService with the item, the playlist's audio folder and the type.
    if ((Environment.MEDIA_MOUNTED).equals(Environment.getExternalStorageState())) {
      if (this.playlist != null) {
        AudioItem item = (this.playlist.isValidIndex(position))
          ? this.playlist.get(position)
          : null;
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this,
              this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtone_type)),
              Toast.LENGTH_LONG).show();
          }
          else if (!this.hasTelephony() && ringtone_type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
               Toast.LENGTH_LONG).show();
          }
          else {
            Intent ringtoneIntent = new Intent(this,SetRingtoneService.class);
            ringtoneIntent.putExtra("nl.aldatia.apps.SetRingtoneService.AUDIO_ITEM", item);
            ringtoneIntent.putExtra("nl.aldatia.apps.SetRingtoneService.AUDIO_FOLDER", this.playlist.audioFolder);
            ringtoneIntent.putExtra("nl.aldatia.apps.SetRingtoneService.RINGTONE_TYPE", ringtone_type);
            this.startService(ringtoneIntent);
          }
        }
        else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }

    }
    else {
      Toast.makeText(this,
        this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtone_type)),
        Toast.LENGTH_LONG).show();
    }
  }

  private void setCurrentTimeText(String s)
  {
    // Looked up lazily; stopTimeBlink and the blinker also rely on this field being set here.
    if (currentTimeView == null)
      currentTimeView = (TextView)findViewById(R.id.time_current);
    if (currentTimeView != null)
      currentTimeView.setText(s);
  }

  private void playTrack(int trackIndex)
  {
    // The local index moves first, even when nothing is sent to the service.
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(trackIndex);
    }

    AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
    // Nothing is sent to the service unless the adapter has an item at trackIndex; the playlist
    // index is still moved.
    if ((adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null) != null && this.audioService != null) {
      // The service receives this playlist and a play intent with the track index. When not yet
      // bound, the same intent is used to bind, and the UI redraw waits for onServiceConnected
      // instead of running here.
      this.audioService.setPlaylist(this.playlist);
      this.audioService.startPosition = 0;
      this.audioService.setPlayWhenReady(false);
      Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      playIntent.putExtra("nl.aldatia.apps.extra.TRACK_INDEX", trackIndex);
      this.startService(playIntent);
      // Clearing the view makes refreshPlaybackUi fetch the title from the service again.
      this.trackTitleView = null;
      if (!this.serviceBound) {
        this.bindRequested = true;
        this.bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      this.refreshPlaybackUi();
    }
  }

  private void setTrackTitle(String s)
  {
    // statusText is kept even when no view exists, so it can be saved and restored.
    this.statusText = s;
    if (trackTitleView == null)
      trackTitleView = (TextView)findViewById(R.id.track_title);
    if (trackTitleView != null)
      trackTitleView.setText(s);
  }

  private String getRingtoneTypeName(int ringtone_type)
  {
    // Types other than the three RingtoneManager kinds used here throw IllegalArgumentException.
    int name_id = R.string.ringtone;
    switch (ringtone_type) {
      case RingtoneManager.TYPE_RINGTONE: name_id = R.string.ringtone; break;
      case RingtoneManager.TYPE_NOTIFICATION: name_id = R.string.notification_sound; break;
      case RingtoneManager.TYPE_ALARM: name_id = R.string.alarm_sound; break;
      default: throw new IllegalArgumentException("Invalid type: " + ringtone_type);
    }
    return getString(name_id);
  }

  private static String getAudioEventName()
  {
    // The result is always "audio_event".
    return "Audio".toLowerCase() + "_event";
  }

  private void expandPlaylist()
  {
    // Registers a playlist built from the expander with the stored modes as the manager's current
    // one, then asks the manager service to expand it from the four track resource arrays and save
    // it. The refresh item stays disabled until PLAYLIST_EXPANDED, or an ERROR_EXPANDING
    // broadcast, re-enables it.
    Intent expandIntent = new Intent("nl.aldatia.apps.Audio456252.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio456252_PlaylistManager.class);

    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.name = "Audio456252/playlist_883259_266178_456252";
    expander.updateMode = Playlist.PlaylistUpdateMode.AUTOMATIC;
    expander.playlistMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = this.getClass().getName();

    // The manager has to hold this playlist before the expand intent is handled.
    Audio456252_PlaylistManager.setCurrentPlaylist(expander.build());

    expandIntent.putExtra("nl.aldatia.apps.PlaylistManager.extra.FILES_RES_ID", R.array.Audio456252_track_files);
    expandIntent.putExtra("nl.aldatia.apps.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio456252_track_titles);
    expandIntent.putExtra("nl.aldatia.apps.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio456252_track_descriptions);
    expandIntent.putExtra("nl.aldatia.apps.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio456252_track_types);
    expandIntent.putExtra("nl.aldatia.apps.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    expandIntent.putExtra("nl.aldatia.apps.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    this.startService(expandIntent);

    showRefreshAction();
  }

  private void refreshList()
  {
    // Without the list view nothing is done, not even the cache check.
    if (this.recyclerView == null) {
      return;
    }

    // The adapter is created on the first call and only given the new playlist afterwards, so
    // scrolling state and callbacks stay with one adapter.
    if (this.recyclerView.getAdapter() == null) {
      this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio456252));
    }
    else {
      AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(this.playlist);
      }
    }
    this.syncCache();

    // listIndex comes from savePlaylistState in this activity's own preferences; 0 when nothing
    // was saved.
    SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);

      if (this.layoutManager != null) {
        this.layoutManager.scrollToPosition(listIndex);
      }
    }

    // Auto-play starts a track only when the service is stopped, or paused on a different
    // playlist, so a playing track, or a paused track of this playlist, is left alone. The request
    // is consumed either way.
    if (this.playlist != null && this.audioService != null) {
      if (this.autoPlayTrack >= 0) {
        boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
          this.playTrack(this.autoPlayTrack);
        }
        this.autoPlayTrack = -1;
      } else {
        if (!this.pendingAutoPlay) {
          // Without pending auto-play, the method ends here.
          return;
        }
        boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
          this.playTrack(0);
        }
      }
      this.pendingAutoPlay = false;
    }
  }

  /**
   * Runs the cache status task once both the cache service and a playlist are there.
   */
  private void syncCache()
  {
    if (this.cacheService != null && this.playlist != null) {
      // The task is given the activity before execute because doInBackground reads the playlist
      // and both services through it.
      this.cacheStatusTask = new CacheStatusTask();
      this.cacheStatusTask.activity = this;
      this.cacheStatusTask.execute();
    }
  }

  private SharedPreferences getPrefs()
  {
    // Holds the shuffle and repeat modes; the list position is kept apart in getPreferences.
    return getSharedPreferences("nl.aldatia.apps.AudioActivity", MODE_PRIVATE);
  }

  private Playlist.RepeatMode getRepeatMode()
  {
    // The stored REPEAT_MODE, OFF when unset. A stored name that is not a RepeatMode constant
    // makes valueOf throw IllegalArgumentException.
    Playlist.RepeatMode mode = null;
    SharedPreferences prefs = this.getPrefs();
    if (prefs != null) {
      mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    if (mode != null) {
      return mode;
    }else if (this.playlist != null) {
      return this.playlist.repeatMode;
    }else if (this.audioService != null) {
      return this.audioService.getRepeatMode();
    }
    return Playlist.RepeatMode.OFF;
  }

  private void resetTimeDisplay()
  {
    // The seek bar is looked up again when onStop has cleared it.
    if (this.seekBar == null) {
      this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
    }
    if (this.seekBar != null) {
      this.seekBar.setProgress(0);
    }

    this.setCurrentTimeText("0:00");
  }

  private Playlist.PlaylistMode getShuffleMode()
  {
    // The stored PLAYLIST_MODE, SEQUENTIAL when unset; an unknown stored name makes valueOf throw.
    Playlist.PlaylistMode mode = null;
    SharedPreferences prefs = this.getPrefs();
    if (prefs != null) {
      mode = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
    }
    if (mode != null) {
      return mode;
    }else if (this.playlist != null) {
      return this.playlist.playlistMode;
    }else if (this.audioService != null) {
      return this.audioService.getPlaylistMode();
    }
    return Playlist.PlaylistMode.SEQUENTIAL;
  }

  private void savePlaylistState()
  {
    if (this.layoutManager == null) {
      return;
    }
    // The first fully visible row is stored as listIndex for refreshList; -1, meaning none, is
    // saved as 0.
    int viewPos = this.layoutManager.findFirstCompletelyVisibleItemPosition();
    if (viewPos == -1) {
      viewPos = 0;
    }
    SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putInt("listIndex", viewPos);
        if (this.playlist != null) {
          // Player state name and current index are written only when there is a playlist.
          editor.putString("playerState", this.playlist.playerState.name());
          editor.putInt("currentTrack", this.playlist.getCurrentIndex());
        }
        editor.commit();
      }
    }
  }

  private void startTimeBlink()
  {
    if (this.timeBlinker != null) {
      this.timeBlinker.start();
    }
  }

  private boolean isPlayingCurrentPlaylist()
  {
    // True when the service's list is the same playlist as this screen's. Many controls act on the
    // service only then and act on the local list otherwise.
    return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
  }

  private boolean canWriteSettings()
  {
    // Before API 23 writing system settings needs no runtime grant, so true.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }

  private boolean hasTelephony() {
    TelephonyManager tm = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
    // Telephony counts as present unless a TelephonyManager exists and reports PHONE_TYPE_NONE;
    // without it the ringtone item is left out of the menu and refused.
    return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private void showRefreshAction()
  {
    // With a menu the refresh item is disabled now; without one, startProgressWhenReady asks
    // onCreateOptionsMenu to do it later.
    boolean needStart = true;
    if (this.refreshMenuItem != null) {
      this.refreshMenuItem.setEnabled(false);
      needStart = false;
    }
    this.startProgressWhenReady = needStart;
  }

  private void hideRefreshAction()
  {
    // Re-enables refresh and drops any deferred disable request.
    if (this.refreshMenuItem != null) {
      this.refreshMenuItem.setEnabled(true);
    }

    this.startProgressWhenReady = false;
  }

  private void updateModeIndicators()
  {
    this.updateShuffleIndicator(this.getShuffleMode());
    this.updateRepeatIndicator(this.getRepeatMode());
  }

  private void refreshPlaybackUi()
  {
    // Looked up on each call because onStop clears seekBar.
    this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
    if (this.seekBar == null) {
      return;
    }

    // Only a service playing this playlist drives the controls; any other case resets them below.
    if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
      this.seekBar.setEnabled(true);
      if (this.audioService.isActive()) {
        this.seekBar.setMax(this.audioService.getDuration());
        // The service's now-playing text replaces the title only when there is no title view yet,
        // no text, or the no_track text.
        if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
          this.setTrackTitle(this.audioService.getNowPlayingText());
        }
        int pos = this.audioService.getPosition();
        String s;
        if (pos != -1) {
          this.seekBar.setProgress(pos);
          s = TimeFormatter.format(pos);
        }
        else {
          this.seekBar.setProgress(0);
          s = "0:00";
        }
        this.setCurrentTimeText(s);
        int duration = this.audioService.getDuration();
        // A duration of -1 shows 0:00.
        this.setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
        if (this.audioService.isPlaying()) {
          // Starts the one-second progress updater, which stops reposting once playback stops.
          this.seekBar.postDelayed(this.progressUpdater, 1000L);
        }
      }
      else {
        this.seekBar.setProgress(0);
      }
      // The listener is set only on this branch. Only user drags seek; progress set by code
      // arrives with fromUser false and is ignored.
      this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { if (fromUser && audioService != null) { if (isPlayingCurrentPlaylist()) { audioService.seekTo(progress); } setCurrentTimeText(TimeFormatter.format(progress)); } }
          @Override
          public final void onStartTrackingTouch(SeekBar seekBar) { }
          @Override
          public final void onStopTrackingTouch(SeekBar seekBar) { }
        });
      this.updatePlayPauseButtons(this.audioService.isPlaying());
      return;
    }

    // Not this playlist or no service: the bar is disabled, times read 0:00, the title shows
    // no_track, blinking stops and rows are redrawn.
    this.seekBar.setEnabled(false);
    this.seekBar.setProgress(0);
    this.updatePlayPauseButtons(false);
    this.setCurrentTimeText("0:00");
    this.setTotalTimeText("0:00");
    this.setTrackTitle(this.getString(R.string.no_track));
    this.stopTimeBlink();
    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
    if (adapter != null) {
      adapter.notifyDataSetChanged();
    }
  }

  private void savePlaylist()
  {
    // The manager saves whatever setCurrentPlaylist gave it, so the list is handed over before the
    // intent is started.
    Intent saveIntent = new Intent("nl.aldatia.apps.Audio456252.PlaylistManager.action.SAVE", null, this, Audio456252_PlaylistManager.class);

    saveIntent.putExtra("nl.aldatia.apps.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    Audio456252_PlaylistManager.setCurrentPlaylist(this.playlist);
    this.startService(saveIntent);
  }

  private void stopTimeBlink()
  {
    // Acts only once currentTimeView has been found, and leaves the text visible.
    if (this.timeBlinker != null && this.currentTimeView != null) {
      this.timeBlinker.stop();
      this.currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  @Override
  protected final void setThemeColors(int backgroundColor, int color)
  {
    // backgroundColor -1 keeps the controls bar background; color goes on to applyThemeColors,
    // where -1 means the theme colour.
    if (backgroundColor != -1) {
      controlsColor = backgroundColor;
      LinearLayout ll = (LinearLayout) this.findViewById(R.id.music_controls);
      if (ll != null) {
        ll.setBackgroundColor(controlsColor);
      }
    }
    this.applyThemeColors(color);
  }

  @Override
  public final void populateContextMenu(ContextMenu menu, int position)
  {
    // Each item carries the row position as item id and the action as group id: 6 track info, 1
    // ringtone (only with telephony), 2 notification sound, 3 alarm sound, 4 share. An invalid
    // position gives an empty menu.
    if (this.playlist != null && this.playlist.isValidIndex(position)) {
      AudioItem track = this.playlist.get(position);
      if (track != null) {
        menu.setHeaderTitle(track.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (this.contextRingtoneEnabled && this.hasTelephony()) {
        menu.add(1,position,0,R.string.audio_context_menu_ringtone);
      }
      if (this.contextNotificationEnabled) {
        menu.add(2,position,0,R.string.audio_context_menu_notification_sound);
      }
      if (this.contextAlarmEnabled) {
        menu.add(3,position,0,R.string.audio_context_menu_alarm_sound);
      }
      if (this.contextShareEnabled) {
        menu.add(4,position,0,R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public final String[] getActivityClasses() {
    return this.getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected final String getActivityTitle() { return this.getString(R.string.Audio456252_activity_title); }

  @Override
  public final void onTrackSelected(int position)
  {
    // Negative positions are ignored.
    if (position < 0) {
      return;
    }
    this.playTrack(position);
    getAudioEventName();
    this.getString(R.string.Audio456252_activity_title);
  }

  @Override
  protected final boolean shouldShowAds() {
    return contentChecker.isEnabled(this, "none");
  }

  @Override
  protected final void initLayout() {
    this.setContentView(R.layout.audio_main);
  }

  @Override
  public final void loadAds() {
    super.loadAds();
    AdHelper.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent intent)
  {
    // Back from the write-settings screen: with access now granted and a request pending, the
    // storage permission step follows; without access the pending request is dropped.
    if (requestCode == PERMISSION_SETTINGS_REQUESTED) {
      if (this.canWriteSettings()) {
        if (permissionRequestCode != PERMISSION_NOT_REQUESTED
          && permissionRequestPosition != PERMISSION_NOT_REQUESTED)
        {
          this.requestStoragePermission(permissionRequestCode, permissionRequestPosition);
        }
      }
      else {
        permissionRequestCode = PERMISSION_NOT_REQUESTED;
        permissionRequestPosition = PERMISSION_NOT_REQUESTED;
      }
    }
    super.onActivityResult(requestCode, resultCode, intent);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view)
  {
    // Play restarts the service on this playlist at its current index, or 0 without a playlist.
    // Previous and next go to the service only when it plays this playlist, and otherwise move the
    // local index and redraw the rows. Shuffle toggles, and repeat cycles OFF, ONE_TRACK,
    // ALL_TRACKS and back to OFF.
    if (view == null) {
      return;
    }

    Intent playerIntent;
    int id = view.getId();

    if (id == R.id.play) {
      // Play does nothing until the service is bound.
      if (this.audioService != null) {
        this.audioService.setPlaylist(this.playlist);
        this.audioService.startPosition = 0;
        playerIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        playerIntent.putExtra("nl.aldatia.apps.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
        playerIntent.putExtra("nl.aldatia.apps.extra.PLAYER_TYPE", 0);
        this.startService(playerIntent);
        getAudioEventName();
        this.getString(R.string.Audio456252_activity_title);
      }
    }
    else if (id == R.id.pause) {
      if (this.audioService != null) {
        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
      }
    }
    else if (id == R.id.stop) {
      if (this.audioService != null) {
        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
    }
    else if (id == R.id.prev) {
      // The service moves tracks within its own list, so this only makes sense when that list is
      // this screen's.
      if (this.isPlayingCurrentPlaylist()) {
        this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
      }
      else if (this.playlist != null) {
        this.playlist.previous();
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist,Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.next) {
      if (this.isPlayingCurrentPlaylist()) {
        this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
      }
      else if (this.playlist != null) {
        this.playlist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist,Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.indicator_shuffle) {
      // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
      if (this.getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
        this.setShuffleMode(Playlist.PlaylistMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
      }
      else {
        this.setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
      }
    }
    else if (id == R.id.indicator_repeat) {
      Playlist.RepeatMode mode = this.getRepeatMode();
      switch (mode)
      {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
          break;
        default:
          break;
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int itemId = item.getItemId();
    // Item id -1 is not a row position, so the item goes to the superclass.
    if (itemId == -1) {
      return super.onContextItemSelected(item);
    }
    int groupId = item.getGroupId();
    // Track info: pendingItem must be set before showDialog, because onPrepareDialog of the
    // progress dialog reads it to start the lookup.
    if (groupId == 6) {
      if (this.playlist != null) {
        AudioItem track = this.playlist.get(itemId);
        if (track != null) {
          track.type.isLiveStream();
          this.pendingItem = track;
          this.showDialog(DIALOG_PROGRESS);
        }
      }
      return true;
    }

    switch (groupId) {
      case 1:
        if (this.contextRingtoneEnabled) {
          // Write-settings access is checked first; without it the settings screen opens and the
          // storage step resumes from onActivityResult.
          if (this.canWriteSettings()) {
            this.requestStoragePermission(PERMISSION_REQUEST_RINGTONE, itemId);
          }
          else {
            this.requestSettingsPermission(PERMISSION_REQUEST_RINGTONE, itemId);
          }
        }
        break;
      case 2:
        if (this.contextNotificationEnabled) {
          if (this.canWriteSettings()) {
            this.requestStoragePermission(PERMISSION_REQUEST_NOTIFICATION, itemId);
          }
          else {
            this.requestSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, itemId);
          }
        }
        break;
      case 3:
        if (this.contextAlarmEnabled) {
          if (this.canWriteSettings()) {
            this.requestStoragePermission(PERMISSION_REQUEST_ALARM, itemId);
          }
          else {
            this.requestSettingsPermission(PERMISSION_REQUEST_ALARM, itemId);
          }
        }
        break;
      case 4:
        if (this.contextShareEnabled) {
          Intent shareIntent = null;
          if (this.playlist != null) {
            AudioItem track = this.playlist.get(itemId);
            if (track != null) {
              String text = this.buildNowPlayingText(track);
              // An empty text falls back to listening_to with the app name.
              String shareText = text.length() == 0
                ? this.getString(R.string.listening_to, AppUtils.getAppName(this, this.appNameId)) : text;
              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            }
            else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (shareIntent != null) {
            this.startActivity(shareIntent);
          }
        }
        break;
      case AudioListAdapter.GROUP_DOWNLOAD_AND_PLAY:
        if (this.playlist != null) {
          AudioItem track = this.playlist.get(itemId);
          // Only downloadable, non-live tracks can be downloaded.
          if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
            // Each PendingIntent gets its own request code from RequestCodes.next(); with equal
            // action, component and code a second request would match the first PendingIntent and
            // keep its extras, which are not part of the match.
            int requestCode = RequestCodes.next();
            Playlist list = this.playlist;
            String title = track.title;
            Intent playIntent = new Intent("nl.aldatia.apps.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("nl.aldatia.apps.extra.TRACK_INDEX", itemId);
            playIntent.putExtra("nl.aldatia.apps.extra.PLAYER_TYPE", 0);
            if (list != null) {
              playIntent.putExtra("nl.aldatia.apps.extra.PLAYLIST_ID", list.id);
            }
            playIntent.putExtra("nl.aldatia.apps.extra.PLAYLIST_MANAGER_PREFIX", Audio456252_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) {
              playIntent.putExtra("nl.aldatia.apps.extra.TITLE", title);
            }
            Intent loadIntent = Audio456252_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
            // The load intent travels inside the play intent as a PendingIntent, together with the
            // playlist id and manager prefix.
            playIntent.putExtra("nl.aldatia.apps.extra.PLAYLIST_LOAD_INTENT",
              PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (autoplayIntent == null) {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return true;
            }
            // The bound cache service is called directly; otherwise AudioCacheService is started
            // with a DOWNLOAD intent carrying the same URL, autoplay flag and play intent.
            if (this.cacheService != null) {
              this.cacheService.download(track.url, false, true, autoplayIntent);
            }
            else {
              Intent downloadIntent = new Intent("nl.aldatia.apps.AudioCache.action.DOWNLOAD", null,
                this.getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("nl.aldatia.apps.extra.FROM_URI", track.url);
              downloadIntent.putExtra("nl.aldatia.apps.extra.AUTOPLAY", true);
              downloadIntent.putExtra("nl.aldatia.apps.extra.AUTOPLAY_INTENT", autoplayIntent);
              this.startService(downloadIntent);
            }
            getAudioEventName();
            this.getString(R.string.Audio456252_activity_title);
            return true;
          }
        }
        break;
      case AudioListAdapter.GROUP_DOWNLOAD:
        if (this.playlist != null) {
          AudioItem track = this.playlist.get(itemId);
          if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
            // Download without playing: a direct call when bound, otherwise a DOWNLOAD intent with
            // AUTOPLAY false.
            if (this.cacheService != null) {
              this.cacheService.startDownload(track.url);
              return true;
            }
            Intent downloadIntent = new Intent("nl.aldatia.apps.AudioCache.action.DOWNLOAD", null,
              this.getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("nl.aldatia.apps.extra.FROM_URI", track.url);
            downloadIntent.putExtra("nl.aldatia.apps.extra.AUTOPLAY", false);
            this.startService(downloadIntent);
            return true;
          }
        }
        break;
      case AudioListAdapter.GROUP_CANCEL_DOWNLOAD:
        // Cancelling needs the bound cache service; without it the case falls through to the final
        // return.
        if (this.playlist != null && this.cacheService != null) {
          AudioItem track = this.playlist.get(itemId);
          if (track != null) {
            this.cacheService.cancelDownload(track.url);
            return true;
          }
        }
        break;
      case AudioListAdapter.GROUP_PLAY:
      // Group 15 plays the row as GROUP_PLAY does.
      case 15:
        this.playTrack(itemId);
        getAudioEventName();
        this.getString(R.string.Audio456252_activity_title);
        return true;
      case AudioListAdapter.GROUP_PAUSE:
        // Pause and stop act only on the current track of the service when it plays this playlist.
        if (this.audioService != null && this.playlist != null
          && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
          this.audioService.startPosition = 0;
          this.audioService.setPlayWhenReady(false);
          this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
          return true;
        }
        break;
      case AudioListAdapter.GROUP_STOP:
        if (this.audioService != null && this.playlist != null
          && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
          this.audioService.startPosition = 0;
          this.audioService.setPlayWhenReady(false);
          this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
          return true;
        }
        break;
      case AudioListAdapter.GROUP_REWIND:
        if (this.audioService != null && this.playlist != null) {
          boolean changed = false;
          // On the current track the player seeks to 0 and the stored progress resets; on another
          // track only the cache service's stored progress resets. Without a cache service,
          // another track is left as it is.
          if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
            this.audioService.startPosition = 0;
            this.audioService.setPlayWhenReady(false);
            this.audioService.seekTo(0);
            if (this.cacheService != null) {
              this.cacheService.updateProgress(this.playlist.getUrl(itemId), 0);
            }
            changed = true;
          }
          else if (this.cacheService != null) {
            this.cacheService.updateProgress(this.playlist.getUrl(itemId), 0);
            changed = true;
          }
          if (changed) {
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
              return true;
            }
          }
        }
        break;
      case AudioListAdapter.GROUP_DELETE_CACHED:
        if (this.playlist != null) {
          AudioItem track = this.playlist.get(itemId);
          if (track != null) {
            // Deleting the cached file goes by direct call when bound, otherwise by a DELETE
            // intent to AudioCacheService.
            if (this.cacheService != null) {
              this.cacheService.deleteCached(track.url);
              return true;
            }
            Intent deleteIntent = new Intent("nl.aldatia.apps.AudioCache.action.DELETE", null,
              this.getApplicationContext(), AudioCacheService.class);
            deleteIntent.putExtra("nl.aldatia.apps.extra.FROM_URI", track.url);
            this.startService(deleteIntent);
            return true;
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
    }
    return true;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Set before anything else, since onStart registers receivers through it.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);

    this.setActivityTitle(R.string.Audio456252_activity_title);

    // Inflates the controls bar into the stub and wires every transport and mode button to
    // onClick.
    ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
    if(stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // -1 is View.NO_ID, so the inflated layout keeps the id from its own XML.
      stub.setInflatedId(-1);
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }

    if (this.playButton == null) {
      this.playButton = (ImageButton) this.findViewById(R.id.play);
    }
    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }
    if (this.pauseButton == null) {
      this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
    }
    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }
    ImageButton view = (ImageButton)this.findViewById(R.id.prev);
    if (view != null) {
      view.setOnClickListener(this);
    }
    view = (ImageButton) this.findViewById(R.id.next);
    if (view != null) {
      view.setOnClickListener(this);
    }
    view = (ImageButton) this.findViewById(R.id.indicator_shuffle);
    if (view != null) {
      view.setOnClickListener(this);
    }
    view = (ImageButton) this.findViewById(R.id.indicator_repeat);
    if (view != null) {
      view.setOnClickListener(this);
    }
    this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);

    // Rows do not change the list's size, so the RecyclerView can skip re-measuring itself.
    this.recyclerView.setHasFixedSize(true);

    this.layoutManager = new LinearLayoutManager(this);

    this.recyclerView.setLayoutManager(this.layoutManager);

    if (this.appNameId == -1) {
      this.appNameId = AppUtils.getAppNameId(this);
    }

    boolean wasShowingTrackInfo;
    // Restores the dialog texts, the title and the menu flags written by onSaveInstanceState.
    if (savedInstanceState != null) {
      wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = wasShowingTrackInfo;
      this.lastBadUrl = savedInstanceState.getString("LastBad7Html");

      this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
      // A lookup in progress counts as showing track info, which makes the load below use a
      // maximum age of 0.
      if (this.pendingItem != null) {
        wasShowingTrackInfo = true;
      }
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      if (this.statusText != null) {
        this.setTrackTitle(this.statusText);
      }
      this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else {
      wasShowingTrackInfo = false;
    }

    Intent intent = this.getIntent();
    if (intent != null) {
      // -1 when the extra is missing, meaning no auto-play.
      this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    this.pendingAutoPlay = false;
    // Three ways to get a list: when the manager is idle and the resources need expansion, a load
    // from the saved file is started; when idle and not expandable, the list is built from
    // resources at once; when the manager is busy, its current list is shown.
    if (!Audio456252_PlaylistManager.isLoading(this)) {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio456252_track_types, R.array.Audio456252_track_files);
      if (this.playlistExpandable) {
        this.refreshNeeded = true;
        // a day-old saved playlist is reused unless track info was being shown
        this.loadPlaylist(!this.showingTrackInfo && !wasShowingTrackInfo ? 86400000L : 0L);
      }
      else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio456252/playlist_883259_266178_456252";
        Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio456252_track_files, R.array.Audio456252_track_titles, R.array.Audio456252_track_descriptions, R.array.Audio456252_track_types);
        loaded.updateMode = Playlist.PlaylistUpdateMode.AUTOMATIC;
        loaded.playlistMode = getShuffleMode();
        loaded.repeatMode = getRepeatMode();
        loaded.ownerClassName = this.getClass().getName();
        // Built here with the stored modes, so it is shown without waiting for the manager.
        this.playlist = loaded.build();

        this.refreshList();
      }
    }
    else {
      // Until the running load or expansion reports, the list that the manager holds is shown.
      this.playlist = Audio456252_PlaylistManager.getCurrentPlaylist();
      this.refreshList();
      if (savedInstanceState == null) {
        // Only a fresh start computes these; a restore keeps the saved values.
        this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio456252_track_types, R.array.Audio456252_track_files);
        this.refreshNeeded = this.playlistExpandable;
      }
      // An expansion still running keeps the refresh item disabled.
      if (Audio456252_PlaylistManager.isExpanding(this)) {
        this.showRefreshAction();
      }
    }

    // The hardware volume keys then control the music stream while this screen is in front.
    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdHelper.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      this.displayRotation = display.getRotation();
    }

    // -1 asks for the theme colours; setThemeColors may apply others later.
    this.applyThemeColors(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    // The track-info dialog is built once and cached by the managed dialog API; onPrepareDialog
    // refills it on every show.
    switch (id) {
      case DIALOG_TRACK_INFO:
        this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            // Closing by OK or by cancelling clears showingTrackInfo, so onSaveInstanceState no
            // longer saves it as open.
            showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        }).create();
      case DIALOG_PROGRESS:
        {
          ProgressDialog dialog = new ProgressDialog(this);
          dialog.setMessage(this.getString(R.string.getting_track_info));
          dialog.setIndeterminate(true);
          dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface di) {
              // Cancelling during a lookup cancels the task, clears the pending item and removes
              // the dialog, so the next request builds a fresh one.
              if (trackInfoTask != null) {
                trackInfoTask.cancel(true);
                trackInfoTask = null;
                pendingItem = null;
                removeDialog(DIALOG_PROGRESS);
              }
            }
          });
          return dialog;
        }
      default:
        return super.onCreateDialog(id);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = this.getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    // Share is pinned to the action bar with its icon, or removed.
    if (this.shareActionVisible) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }
    // The refresh item is kept only when refreshNeeded; an expansion that began before the menu
    // existed disables it now.
    if (this.refreshNeeded) {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.startProgressWhenReady) {
        this.showRefreshAction();
      }
    }
    else {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.createOptionsMenu(menuInflater, menu);
  }

  @Override
  protected void onDestroy()
  {
    // A running lookup is cancelled so its callback does not show dialogs on a destroyed activity.
    if (this.trackInfoTask != null) {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }
    this.pendingItem = null;
    this.audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled;
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.refresh:
        // The list position is saved before the expansion replaces the list, so refreshList can
        // scroll back to it.
        this.savePlaylistState();
        this.expandPlaylist();
        getAudioEventName();
        this.getString(R.string.Audio456252_activity_title);
        handled = true;
        break;
      case R.id.repeat_mode_all:
        // The repeat items act only when there is a playlist; otherwise the superclass gets the
        // item.
        if (this.playlist != null) {
          this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_off:
        if (this.playlist != null) {
          this.setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_single:
        if (this.playlist != null) {
          this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.share:
        {
          String text = "";
          // With an active service the text is listening_to with its now-playing text (unless it
          // is no_track) plus the current item's shareable URL; otherwise buildNowPlayingText of
          // the local current track is used.
          if (this.audioService != null && this.audioService.isActive()) {
            String nowPlaying = this.audioService.getNowPlayingText();
            if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
              text = this.getString(R.string.listening_to, nowPlaying);
            }
            AudioItem current = this.audioService.getCurrentItem();
            if (current != null && current.hasShareableUrl()) {
              if (text.length() > 0) {
                text = text + " ";
              }
              text = text + current.url;
            }
          }
          else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
            text = this.buildNowPlayingText(this.playlist.getCurrent());
          }
          // With nothing to share, listening_to with the app name is sent.
          String shareText = text.length() == 0
            ? this.getString(R.string.listening_to, AppUtils.getAppName(this, this.appNameId)) : text;
          Intent shareIntent = new Intent(Intent.ACTION_SEND);
          shareIntent.setType("text/plain");
          shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
          this.startActivity(shareIntent);
          handled = true;
          break;
        }
      case R.id.shuffle_mode_off:
        this.setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        this.setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
        handled = false;
        break;
      case R.id.stop:
        if (this.audioService != null) {
          this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
        handled = true;
        break;
      default:
        handled = false;
        break;
    }
    if (!handled) {
      return super.onOptionsItemSelected(item);
    }
    return true;
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    // List position and player state are stored each time the screen leaves the foreground.
    this.savePlaylistState();
    this.activityRetained = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    // Each section of the track-info dialog is shown with its text or hidden with its heading and
    // line when the text is null or empty.
    if (id == DIALOG_TRACK_INFO) {
      if (this.showingTrackInfo && this.trackInfoView != null) {
        TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
        if (titleView != null) {
          // An empty title shows the track_has_no_title text.
          titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
        }
        View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
        if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null) {
            artistText.setText(this.trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }
        View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
        if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null) {
            albumText.setText(this.trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }
        View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
        if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null) {
            yearText.setText(this.trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }
        View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
        if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null) {
            shoutcastText.setText(this.trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }
        View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
        if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null) {
            descriptionText.setText(this.trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            // The scroll is posted so it runs after the new description has been laid out.
            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
            return;
          }
        }
        else {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
        return;
      }
    }
    else if (id == DIALOG_PROGRESS) {
      // The lookup is chosen by kind of track: live streams, assets, or any other URL.
      final AudioItem track = this.pendingItem;
      if (track != null) {
        if (track.type.isLiveStream()) {
          // A stream whose last lookup returned nothing is not fetched again. A null result stores
          // its URI in lastBadUrl, and the dialog then shows the basic item info at once.
          if (this.isNewBadUrl(track.url)) {
            this.pendingItem = track;
            LiveStreamInfoTask shoutcastTask = new LiveStreamInfoTask(new TrackInfoLoader.Callback() {
              @Override
              public void trackInfoLoaded(AudioItem info, ShoutcastInfo shoutcastInfo) {
                // A null result records the URL in lastBadUrl before the dialog is shown.
                if (shoutcastInfo == null) {
                  lastBadUrl = track.url;
                }
                onTrackInfoLoaded(track, shoutcastInfo);
              }
            });
            this.trackInfoTask = shoutcastTask;
            shoutcastTask.execute(new String[]{track.url});
            return;
          }
          // ShoutcastInfo.empty() makes setTrackInfo show only the item title and description.
          this.onTrackInfoLoaded(track, ShoutcastInfo.empty());
          return;
        }
        this.pendingItem = track;
        TrackInfoLoader.Callback listener = new TrackInfoLoader.Callback() {
          @Override
          public void trackInfoLoaded(AudioItem info, ShoutcastInfo shoutcastInfo) {
            // The looked-up title is used when non-empty, else the playlist title; album, artist
            // and year come from the lookup.
            String title = info.title, album = info.album, artist = info.artist, year = info.year;
            removeDialog(DIALOG_PROGRESS);
            trackInfoTitle = title != null && title.length() > 0 ? title : track.title;
            trackInfoAlbum = album;
            trackInfoArtist = artist;
            trackInfoYear = year;
            trackInfoShoutcast = "";
            trackInfoDescription = track.description;
            trackInfoScrollY = 0;
            trackInfoTask = null;
            pendingItem = null;
            showingTrackInfo = true;
            showDialog(DIALOG_TRACK_INFO);
          }
        };
        if (track.isAsset()) {
          AssetInfoTask assetTask = new AssetInfoTask(listener);
          this.trackInfoTask = assetTask;
          try {
            String path = track.url;
            String folder = this.playlist != null ? this.playlist.audioFolder : null;
            // The asset path is audioFolder/url when the list has a non-empty folder, else url
            // alone; folder music and url a.mp3 give music/a.mp3.
            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
            return;
          } catch (IOException e) {
            e.printStackTrace();
            this.trackInfoTask = null;
            this.pendingItem = null;
            if (this.handler != null) {
              this.handler.post(new Runnable() {
                @Override
                public final void run() {
                  removeDialog(DIALOG_PROGRESS);
                  setTrackInfo(track, null);
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  showDialog(DIALOG_TRACK_INFO);
                }
              });
            }
            return;
          }
        }
        UrlInfoTask fileTask = new UrlInfoTask(listener);
        this.trackInfoTask = fileTask;
        fileTask.execute(new String[]{track.url});
        return;
      }
      // No pending item, for example after the lookup already ended: the progress dialog is
      // removed.
      if (this.handler != null) {
        this.handler.post(new Runnable() {
          @Override
          public final void run() {
            removeDialog(DIALOG_PROGRESS);
          }
        });
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // Checks the radio items of the shuffle and repeat submenus from the stored modes each time
    // the menu opens.
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null) {
        MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off
          : R.id.shuffle_mode_on);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode mode = this.getRepeatMode();
        int checkedId = R.id.repeat_mode_off;
        switch (mode) {
          case ONE_TRACK:
            checkedId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            checkedId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem checkedItem = subMenu.findItem(checkedId);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // The request code is the sound kind and permissionRequestPosition holds the list position. The
    // pending state is cleared whatever the outcome.
    switch (requestCode) {
      case PERMISSION_REQUEST_RINGTONE:
        // An empty grantResults counts as denied, the same as a refusal.
        if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(permissionRequestPosition,RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case PERMISSION_REQUEST_NOTIFICATION:
        if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(permissionRequestPosition,RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case PERMISSION_REQUEST_ALARM:
        if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(permissionRequestPosition,RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    permissionRequestCode = PERMISSION_NOT_REQUESTED;
    permissionRequestPosition = PERMISSION_NOT_REQUESTED;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Only expandable lists react: status EXPANDED expands again and SAVED reloads with an
    // 86400000 ms (24-hour) limit; other statuses do nothing.
    if (this.playlistExpandable) {
      AdHelper.onActivityRestart();
      PlaylistStatus status = Audio456252_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        this.expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        this.loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that the activity is being kept across a configuration change.
    this.activityRetained = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle b) {
    super.onSaveInstanceState(b);
    // The pending item is saved only while a lookup runs, and its presence alone makes onCreate
    // treat track info as showing.
    if (this.pendingItem != null) {
      b.putParcelable("GettingTrackInfo", this.pendingItem);
    }
    b.putString("LastBad7Html", this.lastBadUrl);
    b.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

    // The scroll offset is read from the dialog only while it is up; otherwise the field's last
    // value is not saved.
    if (this.showingTrackInfo && this.trackInfoView != null) {
      View sv = this.trackInfoView.findViewById(R.id.scrollview);
      if (sv != null) {
        this.trackInfoScrollY = sv.getScrollY();
        b.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    b.putString("TrackInfoTitle", this.trackInfoTitle);
    b.putString("TrackInfoAlbum", this.trackInfoAlbum);
    b.putString("TrackInfoArtist", this.trackInfoArtist);
    b.putString("TrackInfoYear", this.trackInfoYear);
    b.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    b.putString("TrackInfoDescription", this.trackInfoDescription);
    b.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
    b.putBoolean("NeedRefreshAction", this.refreshNeeded);
    b.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    b.putString("StatusText", this.statusText);
  }

  @Override
  protected void onStart()
  {
    super.onStart();
    // The player mode is read again on each start.
    this.playbackMode = PodcastPreferences.getPlayerMode(this);
    // Both services are bound in the same step, once per start; bindRequested prevents a second
    // bind while the first is pending.
    if (!this.serviceBound && !this.bindRequested) {
      this.bindRequested = true;
      Intent intent = new Intent("nl.aldatia.apps.audio.action.START", null, this, AudioService.class);
      intent.putExtra("nl.aldatia.apps.extra.PLAYER_TYPE", 0);
      this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
      this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
    }
    // Receivers are created and registered only when not already present, and onStop unregisters
    // and clears them.
    if (this.audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("nl.aldatia.apps.broadcast.STATE_CHANGED");
      filter.addAction("nl.aldatia.apps.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("nl.aldatia.apps.broadcast.POSITION_CHANGED");
      filter.addAction("nl.aldatia.apps.broadcast.TRACK_CHANGED");
      filter.addAction("nl.aldatia.apps.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
      }
    }
    if (this.ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("nl.aldatia.apps.SetRingtoneService.RINGTONE_SET");
      filter.addAction("nl.aldatia.apps.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null) {
        this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
      }
    }
    if (this.playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("nl.aldatia.apps.Audio456252.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("nl.aldatia.apps.Audio456252.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("nl.aldatia.apps.Audio456252.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("nl.aldatia.apps.Audio456252.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("nl.aldatia.apps.Audio456252.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.playlistManagerReceiver = new PlaylistManagerReceiver();
      if (this.playlistManagerReceiver != null) {
        this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
      }
    }
    // Redraws from whatever the service reports, or resets when it is not bound yet.
    this.refreshPlaybackUi();
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    // An expandable list is saved unless the manager is already saving.
    if (this.playlistExpandable && !Audio456252_PlaylistManager.isSaving(this)) {
      this.savePlaylist();
    }
    if (this.cacheStatusTask != null) {
      this.cacheStatusTask.cancel(true);
      this.cacheStatusTask = null;
    }
    // bindRequested covers a bind whose connection never arrived, so it is still unbound.
    if (this.serviceBound || this.bindRequested) {
      this.unbindService(this.audioServiceConnection);
      this.serviceBound = false;
      this.bindRequested = false;
    }
    if (this.cacheServiceBound) {
      this.unbindService(this.cacheServiceConnection);
      this.cacheServiceBound = false;
    }
    if (this.audioServiceReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.ringtoneReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }
    if (this.playlistManagerReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
      this.playlistManagerReceiver = null;
    }
    // The cached views are dropped, so the next start looks them up again.
    this.trackTitleView = null;
    this.seekBar = null;
    this.hideRefreshAction();
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("nl.aldatia.apps.SetRingtoneService.RINGTONE_SET".equals(action)) ; else if ("nl.aldatia.apps.SetRingtoneService.ERROR".equals(action)) ;
    } }

  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      // LOADED and EXPANDED adopt the manager's current list with the stored repeat and shuffle
      // modes, sync it with the service and redraw the list and indicators.
      if ("nl.aldatia.apps.Audio456252.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // sameList is taken before playlist is replaced, from the old list: true when the service
        // has no list or the same playlist as the old one; then the new list is set on the service
        // directly.
        boolean sameList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeat_mode = getRepeatMode();
        Playlist.PlaylistMode shuffle_mode = getShuffleMode();
        Playlist new_list = Audio456252_PlaylistManager.getCurrentPlaylist();
        if (new_list != null) {
          playlist = new_list;
          playlist.repeatMode = repeat_mode;
          playlist.playlistMode = shuffle_mode;
          syncServicePlaylist(playlist);
          refreshList();
          updateModeIndicators();
          // A loaded list is saved back and the playback controls redrawn, with the blink resumed
          // for a paused track.
          savePlaylist();
          if (sameList) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          refreshPlaybackUi();
          if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
            startTimeBlink();
          }
        }
      }
      else if ("nl.aldatia.apps.Audio456252.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No saved list could be loaded, so one is expanded from resources.
        expandPlaylist();
      }
      else if ("nl.aldatia.apps.Audio456252.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean sameList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeat_mode = getRepeatMode();
        Playlist.PlaylistMode shuffle_mode = getShuffleMode();
        Playlist new_list = Audio456252_PlaylistManager.getCurrentPlaylist();
        if (new_list != null) {
          playlist = new_list;
          playlist.repeatMode = repeat_mode;
          playlist.playlistMode = shuffle_mode;
          syncServicePlaylist(playlist);
          refreshList();
          updateModeIndicators();
          if (sameList) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        // Refresh is enabled again even when the manager has no list to give.
        hideRefreshAction();
      }
      else if ("nl.aldatia.apps.Audio456252.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) ; else if ("nl.aldatia.apps.Audio456252.PlaylistManager.broadcast.ERROR".equals(action)) {
        String error_code = intent.getStringExtra("nl.aldatia.apps.PlaylistManager.extra.STATUS");
        if (error_code != null) {
          // valueOf throws for a status name that is not a PlaylistStatus constant.
          PlaylistStatus status = PlaylistStatus.valueOf(error_code);
          switch (status) {
            case ERROR_SAVING: case ERROR_LOADING: break;
            case ERROR_EXPANDING:
              hideRefreshAction();
              break;
            default:
              break;
          }
        }
      }
    } }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) { }
  }

  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Every broadcast is ignored unless the service plays this screen's playlist.
      if (!isPlayingCurrentPlaylist()) {
        return;
      }
      if ("nl.aldatia.apps.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("nl.aldatia.apps.extra.STATE");
        intent.getIntExtra("nl.aldatia.apps.extra.PLAYER_TYPE", 0);
        // A missing or unknown STATE extra makes valueOf throw.
        switch (AudioService.PlaybackState.valueOf(state)) {
          // Preparing shows the service's title, the pause button and a zeroed bar.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopTimeBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          case Stopped:
            resetTimeDisplay();
            updatePlayPauseButtons(false);
            stopTimeBlink();
            // A stop blanks a real title but leaves the no_track text.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            // Playing redraws everything, which also restarts the progress updater.
            refreshPlaybackUi();
            updatePlayPauseButtons(true);
            stopTimeBlink();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            startTimeBlink();
            break;
          default:
            break;
        }

        // Rows are redrawn so their playback state follows the service.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("nl.aldatia.apps.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int position = intent.getIntExtra("nl.aldatia.apps.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
      }
      else if ("nl.aldatia.apps.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("nl.aldatia.apps.extra.NOW_PLAYING_TEXT");
        // A text arriving while the service is stopped and a real title is shown is blanked; an
        // empty or missing text shows no_track.
        if (text != null && text.length() != 0) {
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
            text = "";
          }
        }
        else {
          text = getString(R.string.no_track);
        }
        setTrackTitle(text);
      }
      else if ("nl.aldatia.apps.broadcast.TRACK_CHANGED".equals(action)) ; else if ("nl.aldatia.apps.broadcast.ERROR".equals(action)) {
        String error_message = intent.getStringExtra("nl.aldatia.apps.extra.ERROR_MESSAGE");
        if (error_message != null) {
          setTrackTitle(error_message);
        }
      }
    }
  }

  // Brings the cache state of each playlist item in line with the files and the player
  final class CacheStatusTask extends AsyncTask
  {
    /**
     * Set by syncCache before execute; doInBackground reads the activity's playlist and services
     * on the background thread.
     */
    Audio456252 activity;

    @Override
    protected final Object doInBackground(Object[] params)
    {
      // With the player known, each cached entry is reconciled: the cached flag follows the
      // caching setting and the file, DOWNLOADED turns cached or NONE, QUEUED starts downloading
      // under auto-download, and PLAYING or STREAMING on any other track becomes STOPPED. The
      // current track then takes the player's state. Without the player only the flag and
      // DOWNLOADED rules run.
      Playlist list = activity.playlist;
      boolean changed = false;
      if (list != null && activity.cacheService != null) {
        boolean keepCachedFiles = CachePreferences.isCachingEnabled();
        boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // On another playlist current is the empty item; isCurrent is only used together with
          // samePlaylist, so no track counts as current then.
          AudioItem current = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          changed = false;
          // The loop stops early once the task is cancelled.
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem track = activity.playlist.get(i);
            if (track != null) {
              String uri = track.url;
              boolean isCurrent = track.isSameAs(current);
              if (activity.cacheService.hasItem(uri)) {
                CacheItem cacheItem = activity.cacheService.getItem(uri);
                // A cached flag is dropped when caching is off or the file is missing, and
                // a DOWNLOADED entry becomes cached or goes back to NONE.
                if (cacheItem.cached) {
                  if (!(keepCachedFiles && activity.cachedFileExists(cacheItem.fileName))) {
                    activity.cacheService.setItemFlag(uri, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (keepCachedFiles && activity.cachedFileExists(cacheItem.fileName)) {
                    activity.cacheService.setItemFlag(uri, true);
                  }
                  else {
                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                // state is read from the entry fetched before the changes above.
                CacheItem.CacheState status = cacheItem.state;
                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                  if (track.isDownloadable() && !track.type.isLiveStream()) {
                    activity.cacheService.startDownload(track.url);
                  }
                }
                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                  activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current track gets STREAMING or PLAYING while playing and PAUSED while paused;
              // a stopped player leaves it as it is.
              if (samePlaylist && isCurrent) {
                AudioCacheService service;
                CacheItem.CacheState newStatus;
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    service = activity.cacheService;
                    newStatus = CacheItem.CacheState.STREAMING;
                  }
                  else {
                    service = activity.cacheService;
                    newStatus = CacheItem.CacheState.PLAYING;
                  }
                }
                else {
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  service = activity.cacheService;
                  newStatus = CacheItem.CacheState.PAUSED;
                }
                service.setItemStatus(uri, newStatus);
                changed = true;
              }
            }
          }
        }
        else {
          int count = activity.playlist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem track = activity.playlist.get(i);
            if (track != null) {
              String uri = track.url;
              if (activity.cacheService.hasItem(uri)) {
                CacheItem cacheItem = activity.cacheService.getItem(uri);
                if (cacheItem.cached) {
                  if (keepCachedFiles && activity.cachedFileExists(cacheItem.fileName)) {
                    continue;
                  }
                  activity.cacheService.setItemFlag(uri, false);
                }
                else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (keepCachedFiles && activity.cachedFileExists(cacheItem.fileName)) {
                    activity.cacheService.setItemFlag(uri, true);
                  }
                  else {
                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      else if (activity.playlist != null) {
        AudioCacheService service = activity.cacheService;
      }
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {}

    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean changed = (Boolean) result;
      // Rows are redrawn only when an entry changed and the task was not cancelled.
      if (!isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

/**
 * Receives the result of the Shoutcast info lookup started for an item.
 */
static final class LiveStreamCallback implements ShoutcastInfoFetcher.Callback {
  
  /**
   * The activity whose lastBadUrl and track-info dialog the callback updates, and the item being
   * looked up.
   */
  private final Audio456252 audio;
  private final AudioItem item;
  
  LiveStreamCallback(final Audio456252 audio,
                                 final AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onError(final String url,
                            final int errorCode) {
    // Only these two error codes keep the failing URL.
    if (errorCode != ShoutcastInfoFetcher.ERROR_PARSE && errorCode != ShoutcastInfoFetcher.ERROR_CONNECTION) {
      return;
    }
    // The failing URL replaces any earlier one stored on the activity; every other error code
    // leaves it unchanged.
    audio.lastBadUrl = url;
  }

  @Override
  public final void onInfoLoaded(final ShoutcastInfo info) {
    audio.onTrackInfoLoaded(item, info);
  }

}

/**
 * Shows basic track info without any lookup result: it removes the progress dialog, clears the
 * fields, drops the old track-info dialog so the show below rebuilds it, then fills in the item's
 * title and description.
 */
static final class ShowTrackInfoRunnable implements Runnable {
    
    private final Audio456252 audio;
    private final AudioItem item;
    
    ShowTrackInfoRunnable(final Audio456252 audio,
                                      final AudioItem item) {
      this.audio = audio;
      this.item = item;
    }
    
    @Override  // Runnable
    public final void run() {
      audio.removeDialog(DIALOG_PROGRESS);
      Audio456252.clearTrackInfo(audio);
      Audio456252.prepareTrackInfoDialog(audio);

      audio.trackInfoTitle = item.title;
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = item.description;

      // refreshTrackInfoFields redraws a dialog that is already marked as showing before
      // showingTrackInfo is set here.
      Audio456252.refreshTrackInfoFields(audio);

      audio.showingTrackInfo = true;
      audio.showDialog(DIALOG_TRACK_INFO);
    }
  }

/**
 * Fills the activity's track-info fields from a lookup result and shows the track-info dialog. A
 * null result leaves artist, album and year empty.
 */
static final class TrackInfoCallback implements TrackInfoListener {
    
    private final Audio456252 audio;
    private final AudioItem item;
    
    TrackInfoCallback(final Audio456252 audio,
                                  final AudioItem item) {
      this.audio = audio;
      this.item = item;
    }

    @Override  // TrackInfoListener
    public final void onTrackInfo(final TrackInfo trackInfo) {
      audio.removeDialog(DIALOG_PROGRESS);
      Audio456252.clearTrackInfo(audio);
      
      // The playlist title is kept even when a lookup result exists; only artist, album and year
      // come from it.
      audio.trackInfoTitle = item.title;
      if (trackInfo != null) {
        audio.trackInfoArtist = trackInfo.artist;
        audio.trackInfoAlbum = trackInfo.album;
        audio.trackInfoYear = trackInfo.year;
      } else {        // None available.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
      }
      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = item.description;
      
      Audio456252.refreshTrackInfoFields(audio);
      
      audio.showingTrackInfo = true;
      // The dialog is removed after the refresh and before the show, so showDialog builds it
      // afresh from the new texts.
      Audio456252.prepareTrackInfoDialog(audio);
      audio.showDialog(DIALOG_TRACK_INFO);
    }
    
  }

/**
 * Dismisses the progress dialog and reports the failed track-info lookup with a long toast.
 */
static final class TrackInfoErrorRunnable implements Runnable {
    
    private final Audio456252 audio;
    
    TrackInfoErrorRunnable(final Audio456252 audio) {
      this.audio = audio;
    }
    
    @Override  // Runnable
    public final void run() {
      // The progress dialog is removed rather than dismissed, so the next lookup builds it anew.
      audio.removeDialog(DIALOG_PROGRESS);
      Toast.makeText(audio,
                     R.string.unable_to_get_track_info,
                     Toast.LENGTH_LONG).show();
    }
    
  }

  /**
   * Empties the track-info texts and puts the dialog's scroll position back at the top.
   */
  static void clearTrackInfo(Audio456252 audio) {
    audio.trackInfoTitle = "";
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = "";
    audio.trackInfoScrollY = 0;
  }

  /**
   * Drops the track-info dialog, so that the next showDialog builds it afresh.
   */
  static void prepareTrackInfoDialog(Audio456252 audio) {
    audio.removeDialog(DIALOG_TRACK_INFO);
  }

  /**
   * Shows the current track-info texts in the dialog, when it is up.
   */
  static void refreshTrackInfoFields(Audio456252 audio) {
    if (audio.showingTrackInfo) {
      // Removing first forces onCreateDialog and onPrepareDialog to run again with the current
      // texts.
      audio.removeDialog(DIALOG_TRACK_INFO);
      audio.showDialog(DIALOG_TRACK_INFO);
    }
  }
}
