/*
 * Runs an audio playlist screen: it builds or loads a playlist, lists it in a RecyclerView, and
 * hands playback to a bound AudioService while a bound AudioCacheService tracks downloads.
 * Loading, saving and expanding the playlist go through Audio456250_PlaylistManager as start
 * intents, and the results come back as local broadcasts that PlaylistManagerReceiver turns into a
 * new playlist field, a sync with the service and a list refresh. Playback state returns the same
 * way through AudioServiceReceiver, which drives the seek bar, time labels, title and play/pause
 * buttons. onStart binds both services and registers the three receivers, and onStop saves,
 * unbinds and unregisters them. Ringtone, notification and alarm actions pass through a
 * write-settings step and then a storage-permission step, and they remember the pending action in
 * two fields until a result arrives. Track info is fetched by a loader task behind a progress
 * dialog (id 3) and then shown in a detail dialog (id 2).
 */
package nl.aldatia.apps;

import android.Manifest;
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

import nl.aldatia.apps.CacheItem.CacheState;
import nl.aldatia.apps.Playlist.AdvanceReason;
import nl.aldatia.apps.Playlist.PlaylistMode;
import nl.aldatia.apps.Playlist.RepeatMode;

/**
 * Acts as the click listener for the player controls and as both adapter callbacks, so
 * AudioListAdapter is created with this activity in all three roles and calls back here to build
 * row context menus and to report row taps.
 */
public class Audio456250 extends AndromoActivity implements
        View.OnClickListener,
        AudioListAdapter.ContextMenuCallback,
        AudioListAdapter.ContextMenuListener {

    /**
     * applyColorScheme treats this value as the cue to take the icon color from the toolbar theme;
     * any other argument becomes the active icon color. setThemeColors also reads -1 as the
     * absence of a primary color.
     */
    private static final int COLOR_SCHEME = -1;

    private static boolean firstLaunch = true;

    /**
     * Static, so every instance of this activity shares one rater; shouldShowAds asks it on each
     * call.
     */
    private static AndromoActivity.AppRater appRater = new AndromoActivity.AppRater();

    /**
     * Context menu group ids: the group picks the action in onContextItemSelected, while the item
     * id carries the track position. Ringtone, notification and alarm (1, 2, 3) also serve as
     * permission request codes, so they have to stay equal to the
     * REQUEST_CODE_WRITE_EXTERNAL_STORAGE values. populateContextMenu adds only the info,
     * ringtone, notification, alarm and share groups.
     */
    private static final int CONTEXT_MENU_PLAY_GROUP_ID = 14;
    private static final int CONTEXT_MENU_SHARE_GROUP_ID = 4;
    private static final int CONTEXT_MENU_RINGTONE_GROUP_ID = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_GROUP_ID = 2;
    private static final int CONTEXT_MENU_ALARM_GROUP_ID = 3;
    private static final int CONTEXT_MENU_INFO_GROUP_ID = 6;
    private static final int CONTEXT_MENU_PLAY_MANUAL_GROUP_ID = 15;
    private static final int CONTEXT_MENU_PAUSE_GROUP_ID = 16;
    private static final int CONTEXT_MENU_STOP_GROUP_ID = 17;
    private static final int CONTEXT_MENU_REWIND_GROUP_ID = 18;
    private static final int CONTEXT_MENU_DELETE_CACHED_GROUP_ID = 19;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD_GROUP_ID = 13;
    private static final int CONTEXT_MENU_DOWNLOAD_GROUP_ID = 12;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY_GROUP_ID = 11;

	/**
	 * -1 means the app-name resource has not been looked up yet; onCreate fills it from AppUtils,
	 * and the share text falls back on the app name it identifies.
	 */
	int               appNameId                   = -1;

	// Request code for the write settings screen:
	private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSIONS = 50;

	// Request codes for the permission requests sent in response to a context menu action.
	// These must match the CONTEXT_MENU_{RINGTONE|NOTIFICATION|ALARM}_GROUP_ID values:
	private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
	private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
	private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_ALARM= 3;
	
	// If a permission request dialog is in progress, this parameter will identify the sound
	// type for which the permission request was made:
	private int     pendingPermissionType                  = -1;
	/**
	 * Playlist position for the pending sound action. Together with pendingPermissionType, -1
	 * means nothing is pending; onActivityResult resumes the chain only when both fields are set,
	 * and every end of the chain (denied, cancelled, result handled) puts both back to -1.
	 */
	private int     pendingTrackIndex                      = -1;
	
	/**
	 * Background color of the music controls, taken from the primary color in setThemeColors.
	 */
	private int                  controlsBackgroundColor ;
	/**
	 * Last text passed to setTrackTitle. It is saved across recreation, and several paths compare
	 * it with the no_track string to decide whether the title may be replaced.
	 */
	private String               statusText;
	/**
	 * Set in onServiceConnected from the binder's serviceRef and cleared only in onDestroy; every
	 * use checks it for null because the service may not be connected yet.
	 */
	private AudioService         audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * True from the cache service's onServiceConnected until onStop unbinds or the service
	 * disconnects; onStop unbinds only while it is set.
	 */
	private boolean              cacheBound;
	private AudioCacheService    audioCacheService;
	private SetRingtoneReceiver  setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * The task most recently started by syncCache; onStop cancels it and drops the reference.
	 */
	private CacheSyncTask        cacheSyncTask;
	/**
	 * Content view of the track-info dialog, inflated anew each time dialog 2 is created.
	 * onPrepareDialog fills it and onSaveInstanceState reads its scroll position.
	 */
	private View                 trackInfoView;
	/**
	 * Vertical scroll of the track-info scroll view. It is saved only while the dialog shows and
	 * is reapplied by a posted scrollTo once the description text is set.
	 */
	int                          trackInfoScrollY ;
	/**
	 * Texts for the track-info dialog. For artist, album, year, shoutcast and description, a null
	 * or empty value hides that field's heading, line and text; an empty title shows the
	 * track_has_no_title string instead.
	 */
	String                       trackInfoTitle ;
	String           trackInfoAlbum ;
	String           trackInfoArtist ;
	String           trackInfoYear ;
	String           trackInfoShoutcast ;
	String           trackInfoDescription ;
	/**
	 * Item whose info is being fetched. It is set before showDialog(3) and read by
	 * onPrepareDialog. If it is non-null at save time, a fetch was in progress, and onCreate then
	 * counts the launch as a restore.
	 */
	AudioItem                   trackInfoItem ;
    /**
     * Running info loader. Cancelling the progress dialog and onDestroy both cancel it;
     * showTrackInfo clears it once a result arrives.
     */
    TrackInfoLoader             trackInfoTask ;
    /**
     * URL of the last live stream whose info lookup returned nothing. isNewBadUrl compares against
     * it so that opening the same stream again skips the network lookup. It is kept across
     * recreation.
     */
    volatile    String          lastBadUrl ;
	/**
	 * Whether the track resources describe a playlist that has to be expanded through the playlist
	 * manager. It decides whether onRestart reloads or re-expands, whether onStop saves, and
	 * whether a refresh action is offered.
	 */
	private boolean  playlistExpandable ;
	/**
	 * When true, refreshPlaylistView and onServiceConnected start track 0 once a playlist and a
	 * service are both available; onCreate resets it.
	 */
	private boolean  autoPlayPending ;
	/**
	 * Set while the activity hands over a non-configuration instance and cleared in the next
	 * onPause.
	 */
	private boolean  retainingInstance ;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Row layout that refreshPlaylistView passes to AudioListAdapter.
	 */
	private static final int RECYCLER_VIEW_ROW_RES_ID = R.layout.audio_list_row_audio456250;

	/**
	 * The refresh action of the options menu. It is null until the menu is created and also when
	 * needRefreshAction removed the item; the spinner methods disable and enable it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner start that was asked for before the refresh item existed;
	 * onCreateOptionsMenu replays it once the item is found. It is also saved across recreation.
	 */
	private boolean  startProgressWhenReady ;
	/**
	 * Whether the options menu keeps its refresh item. It is true for expandable playlists and
	 * saved across recreation.
	 */
	private boolean  needRefreshAction ;
    /**
     * True while dialog 2 should show its texts. The OK button and cancel clear it,
     * onPrepareDialog fills the view only while it is true, and it is saved so a recreated
     * activity shows the dialog again.
     */
    boolean                     showingTrackInfo ;

	/**
	 * The playlist the list shows. It is replaced when the manager reports a load or an expansion,
	 * and onServiceConnected replaces it with the service's own object when the two are the same
	 * playlist.
	 */
	private Playlist                  playlist;
	private AudioCacheController      pendingTask;

	private SeekBar seekBar;
	private TextView  currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Read from PodcastPreferences at every onStart.
	 */
	private PlayerMode playerMode = PlayerMode.STREAM;

	/**
	 * One Toast is reused by showToast, so each message replaces the text of the toast already on
	 * screen.
	 */
	private Toast toast = null;

	/**
	 * Starting tints for the control icons until applyColorScheme replaces them; shuffle and
	 * repeat indicators use the inactive color when their mode is off.
	 */
	private int activeIconColor = -536870913;
	private int inactiveIconColor = -536870913;

	/**
	 * serviceBinding is set once bindService has been called and serviceBound once the connection
	 * arrives. onStart binds only when neither is set, and onStop unbinds when either is set and
	 * then clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * Feature switches that gate both the context menu entries and the matching actions in
	 * onContextItemSelected.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;

	/**
	 * Keeps the share item pinned in the action bar; when false, onCreateOptionsMenu removes it.
	 */
	private boolean showShareAction = true;

	/**
	 * Blink phase of the current-time label: the next blink run shows the label when this is true
	 * and hides it otherwise.
	 */
	private boolean timeVisible = false;

	/**
	 * Created with the activity on the main thread, so runnables posted to it can touch dialogs
	 * and views; the loader callbacks route their UI work through it.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * Row to start from the launching intent's "AutoPlayTrack" extra, or -1. It is used once, by
	 * whichever comes first of refreshPlaylistView with a connected service or onServiceConnected,
	 * and then reset to -1.
	 */
	private int autoPlayTrackIndex = -1;

	/**
	 * Screen rotation recorded in onCreate.
	 */
	private int displayRotation = -1;

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio456250_activity_title);
	}

	/**
	 * A primary color of -1 leaves the controls background as it is; the accent color always goes
	 * through applyColorScheme, where -1 again means the toolbar theme color.
	 */
	@Override
	protected final void setThemeColors(int primaryColor, int accentColor) {

		if (primaryColor != -1) {
			this.controlsBackgroundColor = primaryColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.controlsBackgroundColor);
			}
		}

		applyColorScheme(accentColor);
	}

	/**
	 * Builds the long-press menu for one row. Every item uses the row position as its item id,
	 * which onContextItemSelected reads back as the track index. Positions outside the playlist
	 * get an empty menu.
	 */
	@Override
	public final void populateContextMenu(ContextMenu menu, int pos) {
		if ((playlist != null) && (playlist.isValidIndex(pos))) {
			AudioItem item = playlist.get(pos);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_MENU_INFO_GROUP_ID, pos, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled) {
				// The ringtone entry needs a phone radio; hasPhoneService also answers true when
				// no TelephonyManager is available.
				if (hasPhoneService()) {
					menu.add(CONTEXT_MENU_RINGTONE_GROUP_ID, pos, 0,
							R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationEnabled) {
				menu.add(CONTEXT_MENU_NOTIFICATION_GROUP_ID, pos, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(CONTEXT_MENU_ALARM_GROUP_ID, pos, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(CONTEXT_MENU_SHARE_GROUP_ID, pos, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Negative positions mean no row and are ignored; any other position goes straight to
	 * playTrack.
	 */
	@Override
	public final void onTrackSelected(int position) {

		if (position < 0) {
			return;
		}

		playTrack(position);

		String eventName = getEventName();
		String eventCategory = getString(R.string.Audio456250_activity_title);
	}

	@Override
	protected final boolean shouldShowAds() {
		return appRater.isEnabled(this, "none");
	}

	@Override
	protected final void initLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public final void loadAds() {
		super.loadAds();
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, contentAdLayout);
	}

	/**
	 * Called on return from the system write-settings screen. The result code is not used;
	 * canWriteSettings reads the setting again. If it is granted and an action is pending, the
	 * chain moves on to the storage-permission step; otherwise the pending action is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSIONS) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
					requestStoragePermission(pendingPermissionType, pendingTrackIndex);
				}
			} else {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Routes clicks from the player controls by view id. Play, pause and stop need a connected
	 * service. Prev and next go to the service only when it holds this playlist; otherwise they
	 * move the local current index and redraw the rows, so a selection can be made before anything
	 * plays.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int id = view.getId();
		// Hands the activity's playlist to the service and asks it to play the playlist's current
		// index, or index 0 when there is no playlist. Nothing happens before the service
		// connects.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				// Every play request in this activity resets startPosition to 0 before the intent
				// is sent.
				audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				intent.putExtra("nl.aldatia.apps.extra.TRACK_INDEX", playlist != null
						? playlist.getCurrentIndex() : 0);
				// Player type 0 is the same value that onStart passes when binding.
				intent.putExtra("nl.aldatia.apps.extra.PLAYER_TYPE", 0);
				startService(intent);

				String eventName = getEventName();
				String eventCategory = getString(R.string.Audio456250_activity_title);
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// isPlayingCurrentPlaylist returns true only when the service and a playlist are both
			// present, so audioService is set in this branch.
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getPrevAction(),
						null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				// Moves only the local current index; the adapter redraw shows the new selection.
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(),
						null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.next(AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			if (getShuffleMode() == PlaylistMode.SEQUENTIAL) {
				setShuffleMode(PlaylistMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(PlaylistMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for each
			// step; the new mode is stored in preferences by setRepeatMode.
			RepeatMode repeatMode = getRepeatMode();

			switch (repeatMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	/**
	 * The item id holds the track index, because populateContextMenu adds every item with the row
	 * position as its id. Known groups return true after acting; an unknown group, or an id of -1,
	 * goes to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int trackIndex = item.getItemId();
		if (trackIndex != -1) {

			int groupId = item.getGroupId();
			switch (groupId) {

				case CONTEXT_MENU_PLAY_GROUP_ID:
				case CONTEXT_MENU_PLAY_MANUAL_GROUP_ID:
				{
					playTrack(trackIndex);

					String eventName = getEventName();
					String eventCategory = getString(R.string.Audio456250_activity_title);
					break;
				}

				// Stores the item and opens the progress dialog; onPrepareDialog for id 3 then
				// starts the loader that matches the item's type.
				case CONTEXT_MENU_INFO_GROUP_ID:
				{
					if (playlist != null) {
						AudioItem audioItem = playlist.get(trackIndex);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							trackInfoItem = audioItem ;
							showDialog(3);
						}
					}
					break;
				}

				// doesGroupIdMeetRequirement checks the group's enable flag again. The system
				// write-settings permission comes first, and the storage permission is asked for
				// only once that one is granted.
				case CONTEXT_MENU_RINGTONE_GROUP_ID:
				case CONTEXT_MENU_NOTIFICATION_GROUP_ID:
				case CONTEXT_MENU_ALARM_GROUP_ID:
				{
					if (doesGroupIdMeetRequirement(groupId)) {

						// canWriteSettings is always true below API 23, so older devices go
						// straight to the storage step.
						if (canWriteSettings()) {
							requestStoragePermission(groupId, trackIndex);
						} else {
							requestSettingsPermission(groupId, trackIndex);
						}
					}

					break;
				}

				// Shares a plain-text line built by formatNowPlaying for the chosen row. With
				// sharing disabled, intent stays null and nothing is started.
				case CONTEXT_MENU_SHARE_GROUP_ID:
				{
					Intent intent = null;
					if (shareEnabled) {
						if (playlist != null) {
							AudioItem audioItem = playlist.get(trackIndex);
							if (audioItem != null) {
								String nowPlayingText = formatNowPlaying(audioItem);
								if (nowPlayingText.length() == 0) {
									nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					if (intent != null) {
						startActivity(intent);
					}
					break;
				}

				// Only downloadable items that are not live streams are queued. A bound cache
				// service is called directly; without a binding, the same request goes to
				// AudioCacheService as a DOWNLOAD intent with autoplay off.
				case CONTEXT_MENU_DOWNLOAD_GROUP_ID:
				{
					if (playlist != null) {
						AudioItem audioItem = playlist.get(trackIndex);
						if (audioItem != null && audioItem.isDownloadable()
								&& !audioItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.url);
							} else {
								Intent downloadIntent =
										new Intent("nl.aldatia.apps.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(),
												AudioCacheService.class);

								downloadIntent.putExtra("nl.aldatia.apps.extra.FROM_URI", audioItem.url);
								downloadIntent.putExtra("nl.aldatia.apps.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					break;
				}

				// Queues a download and gives the cache service a PendingIntent to start playback.
				// The play intent carries the track index, playlist id, manager action prefix,
				// title, and a nested PendingIntent that asks the playlist manager to load
				// Audio456250_playlist.json.
				case CONTEXT_MENU_DOWNLOAD_AND_PLAY_GROUP_ID:
				{
					if (playlist != null) {
						AudioItem audioItem = playlist.get(trackIndex);
						if (audioItem != null && audioItem.isDownloadable()
								&& !audioItem.type.isLiveStream()) {
							// A fresh request code for each PendingIntent. With flags 0,
							// getService hands back any existing PendingIntent that has the same
							// code and an equal intent, keeping its old extras, so a reused code
							// could replay an earlier track index.
							int requestCode = RequestCodes.next();
							String title = audioItem.title;
							Intent playIntent = new Intent("nl.aldatia.apps.audio.action.PLAY",
									null, this, AudioService.class);
							playIntent.putExtra("nl.aldatia.apps.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("nl.aldatia.apps.extra.PLAYER_TYPE", 0);

							if (playlist != null) {
								playIntent.putExtra("nl.aldatia.apps.extra.PLAYLIST_ID", playlist.id);
							}

							playIntent.putExtra("nl.aldatia.apps.extra.PLAYLIST_MANAGER_PREFIX",
									Audio456250_PlaylistManager.getActionPrefix());

							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("nl.aldatia.apps.extra.TITLE", title);
							}

							Intent playlistLoadedIntent = Audio456250_PlaylistManager.createLoadIntent(
									this, "Audio456250_playlist.json");
							playIntent.putExtra("nl.aldatia.apps.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodes.next(),
											playlistLoadedIntent, 0));

							PendingIntent pendingAutoPlayIntent = PendingIntent.getService(
									this, requestCode, playIntent, 0);

							// A null PendingIntent shows the error toast, and the handler returns
							// true without queuing anything.
							if (pendingAutoPlayIntent != null) {

								if (audioCacheService != null) {
									audioCacheService.download(audioItem.url,
											false, true,
											pendingAutoPlayIntent);
								} else {
									Intent downloadIntent =
											new Intent("nl.aldatia.apps.AudioCache.action.DOWNLOAD",
													null, getApplicationContext(),
													AudioCacheService.class);

									downloadIntent.putExtra("nl.aldatia.apps.extra.FROM_URI", audioItem.url);
									downloadIntent.putExtra("nl.aldatia.apps.extra.AUTOPLAY", true);
									downloadIntent.putExtra(
											"nl.aldatia.apps.extra.AUTOPLAY_INTENT",
											pendingAutoPlayIntent);

									startService(downloadIntent);
								}
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}

							String eventName = getEventName();
							String eventCategory = getString(R.string.Audio456250_activity_title);
						}
					}
					break;
				}

				// Removes the cached copy of the row's URL, either directly on the bound cache
				// service or through a DELETE intent when it is not bound.
				case CONTEXT_MENU_DELETE_CACHED_GROUP_ID:
				{
					if (playlist != null) {
						AudioItem audioItem = playlist.get(trackIndex);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCached(audioItem.url);
							} else {
								Intent deleteIntent =
										new Intent("nl.aldatia.apps.AudioCache.action.DELETE",
												null, getApplicationContext(),
												AudioCacheService.class);

								deleteIntent.putExtra("nl.aldatia.apps.extra.FROM_URI", audioItem.url);
								startService(deleteIntent);
							}
						}
					}
					break;
				}

				// Needs a bound cache service; without one the request is silently dropped.
				case CONTEXT_MENU_CANCEL_DOWNLOAD_GROUP_ID:
				{
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.get(trackIndex);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.url);
						}
					}
					break;
				}

				// These act on the service only when the row is the current track of the playlist
				// the service holds. Pause and stop send their service action and return at once.
				// Rewind seeks the service to 0 and resets the cache's stored progress. For any
				// other row, only rewind applies, resetting the stored progress when the cache
				// service is bound.
				case CONTEXT_MENU_PAUSE_GROUP_ID:
				case CONTEXT_MENU_STOP_GROUP_ID:
				case CONTEXT_MENU_REWIND_GROUP_ID:
				{
					if (audioService != null && playlist != null) {
						boolean processed = false;

						Playlist servicePlaylist = audioService.getPlaylist();
						boolean isPlaylistTrack = playlist.isSamePlaylist(servicePlaylist)
								&& playlist.isCurrentIndex(trackIndex);

						// Every branch clears startPosition and play-when-ready first, so the
						// service does not resume by itself afterward.
						if (isPlaylistTrack) {
							Intent intent;
							switch (groupId) {
								case CONTEXT_MENU_PAUSE_GROUP_ID:
									audioService.startPosition = 0;
									audioService.setPlayWhenReady( false );
									intent =
											new Intent(audioService.getPauseAction(),
													null, this, audioService.getClass());
									startService(intent);
									return true;

								case CONTEXT_MENU_STOP_GROUP_ID:
									audioService.startPosition = 0;
									audioService.setPlayWhenReady(false );
									intent = new Intent(audioService.getStopAction(),
											null, this, audioService.getClass());
									startService(intent);
									return true;

								case CONTEXT_MENU_REWIND_GROUP_ID:
									audioService.startPosition = 0;
									audioService.setPlayWhenReady( false );
									audioService.seekTo(0);
									if (audioCacheService != null) {
										audioCacheService.updateProgress(
												playlist.getUrl(trackIndex), 0);
									}
									processed = true;
									break;
							}
						} else if (groupId == CONTEXT_MENU_REWIND_GROUP_ID) {
							if (audioCacheService != null) {
								audioCacheService.updateProgress(playlist.getUrl(
										trackIndex), 0);
								processed = true;
							}
						}
						if (processed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}

					break;
				}

				default:
					return super.onContextItemSelected(item);
			}

			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Inflates the controls, wires the buttons and the list, restores saved state, then picks
	 * where the playlist comes from: a manager load, a build from resources, or the manager's
	 * current playlist while it is busy.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio456250_activity_title);

		// The stub is replaced by the music controls layout. An inflated id of -1 lets the
		// inflated root keep the id from its own layout.
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			// Buttons are looked up only after the stub has been inflated, because before that
			// they are not in the view hierarchy.
			musicControls.setInflatedId(-1);
			View controls = musicControls.inflate();
			if (controls == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		// The layout must contain R.id.recycler: this view is used without null checks here and in
		// several handlers.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameId == -1) {
			appNameId = AppUtils.getAppNameId(this);
		}

		boolean restoring;

		// restoring is true when the detail dialog was showing or a fetch was in flight; it also
		// decides the max age of the playlist load further down.
		if (savedInstanceState != null) {
			restoring = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoring;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				restoring = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 ) ;
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoring = false;
		}

		Intent incoming = getIntent();
		if (incoming != null) {
			autoPlayTrackIndex = incoming.getIntExtra("AutoPlayTrack", -1);
			incoming.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// If the manager is idle, an expandable playlist is loaded from its saved JSON, while a
		// plain one is built straight from the resource arrays. If the manager is busy, its
		// current playlist is shown until the broadcast arrives.
		if (!Audio456250_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio456250_track_types, R.array.Audio456250_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// A cold start passes 24*60*60*1000 = 86,400,000 ms (one day) as the maximum age;
				// any restore, or a dialog that was showing, passes 0.
				requestPlaylistLoad(!showingTrackInfo && !restoring ? 24*60*60*1000L : 0L);
			} else {

				// Uses the same name, update mode, mode values and owner class as expandPlaylist.
				Playlist.PlaylistExpander expander =
						new Playlist.PlaylistExpander(this);

				expander.name = "Audio456250/playlist_883259_266178_456250";

				Playlist.PlaylistExpander resourceExpander = expander.fromResources( this,
						R.array.Audio456250_track_files,
						R.array.Audio456250_track_titles,
						R.array.Audio456250_track_descriptions,
						R.array.Audio456250_track_types);
				resourceExpander.updateMode = Playlist.PlaylistUpdateMode.AUTOMATIC;
				resourceExpander.playlistMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();

				// refreshPlaylistView creates the adapter on the first call, starts a cache sync
				// and scrolls to the saved row.
				playlist = resourceExpander.build();

				refreshPlaylistView();
			}
		} else {
			// Until the running load or expansion reports, the list that the manager holds is shown.
			playlist = Audio456250_PlaylistManager.getCurrentPlaylist();
			refreshPlaylistView();
			// A restored bundle already carries these two flags; only a fresh start computes them
			// again.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio456250_track_types, R.array.Audio456250_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio456250_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		// Set the volume controls to adjust the media volume, as opposed to the
		// ringtone volume:
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, contentAdLayout);

		// Records the current screen rotation.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

        // COLOR_SCHEME is -1, so the icon colors come from the toolbar theme when it defines one.
        applyColorScheme( COLOR_SCHEME ) ;
	}

	/**
	 * Dialog 2 shows track details and dialog 3 is the progress spinner shown while a loader runs.
	 * The activity keeps each managed dialog until removeDialog, which is why content is written
	 * in onPrepareDialog on every showing.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case 2:
			{
				LayoutInflater factory = LayoutInflater.from(this);
				// A new view is inflated for each created dialog, and the field always refers to
				// the newest one.
				trackInfoView = factory.inflate( R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this).
						setCancelable(true).
						setView(trackInfoView).
						setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								showingTrackInfo = false ;
							}
						}).
						setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false ;
							}
						}).
						create();
				break;
			}

			// Cancelling the spinner stops the loader, forgets the item and drops the dialog so
			// the next fetch builds a fresh one; without a running task, cancelling only closes
			// it.
			case 3:
			{
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true) ;
							trackInfoTask = null ;
							trackInfoItem = null ;
							removeDialog( 3 ) ;
						}
					}
				}) ;
				dialog = pd;
				break;
			}

			default:
				dialog = super.onCreateDialog( id ) ;
		}

		return dialog;
	}

	/**
	 * The share item is forced into the action bar with its share icon, or removed. The refresh
	 * item is kept only when needRefreshAction is set, and a spinner request that arrived before
	 * the menu existed starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu m) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.audio_list_options_menu, m);
		if (showShareAction) {
			MenuItem item = m.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			m.removeItem(R.id.share);
		}
		// refreshMenuItem is assigned before startRefreshSpinner so that the call can disable the
		// item instead of deferring again.
		if (needRefreshAction) {
			refreshMenuItem = m.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			m.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(mi, m);
	}

	/**
	 * Stops any info loader and drops the service reference. The bindings themselves are released
	 * earlier, in onStop.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * handled stays true for items acted on here. Shuffle items act and then still report false,
	 * so the base class also sees them. Repeat items without a playlist also fall through to the
	 * base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
			// setShuffleMode with a null message changes the mode without a toast.
			case R.id.shuffle_mode_off:
				setShuffleMode(PlaylistMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(PlaylistMode.SHUFFLE, null);
				handled = false;
				break;

			// Repeat changes from the menu need a playlist; without one the item goes to the base
			// class.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				break;

			// Saves the scroll position and track state before the manager rebuilds the playlist.
			case R.id.refresh:
			{
				savePlaylistState();
				expandPlaylist();

				String eventName = getEventName();
				String eventCategory = getString(R.string.Audio456250_activity_title);
				break;
			}

			case R.id.share:
			{
				// Text priority: the service's now-playing text, when the service is active and
				// the text is neither empty nor no_track, plus the item's shareable URL; otherwise
				// the playlist's current item; otherwise the app name. Example: trackName "Song"
				// gives listening_to applied to "Song", then a space and the URL.
				String nowPlayingText = "";
				if (audioService != null && audioService.isActive()) {
					String trackName = audioService.getNowPlayingText();
					if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, trackName);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasShareableUrl()) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText += " ";
						}
						nowPlayingText += audioItem.url;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlayingText = formatNowPlaying(playlist.getCurrent());
				}
				if (nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(intent);
				break;
			}

			// Always answers with the no_current_track toast.
			case R.id.goto_current_track:
			{
				handled = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}

			default:
				handled = false;
				break;
		}

		// Items not handled here are offered to the base class.
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				handled = true;
			}
		}

		return handled;
	}

	/**
	 * Each pause stores the first fully visible row, the player state and the current track, so
	 * the list reopens at the same place.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaylistState();

		retainingInstance = false;
	}

	/**
	 * For id 2, copies the stored texts into the view. For id 3, starts the loader for
	 * trackInfoItem and keeps a reference to it so cancelling can stop it.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog( id, dialog ) ;

		switch (id) {

			case 2:
			{
				// Nothing to fill if the dialog was closed or its view was not inflated.
				if (!showingTrackInfo || trackInfoView == null) {
					break;
				}

				TextView textView =
						(TextView) trackInfoView.findViewById(R.id.title_text);

				if (textView != null) {
					// A null or empty title shows the track_has_no_title placeholder.
					textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
							trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View divider = null;
				View divider2 = null;

				// Artist, album, year, shoutcast and description follow one pattern: heading,
				// divider line and text become visible only for a non-empty value, otherwise all
				// three are hidden.
				divider = trackInfoView.findViewById(R.id.artist_heading);
				divider2 = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (divider2 != null) {
						divider2.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (divider2 != null) {
						divider2.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				divider = trackInfoView.findViewById(R.id.album_heading);
				divider2 = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (divider2 != null) {
						divider2.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (divider2 != null) {
						divider2.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				divider = trackInfoView.findViewById(R.id.year_heading);
				divider2 = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (divider2 != null) {
						divider2.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (divider2 != null) {
						divider2.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				divider = trackInfoView.findViewById(R.id.shoutcast_heading);
				divider2 = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (divider2 != null) {
						divider2.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (divider2 != null) {
						divider2.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				divider = trackInfoView.findViewById(R.id.description_heading);
				divider2 = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (divider2 != null) {
						divider2.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null) {
							// Posted so that the scroll runs after the new description text has
							// been laid out; trackInfoScrollY is read when the runnable runs.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo( 0, trackInfoScrollY ) ;
								}
							});
						}
					}
				} else {
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (divider2 != null) {
						divider2.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				break;
			}

			case 3:
			{
				AudioItem audioItem = trackInfoItem ;

				// The removal and the error dialog are posted so they run after showDialog has
				// finished with dialog 3.
				if (audioItem == null) {
					if (uiHandler != null) {
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);

								new AlertDialog.Builder(Audio456250.this)
										.setMessage(getString(R.string.error_unable_to_get_track_info))
										.create().show();
							}
						});
					}
					break;
				}

				// Live streams use a Shoutcast lookup unless the URL is the last one that failed,
				// in which case empty info is shown at once without a network call.
				if (audioItem.type.isLiveStream()) {
                    if ( isNewBadUrl( audioItem.url ) ) {
						trackInfoItem = audioItem ;

						TrackInfoLoader.Callback callback = new TrackInfoLoader.Callback() {
							@Override
							public void trackInfoLoaded(AudioItem info, ShoutcastInfo shoutcastInfo) {
								// A null result marks this URL as failing, so the next request for
								// it skips the lookup.
								if (shoutcastInfo == null) lastBadUrl = audioItem.url;
								showTrackInfo( audioItem, shoutcastInfo );
							}
						} ;
						LiveStreamInfoTask liveStreamTask = new LiveStreamInfoTask( callback );
						trackInfoTask = liveStreamTask;

						liveStreamTask.execute(new String[]{audioItem.url});
					} else {
						showTrackInfo( audioItem, ShoutcastInfo.empty() ) ;
					}
					break;
				}

				trackInfoItem = audioItem ;

				TrackInfoLoader.Callback callback = new TrackInfoLoader.Callback() {
					@Override
					public void trackInfoLoaded(AudioItem info, ShoutcastInfo shoutcastInfo) {
						showTrackInfo( audioItem, shoutcastInfo );
					}
				} ;
				// Assets are opened through the asset manager. The playlist's audio folder is put
				// in front when it is set, for example folder "sounds" and url "a.mp3" give
				// "sounds/a.mp3". An open failure clears the fetch state and shows the error
				// dialog.
				if (audioItem.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask( callback ) ;
					trackInfoTask = assetTask;

					try {
						String assetPath = audioItem.url ;
						String audioFolder = playlist.audioFolder ;

						if (audioFolder != null && !"".equals(audioFolder)) {
							assetPath = audioFolder + "/" + assetPath;
						}

						AssetFileDescriptor afd = getAssets().openFd(assetPath);
						assetTask.execute(new AssetFileDescriptor[]{afd});

					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						trackInfoItem = null;
						if (uiHandler != null) {
							uiHandler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3);

									new AlertDialog.Builder(Audio456250.this)
											.setMessage(getString(R.string.error_unable_to_get_track_info))
											.create().show();
								}
							});
						}
						break;
					}
				} else {
                    // Any other item is looked up by URL.
                    UrlInfoTask urlTask = new UrlInfoTask( callback ) ;
                    trackInfoTask = urlTask;

                    urlTask.execute(new String[]{audioItem.url});
				}

				break;
			}

			default:
				break;
		}
	}

	/**
	 * Ticks the submenu entries that match the stored shuffle and repeat modes, so the menu
	 * mirrors the preferences each time it opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				PlaylistMode mode = getShuffleMode();
				int id = mode == PlaylistMode.SEQUENTIAL ?
						R.id.shuffle_mode_off :
						R.id.shuffle_mode_on;
				item = submenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				int id = R.id.repeat_mode_off;
				RepeatMode mode = getRepeatMode();
				switch (mode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;

					default:
						break;
				}
				item = submenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1, 2 and 3 are the ringtone, notification and alarm group ids; a grant applies
	 * that sound type to pendingTrackIndex. Other codes go to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
	                                       int[] grantResults) {
		switch (requestCode) {
			case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsSound(pendingTrackIndex,RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				// Forward results to base class.
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending action is cleared after every result, including denials and results
		// forwarded to the base class.
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * For expandable playlists, the manager's saved status decides: EXPANDED triggers a new
	 * expansion, SAVED reloads with a one-day maximum age, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.onActivityRestart();

			PlaylistStatus playlistStatus =
					Audio456250_PlaylistManager.readStatus(Audio456250.this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				requestPlaylistLoad(24 * 60 * 60 * 1000L);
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

	/**
	 * Marks that an instance is being retained across a configuration change; onPause clears the
	 * mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {

		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Uses the same keys that onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);

		state.putString("LastBad7Html", lastBadUrl) ;

        state.putBoolean( "ShowingTrackInfo", showingTrackInfo ) ;

        // The scroll position is stored only while the dialog is showing; otherwise the saved
        // value is left out and onCreate reads 0.
        if ( showingTrackInfo && trackInfoView != null ) {
            View scrollView = trackInfoView.findViewById( R.id.scrollview ) ;
            if ( scrollView != null ) {
                trackInfoScrollY = scrollView.getScrollY() ;
                state.putInt( "TrackInfoScrollY", trackInfoScrollY ) ;
            }
        }

		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);

		state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		state.putBoolean("NeedRefreshAction", needRefreshAction);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);

		state.putString("StatusText", statusText);

		if (trackInfoItem != null) {
			state.putParcelable("GettingTrackInfo", trackInfoItem);
		}
	}

	/**
	 * Reads the player mode, binds both services once, registers the three local receivers and
	 * redraws the controls.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerMode = PodcastPreferences.getPlayerMode(this);

		// If we aren't already bound to or connecting to the audio
		// service kick off that process now:
		if (!serviceBound && !serviceBinding) {
			// The audio service is bound with its START action and player type 0; the cache
			// service binding is started in the same step, so both happen only when neither flag
			// is set.
			serviceBinding = true;
			Intent intent = new Intent("nl.aldatia.apps.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("nl.aldatia.apps.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Check if we need to setup the intent filter for the
		// service broadcast receiver:
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter();

			filter.addAction("nl.aldatia.apps.broadcast.STATE_CHANGED");
			filter.addAction("nl.aldatia.apps.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("nl.aldatia.apps.broadcast.POSITION_CHANGED");
			filter.addAction("nl.aldatia.apps.broadcast.TRACK_CHANGED");
			filter.addAction("nl.aldatia.apps.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Check if we need to setup the intent filter for the
		// set ringtone broadcast receiver:
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter();

			filter.addAction("nl.aldatia.apps.SetRingtoneService.RINGTONE_SET");
			filter.addAction("nl.aldatia.apps.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Check if we need to setup the intent filter for the
		// playlist manager broadcast receiver:
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter();

			filter.addAction("nl.aldatia.apps.Audio456250.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("nl.aldatia.apps.Audio456250.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("nl.aldatia.apps.Audio456250.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("nl.aldatia.apps.Audio456250.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("nl.aldatia.apps.Audio456250.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Before the service connects, audioService may still be null, and the controls are then
		// drawn in their idle state.
		refreshPlaybackUi();
	}

	/**
	 * Saves an expandable playlist, cancels the cache sync, releases both bindings, unregisters
	 * the receivers, drops cached views and stops the spinner.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// No save is started while the manager is already saving or expanding.
		if (playlistExpandable && !Audio456250_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// These views are found again on next use: refreshPlaybackUi looks up the seek bar on
		// every call, and setTrackTitle looks up the title view when the field is null.
		trackTitleView = null;
		seekBar = null;

		stopRefreshSpinner();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Builds the share line. A titled item gives "title (album, artist, year)" with only the parts
	 * that are present, for example "Song (LP, 1999)" when there is no artist, then the URL if
	 * shareable. An untitled item gives its URL. The result is always wrapped in listening_to.
	 */
	private String formatNowPlaying( AudioItem audioItem ) {
		String nowPlayingText = "";

		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// The comma logic puts separators only between parts that exist: album and year
				// give "LP, 1999", and artist alone gives "Band".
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
					} else if (hasArtist) {
						title += artist;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				if (audioItem.hasShareableUrl()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += audioItem.url;
				}
				nowPlayingText = title;
			} else {
				// Without a title, the URL alone is used; a null item or an empty URL leaves the
				// text empty before it is wrapped.
				String url = audioItem.url;
				if (url != null && url.length() > 0) {
					nowPlayingText = audioItem.url;
				}
			}
		}

		nowPlayingText = getString(R.string.listening_to, nowPlayingText);
		return nowPlayingText;
	}

	/**
	 * Asks the manager to load the saved playlist JSON if it is no older than maxAgeMS. The
	 * outcome arrives as a broadcast handled by PlaylistManagerReceiver.
	 */
	private void requestPlaylistLoad( long maxAgeMS ) {
		Intent intent = null;

		intent = new Intent("nl.aldatia.apps.Audio456250.PlaylistManager.action.LOAD",
				null, this,
				Audio456250_PlaylistManager.class);

		intent.putExtra("nl.aldatia.apps.PlaylistManager.extra.FILENAME",
				"Audio456250_playlist.json");

		intent.putExtra( "nl.aldatia.apps.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS ) ;

		startService(intent);
	}

	/**
	 * The same listener serves both buttons and tells them apart by its which argument;
	 * cancelListener covers back-button dismissal.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage( message ).
				setPositiveButton(android.R.string.ok, listener).
				setNegativeButton(android.R.string.cancel, listener).
				setOnCancelListener(cancelListener). create().show();
	}

	/**
	 * Called from loader callbacks. The task and item are cleared at once, and the dialog changes
	 * are posted to the UI handler. With real Shoutcast info, the title gains the current song
	 * after two line separators, for example "Radio", a blank line, then "Current Song", and the
	 * shoutcast field lists status, listeners and bitrate.
	 */
	private void showTrackInfo( final AudioItem   item, final ShoutcastInfo  info)
	{
		trackInfoTask = null ;
		trackInfoItem = null ;

		if ( uiHandler != null ) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {

					removeDialog(3) ;

					String shoutcast = "" ;
					String title = item.title ;

					// The empty-info object is compared by identity, so it produces no shoutcast
					// lines, just like null.
					if ( info != null && info != ShoutcastInfo.empty() ) {
						String lineSep = System.getProperty( "line.separator" ) ;
						if ( info.getSongTitle().length() > 0 ) {
							title += lineSep + lineSep + info.getSongTitle() ;
						}

						// Any non-zero serverStatus counts as online.
						shoutcast = getString( info.serverStatus != 0 ?
								R.string.metadata_status_online :
								R.string.metadata_status_offline ) ;

						shoutcast += lineSep +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);

						shoutcast += lineSep +
									getString(R.string.metadata_peak_listeners, info.peakListeners);

						shoutcast += lineSep +
							getString(R.string.metadata_max_listeners, info.maxListeners);

						shoutcast += lineSep +
								getString(R.string.metadata_bitrate, info.bitrate);
					}

					trackInfoTitle = title ;
					trackInfoAlbum = "" ;
					trackInfoArtist = "" ;
					trackInfoYear = "" ;
					trackInfoShoutcast = shoutcast ;

                    trackInfoDescription = item.description ;
					trackInfoScrollY = 0 ;

					showingTrackInfo = true ;

					showDialog( 2 ) ;

					isNewBadUrl( item.url ) ;
				}
			});
		}
	}

	/**
	 * Aligns a newly loaded playlist with what the service is playing, then hands it over. If the
	 * service holds a different playlist, it returns without handing anything over. With no
	 * service playlist, the new one is handed over unchanged.
	 */
	private void syncServicePlaylist(Playlist playlist) {

		if (audioService != null) {
			if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null) {
					Playlist.prepare();
					// When the service playlist equals the activity's one, only the player state
					// is copied; otherwise the current index is matched first.
					if (!servicePlaylist.isEqualTo(this.playlist)) {
						if (!servicePlaylist.isSamePlaylist(playlist)) {
							return;
						}
						// The service's own index is trusted only if its item is the one actually
						// playing. Otherwise the playing item is searched in the new list, first
						// as an item and then by URL. A result of -1, or any index that is not
						// valid, leaves the current index unchanged.
						int requestedTrackIndex = servicePlaylist.getCurrentIndex();
						if (requestedTrackIndex == -1 || !AudioItem.areSame(
								servicePlaylist.get(requestedTrackIndex),
								audioService.getCurrentItem())) {
							AudioItem currentItem = audioService.getCurrentItem();
							if (currentItem != null) {
								requestedTrackIndex = playlist.indexOf(currentItem);
								if (requestedTrackIndex == -1) {
									requestedTrackIndex = playlist.indexOfUrl(currentItem.url);
								}
							} else {
								requestedTrackIndex = -1;
							}
						}
						if (playlist.isValidIndex(requestedTrackIndex)) {
							playlist.setCurrentIndex(requestedTrackIndex);
						}
					}
					// Copies the service's playback state so that the rows can show it.
					playlist.playerState = audioService.getState();
				}
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
			}
		}
	}

	/**
	 * Applies the mode to the local playlist and to the service's playlist, stores it under
	 * PLAYLIST_MODE, repaints the indicator and shows the message when one is given.
	 */
	private void setShuffleMode(PlaylistMode mode, String message) {

		if (playlist != null) {
			playlist.playlistMode = mode;
			if (mode == PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;

		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.playlistMode = mode;
			if (mode == PlaylistMode.SHUFFLE) {
				// The service list is reshuffled only if it does not already share the local
				// order, so a freshly shuffled local list and a service list that share it keep
				// one common order.
				boolean shuffle = playlist != null ? !servicePlaylist.sharesOrderWith( playlist ) : true ;
				if (shuffle) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);

		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so getShuffleMode sees the new value immediately.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Tints the shuffle indicator with the active color when shuffle is on and the inactive color
	 * when sequential.
	 */
	private void updateShuffleIcon(PlaylistMode mode) {
		ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (view != null) {
			int color = inactiveIconColor;
			switch (mode) {
				case SEQUENTIAL:
					view.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveIconColor;
					break;

				case SHUFFLE:
					color = activeIconColor;
					break;

				default:
					view.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_shuffle_black_24dp));
					view.setColorFilter(inactiveIconColor,
							PorterDuff.Mode.SRC_IN);
					return;
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Pushes the mode to the service and the local playlist, stores it under REPEAT_MODE, repaints
	 * the indicator and shows the optional toast.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one drawable, and the other modes use the plain repeat drawable.
	 * Only OFF is tinted with the inactive color.
	 */
	private void updateRepeatIcon(RepeatMode mode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			int color = inactiveIconColor;
			switch (mode) {
				case OFF:
					view.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveIconColor;
					break;

				case ONE_TRACK:
					view.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeIconColor;
					break;

				case ALL_TRACKS:
					view.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter( ThemeUtils.resolveColor( this, R.attr.colorPrimary ) ) ;
					color = activeIconColor;
					break;

				default:
					view.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(inactiveIconColor,
							PorterDuff.Mode.SRC_IN);
					return;
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Shows exactly one of play and pause.
	 */
	private void updatePlayPauseButtons(boolean playing) {

		// The pause button appears only when playback was reported and the service holds this
		// playlist; for example, true while another playlist plays still shows play.
		playing = playing == false || !isPlayingCurrentPlaylist() ? false : true;

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False for null, and also for the URL stored as last failing; any other URL counts as new.
	 */
	private boolean isNewBadUrl(String realUrl) {
		return realUrl != null && !realUrl.equals(lastBadUrl);
	}

	/**
	 * Needs a bound cache service and a non-empty file name, and checks that the file exists at
	 * the path the service reports.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCachePath(fileName)).exists();
	}

	/**
	 * Records the pending action, then either asks for storage permission, first showing a
	 * rationale dialog when the platform suggests one, or, if it is already granted, applies the
	 * sound at once and clears the pending state. The group id is the request code, which
	 * onRequestPermissionsResult maps back to a sound type.
	 */
	private void requestStoragePermission(int groupId, int trackIndex) {

		pendingPermissionType = groupId;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:

										// pendingPermissionType still holds the group id set
										// above, since only this dialog's own handlers reset it.
										ActivityCompat.requestPermissions(Audio456250.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionType);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingPermissionType = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, groupId);
			}
		} else {
			// Only the three sound groups do anything; other ids fall through and just clear the
			// pending state.
			switch (groupId) {
				case CONTEXT_MENU_RINGTONE_GROUP_ID:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case CONTEXT_MENU_NOTIFICATION_GROUP_ID:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case CONTEXT_MENU_ALARM_GROUP_ID:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * True only for a sound group whose feature switch is on.
	 */
	private boolean doesGroupIdMeetRequirement(int groupId) {
		return
				((groupId == CONTEXT_MENU_RINGTONE_GROUP_ID && ringtoneEnabled) ||
						(groupId == CONTEXT_MENU_NOTIFICATION_GROUP_ID && notificationEnabled) ||
						(groupId == CONTEXT_MENU_ALARM_GROUP_ID && alarmEnabled));
	}

	/**
	 * Ignores null and empty messages.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Explains the need for write access to system settings, then opens the system screen for the
	 * package named in the URI. onActivityResult continues the chain; declining or cancelling
	 * clears the pending action.
	 */
	private void requestSettingsPermission(int groupId, int trackIndex) {
		pendingPermissionType = groupId;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Started for a result so that returning from the screen arrives
								// with the write-settings request code.
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:nl.aldatia.apps"));
								startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSIONS);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
						}

					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				});
	}


	private void setTotalTime(String timeLabel) {

		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(timeLabel);
		}
	}

	/**
	 * -1 takes the active color from the toolbar theme's primary color, if the theme attribute is
	 * set; any other value is used as given. The inactive color is the theme's secondary color,
	 * with the active color as default. Active goes to play, pause, prev, next, the title and both
	 * time labels, and inactive goes to the shuffle and repeat indicators.
	 */
	private void applyColorScheme( int colorScheme) {

        if (colorScheme == COLOR_SCHEME) {
            // Take the icon color from the toolbar theme, if there is one:
            int toolbarThemeResId = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                colorScheme = ThemeUtils.getPrimaryColor( ThemeUtils.obtainStyle( this, toolbarThemeResId));
                activeIconColor = colorScheme;
            }
        } else {
            activeIconColor = colorScheme;
		}
		// The inactive color starts equal to the active one and changes only when a toolbar theme
		// exists.
		inactiveIconColor = activeIconColor;
		int templateResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (templateResId != 0) {
			inactiveIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainStyle( this, templateResId), activeIconColor);
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(activeIconColor,
					PorterDuff.Mode.SRC_IN);
		}
		play = (ImageView) findViewById(R.id.pause);
		if (play != null) {
			play.setColorFilter(activeIconColor,
					PorterDuff.Mode.SRC_IN);
		}
		TextView text = (TextView) findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(activeIconColor);
		}
		text = (TextView) findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(activeIconColor);
		}

		ImageView iv = (ImageView) findViewById(R.id.prev);
		if (iv != null) {
			iv.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.next);
		if (iv != null) {
			iv.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.indicator_shuffle);
		if (iv != null) {
			iv.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null) {
			iv.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}

		text = (TextView) findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(activeIconColor);
		}

	}

	/**
	 * Refuses with a toast when external storage is not mounted, the index is invalid, the item is
	 * a live stream, or a ringtone is asked for without phone service. Otherwise
	 * SetRingtoneService gets the item, the audio folder and the sound type.
	 */
	private void setTrackAsSound(int audioItemIndex, int soundType) {
        if ( ! Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState()) ) {
            String message =
                getString(R.string.unable_to_set_no_external_storage,
                        getSoundTypeName( soundType ));

            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        } else if (playlist != null) {
			AudioItem audioItem = playlist.isValidIndex(audioItemIndex) ?
					        playlist.get(audioItemIndex) : null ;
			if (audioItem != null ) {
				if (audioItem.type.isLiveStream()) {
					String message = getString(R.string.unable_to_set_live_stream,
							getSoundTypeName(soundType));

					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				} else if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {

					Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
				} else {
					Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);

					ringtoneIntent.putExtra("nl.aldatia.apps.SetRingtoneService.AUDIO_ITEM", audioItem);
					ringtoneIntent.putExtra("nl.aldatia.apps.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
					ringtoneIntent.putExtra("nl.aldatia.apps.SetRingtoneService.RINGTONE_TYPE", soundType);

					startService(ringtoneIntent);
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTime(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Moves the playlist to the chosen index and, if the adapter has an item there and the service
	 * is connected, sends a play request for that index. Without a service the index still moves
	 * but nothing plays.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		// The item is taken from the adapter only to confirm that the row exists.
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ?
				(AudioItem) adapter.getItem(trackIndex) : null;

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setPlayWhenReady(false);

			Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());

			intent.putExtra("nl.aldatia.apps.extra.TRACK_INDEX", trackIndex);

			startService(intent);

			trackTitleView = null;

			// If no binding is live, the play intent itself is used to bind, and
			// onServiceConnected will then redraw the controls; otherwise they are redrawn at
			// once.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * statusText is stored even when the view is missing, so the title survives until the view is
	 * available.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		int resId;

		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		return              getString(resId);
	}

	/**
	 * Gives "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Publishes the playlist as the manager's current playlist before the SAVE request starts.
	 */
	private void savePlaylist() {

		Intent intent = new Intent("nl.aldatia.apps.Audio456250.PlaylistManager.action.SAVE",
				null, this, Audio456250_PlaylistManager.class);

		intent.putExtra("nl.aldatia.apps.PlaylistManager.extra.FILENAME", "Audio456250_playlist.json");

		// Set before startService, so the current playlist is already in place when the SAVE
		// request is delivered.
		Audio456250_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Seeds the manager with an empty expander build under this playlist's name and modes, then
	 * asks it to expand from the four resource arrays and save the result to the JSON file. The
	 * spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {

		Intent intent = new Intent("nl.aldatia.apps.Audio456250.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Audio456250_PlaylistManager.class);

		Playlist.PlaylistExpander expander =
				new Playlist.PlaylistExpander(this);

		expander.name = "Audio456250/playlist_883259_266178_456250";
		expander.updateMode = Playlist.PlaylistUpdateMode.AUTOMATIC ;
		expander.playlistMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName( );

		// Built without resource arrays; the arrays travel as intent extras instead.
		Audio456250_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("nl.aldatia.apps.PlaylistManager.extra.FILES_RES_ID", R.array.Audio456250_track_files);
		intent.putExtra("nl.aldatia.apps.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio456250_track_titles);
		intent.putExtra("nl.aldatia.apps.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio456250_track_descriptions);
		intent.putExtra("nl.aldatia.apps.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio456250_track_types);
		intent.putExtra("nl.aldatia.apps.PlaylistManager.extra.FILENAME", "Audio456250_playlist.json");
		intent.putExtra("nl.aldatia.apps.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshSpinner();
	}

	/**
	 * Mode 0 is MODE_PRIVATE; the file holds the shuffle and repeat modes.
	 */
	private SharedPreferences getAppPreferences() {
		return this.getSharedPreferences("nl.aldatia.apps.AudioActivity", 0 );
	}

	/**
	 * The stored preference wins, defaulting to OFF. The playlist, then the service, then OFF are
	 * used only when no preferences object is returned. valueOf throws on a stored name that is
	 * not a RepeatMode constant.
	 */
	private RepeatMode getRepeatMode() {

		RepeatMode repeatMode = null;

		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			// Example: nothing stored yet gives "OFF" and so RepeatMode.OFF.
			String repeatModeName = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
			repeatMode = RepeatMode.valueOf(repeatModeName);
		}

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Mirrors getRepeatMode with PLAYLIST_MODE and a SEQUENTIAL default.
	 */
	private PlaylistMode getShuffleMode() {
		PlaylistMode mode = null;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			String modeName =
				  prefs.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name());
			mode = PlaylistMode.valueOf(modeName);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.playlistMode;
			} else if (audioService != null) {
				mode = audioService.getPlaylistMode();
			} else {
				mode =  PlaylistMode.SEQUENTIAL;
			}
		}

		return              mode;
	}

	/**
	 * Runs the cache sync once both the cache service and a playlist are there.
	 */
	private void syncCache() {
		// Starts a new task for each call once both the cache service and a playlist are present;
		// the task reads the activity's fields directly.
		if (audioCacheService != null && playlist != null) {
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
	}

	/**
	 * Creates the adapter on the first call and otherwise swaps its playlist, starts a cache sync,
	 * scrolls to the saved row, then handles autoplay when a playlist and a service are both
	 * present.
	 */
	private void refreshPlaylistView() {

		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
					new AudioListAdapter(this, this,
							this, playlist, RECYCLER_VIEW_ROW_RES_ID));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		syncCache();

		// The saved row comes from the activity's private preferences written by
		// savePlaylistState, with 0 as the default.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			boolean playingThisPlaylist = false;

			// The launch index plays only if the service is stopped, or paused on another
			// playlist. The index is consumed either way, so it is never tried twice.
			if (autoPlayTrackIndex >= 0) {
				playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !playingThisPlaylist)) {
					playTrack( autoPlayTrackIndex) ;
				}
				autoPlayTrackIndex = -1;
			} else if (autoPlayPending) {
				playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !playingThisPlaylist)) {
					playTrack(0);
				}
			} else {
				// With no autoplay request, it returns before the pending flag is touched.
				return;
			}

			autoPlayPending = false;
		}
	}

	/**
	 * Stores the first fully visible row, with -1 (no such row) stored as 0, plus the player state
	 * and current track when a playlist exists. Nothing is stored before the layout manager
	 * exists.
	 */
	private void savePlaylistState() {

		int index = 0;

		if (layoutManager != null) {
			// Example: rows 3 to 9 fully visible gives 3, which refreshPlaylistView later scrolls
			// back to.
			index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True when the service holds the same playlist, as isSamePlaylist reports, whether or not
	 * audio is playing.
	 */
	private boolean isPlayingCurrentPlaylist() {

		Boolean playing = false;
		if (audioService != null && playlist != null) {
			playing = playlist.isSamePlaylist(audioService.getPlaylist());
		}

		return playing;
	}

	/**
	 * Below API 23 there is no runtime check, so the answer is always true.
	 */
	private boolean canWriteSettings() {
		boolean permitted = true;

		if (Build.VERSION.SDK_INT >= 23) {
			permitted = Settings.System.canWrite(this);
		}

		return permitted;
	}

	/**
	 * A device without a TelephonyManager counts as having phone service; only PHONE_TYPE_NONE
	 * counts as none.
	 */
	private boolean hasPhoneService() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Disables the refresh item while the manager works; if the menu is not built yet, it records
	 * the request for onCreateOptionsMenu.
	 */
	private void startRefreshSpinner() {
		startProgressWhenReady = false;
		if (refreshMenuItem != null) {
			refreshMenuItem.setEnabled(false);
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setEnabled(true);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Redraws the controls from the service. If the service holds this playlist, the seek bar is
	 * enabled, sized to the duration and set to the position, and it ticks each second while
	 * playing. Otherwise everything returns to idle with the no_track title and the rows are
	 * redrawn.
	 */
	private void refreshPlaybackUi() {

		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isActive()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when the view is not cached yet, nothing is
					// stored, or it still shows no_track, so an error message in the title is
					// kept.
					if (trackTitleView == null ||
							statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					String text = "";

					// A position or duration of -1 shows as 0 and "0:00".
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					position = audioService.getDuration();
					text = position != -1 ?
							TimeFormatter.format(position) : "0:00";

					setTotalTime(text);

					if (audioService.isPlaying()) {
						// Starts the one-second progress loop, which keeps rescheduling itself
						// while the service plays.
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Drags by the user seek the service only while it holds this playlist; the time
				// label follows the thumb in either case.
				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {
							@Override
							public void onProgressChanged(SeekBar seekBar,
														  int progress, boolean fromUser) {
								if (fromUser && audioService != null) {
									if (isPlayingCurrentPlaylist()) {
										audioService.seekTo(progress);
									}
									setCurrentTime(TimeFormatter.format(progress));
								}
							}

							@Override
							public void onStartTrackingTouch(SeekBar seekBar) {
							}

							@Override
							public void onStopTrackingTouch(SeekBar seekBar) {
							}
						});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTimeBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

    /**
     * Receives the RINGTONE_SET and ERROR results from SetRingtoneService; neither changes the
     * screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
       @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"nl.aldatia.apps.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "nl.aldatia.apps.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's broadcasts. LOADED and EXPANDED adopt the manager's current playlist
     * with the stored modes, sync it with the service and refresh the list; NOT_LOADED falls back
     * to expansion; SAVED is ignored; ERROR stops the spinner only for a failed expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("nl.aldatia.apps.Audio456250.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided before playlist is replaced: the service may take the new list only if
				// it has none or holds the playlist shown until now.
				boolean syncAllowed = audioService != null;
				if (syncAllowed && audioService.getPlaylist() != null) {
					syncAllowed = audioService.getPlaylist().isSamePlaylist(playlist) ;
				}

				RepeatMode repeatMode = getRepeatMode( ) ;
				PlaylistMode playlistMode = getShuffleMode( ) ;
				Playlist   loadedPlaylist =
						Audio456250_PlaylistManager.getCurrentPlaylist();
				if ( loadedPlaylist != null ) {
					playlist = loadedPlaylist ;
					playlist.repeatMode = repeatMode ;
					playlist.playlistMode = playlistMode ;
					syncServicePlaylist( playlist ) ;

					refreshPlaylistView();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Saves the loaded playlist with the modes just applied.
					savePlaylist();

					if (syncAllowed) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					refreshPlaybackUi();

					// If the service is paused on this playlist, the time label starts blinking
					// again.
					if (audioService != null && isPlayingCurrentPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkHandler != null) {
								blinkHandler.start();
							}
						}
					}
				}
			} else if ("nl.aldatia.apps.Audio456250.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".
					equals(action)) {

				// A missing or stale saved playlist is rebuilt from the resources.
				expandPlaylist();
			} else if ("nl.aldatia.apps.Audio456250.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				boolean syncAllowed = audioService != null;
				if (syncAllowed && audioService.getPlaylist() != null) {
					syncAllowed = audioService.getPlaylist().isSamePlaylist(playlist) ;
				}

				RepeatMode repeatMode = getRepeatMode( ) ;
				PlaylistMode playlistMode = getShuffleMode( ) ;
				Playlist   loadedPlaylist =
						Audio456250_PlaylistManager.getCurrentPlaylist();
                if ( loadedPlaylist != null ) {
					playlist = loadedPlaylist ;
					playlist.repeatMode = repeatMode ;
					playlist.playlistMode = playlistMode ;
					syncServicePlaylist( playlist ) ;

					refreshPlaylistView() ;

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (syncAllowed) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// The spinner stops even if the manager had no playlist to hand over.
				stopRefreshSpinner();
			} else if (!"nl.aldatia.apps.Audio456250.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "nl.aldatia.apps.Audio456250.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("nl.aldatia.apps.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {

                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

	/**
	 * Moves the seek bar and time label once per second. It reschedules itself only while the
	 * service is playing, so pause or stop ends the loop.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int timeInMilliseconds = audioService.getPosition();

					if (timeInMilliseconds != -1) {
						seekBar.setProgress(timeInMilliseconds);
						setCurrentTime(TimeFormatter.format(timeInMilliseconds));
					} else {
						// A -1 position is passed on unchanged and the seek bar clamps it to its
						// minimum, while the label shows "0:00".
						seekBar.setProgress(timeInMilliseconds);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * Keeps the service reference and redraws the controls, resumes blinking if paused, reconciles
	 * playlists, runs any pending autoplay, and repaints the mode indicators from preferences.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className,
									   IBinder serviceBinder) {
			audioService =
				(AudioService) ((LocalBinder) serviceBinder).serviceRef.get();
			serviceBound = true;

			refreshPlaybackUi();

			// A service already paused on this playlist restarts the blinking time label.
			if (audioService != null && isPlayingCurrentPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkHandler != null) {
						blinkHandler.start();
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A non-empty service playlist for the same list replaces the local object, so the
				// activity and the service share one Playlist. An empty or missing service
				// playlist receives the local one instead.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setPlayWhenReady(false);

						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setPlayWhenReady(false);
				}

				// Autoplay uses the launch index first, otherwise track 0 when pending; both
				// markers are cleared so it runs once.
				if (autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			updateShuffleIcon(getShuffleMode());

			updateRepeatIcon(getRepeatMode());
		}

		// Only the bound flag is cleared; audioService keeps its value until onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Stores the cache service, switches it to its cache data file, merges in the per-screen file,
	 * then syncs the rows.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className,
									   IBinder serviceBinder) {

			audioCacheService =
				(AudioCacheService) ((LocalBinder) serviceBinder).serviceRef.get();
			cacheBound = true;

			// Both calls run before syncCache starts reading items from the service.
			audioCacheService.changeFile("audio_cache.dat");
			audioCacheService.mergeCache("Audio456250_cache.dat") ;
			syncCache();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;

			pendingTask = null;
		}
	};

	/**
	 * Reconciles cache entries with the files on disk and with playback, off the main thread. The
	 * result is a Boolean that tells onPostExecute whether any entry changed and the rows need
	 * redrawing.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio456250 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean changed = false;

			if (playlist != null && activity.audioCacheService != null) {
				// Cached files are kept only while caching is enabled; autoDownload decides
				// whether queued entries start downloading.
				boolean keepCachedFiles = CachePreferences.isCachingEnabled();
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

				// With a service, each row passes three checks: the cached flag against the file
				// on disk, queued downloads and stale playing states, and the state of the track
				// that is actually playing.
				if (activity.audioService != null) {
					boolean playingListMatchesItem = activity.playlist.isSamePlaylist(
							activity.audioService.getPlaylist());
					AudioItem currentTrackItem = playingListMatchesItem ?
							activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();
					for (int i = 0;
						 i < count && !isCancelled();
						 i++) {

						AudioItem item = activity.playlist.get(i);

						if (item == null) {
							continue;
						}

						String url = item.url;
						boolean itemUrlEqualsServiceUrl = item.isSameAs(currentTrackItem);

						if (activity.audioCacheService.hasItem(url)) {
							CacheItem cacheItem =
									activity.audioCacheService.getItem(url);
							// A cached flag stays only with caching on and the file present. A
							// downloaded entry without the flag gains it if its file is there, or
							// returns to NONE.
							if (cacheItem.cached) {
								if (!(keepCachedFiles
										&& activity.isCachedFileAvailable(cacheItem.fileName))) {
									activity.audioCacheService.setItemFlag(url, false);

									changed = true;
								}
							} else if (cacheItem.state == CacheState.DOWNLOADED) {
								if (keepCachedFiles
										&& activity.isCachedFileAvailable(cacheItem.fileName)) {
									activity.audioCacheService.setItemFlag( url, true);
								} else {
									activity.audioCacheService.setItemStatus(
											url,
											CacheState.NONE);
								}
								changed = true;
							}
							CacheState cacheState = cacheItem.state;

							// Queued entries download only when auto-download is on and the item
							// allows it. An entry still shown as playing or streaming that is not
							// the service's current track becomes STOPPED.
							if (autoDownload && cacheState == CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.audioCacheService.startDownload( item.url );
								}
							} else if ((cacheState == CacheState.PLAYING ||
									cacheState == CacheState.STREAMING) &&
									(!playingListMatchesItem ||
											!itemUrlEqualsServiceUrl)) {
								activity.audioCacheService.setItemStatus(
										url,
										CacheState.STOPPED);

								changed = true;
							}
						}

						// The service's current track gets STREAMING, PLAYING or PAUSED. If the
						// service is neither playing nor paused, nothing is written for it.
						boolean cacheReferencesPlayingFile =
								playingListMatchesItem &&
								itemUrlEqualsServiceUrl;
						if (cacheReferencesPlayingFile) {
							CacheState playingState;
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									playingState = CacheState.STREAMING;
								} else {
									playingState = CacheState.PLAYING;
								}
							} else if (activity.audioService.isPaused()) {
								playingState = CacheState.PAUSED;
							} else {
								continue;
							}
							activity.audioCacheService.setItemStatus(
									url,
									playingState);

							changed = true;

						}
					}
				} else {
					// Without a service only the cached-file checks run; entries that need no
					// change are skipped and do not count as changes.
					int count = activity.playlist.size();
					for (int i = 0;
						 i < count && !isCancelled();
						 i++) {

						AudioItem item = activity.playlist.get(i);
						if (item == null) {
							continue;
						}
						String url = item.url;

						if (activity.audioCacheService.hasItem(url)) {
							CacheItem cacheItem =
									activity.audioCacheService.getItem(url);
							if (cacheItem.cached) {
								if (keepCachedFiles
										&& activity.isCachedFileAvailable(cacheItem.fileName)) {
									continue;
								}
								activity.audioCacheService.setItemFlag(url, false);
							} else if (cacheItem.state == CacheState.DOWNLOADED) {
								if (keepCachedFiles
										&& activity.isCachedFileAvailable(cacheItem.fileName)) {
									activity.audioCacheService.setItemFlag(url, true);
								} else {
									activity.audioCacheService.setItemStatus(
											url, CacheState.NONE);
								}
							} else {
								continue;
							}

							changed = true;
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}

			return changed;
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The Boolean from doInBackground; the rows are redrawn only when something changed
			// and the task was not cancelled.
			Boolean response = (Boolean) result;

			if (!isCancelled() && response) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * Each run flips the current-time label between visible and invisible; stopTimeBlink leaves
	 * it visible.
	 */
	private BlinkHandler blinkHandler = new BlinkHandler(new Runnable() {
		@Override
		public final void run() {
			// Does nothing until the label has been found. Example: timeVisible false hides the
			// label and sets it true, so the next run shows it again.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Stops the blink and makes sure the label ends up visible; it does nothing while the label
	 * view has not been found.
	 */
	private void stopTimeBlink() {
		if (blinkHandler != null && currentTimeView != null) {
			blinkHandler.stop();

			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Applies the service's broadcasts to the controls, but only while the service holds this
	 * playlist; everything else is dropped.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Checked first, so broadcasts about another playlist never touch this screen.
			boolean playingThisPlaylist = isPlayingCurrentPlaylist();
			if (!playingThisPlaylist) {
				return;
			}

			if ("nl.aldatia.apps.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent
						.getStringExtra("nl.aldatia.apps.extra.STATE");
				intent.getIntExtra("nl.aldatia.apps.extra.PLAYER_TYPE", 0);
				// valueOf throws if the state extra is missing or is not a PlaybackState name.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

				switch (playbackState) {
					case Preparing:
					{
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						stopTimeBlink();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					}

					case Playing:
					{
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;
					}

					case Paused:
						updatePlayPauseButtons(false);

						if (blinkHandler != null) {
							blinkHandler.start();
						}

						break;

					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopTimeBlink();

						// The no_track title is kept; any other title is blanked after a stop.
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}

						break;

					default:
						break;
				}

				// Rows are redrawn after every state change so that each row can show the new
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("nl.aldatia.apps.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra counts as 0.
					int progress = intent.getIntExtra("nl.aldatia.apps.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.format(progress));
				}
			} else if ("nl.aldatia.apps.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String trackTitle = intent.getStringExtra("nl.aldatia.apps.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track. A new text is blanked when the service is
				// already stopped and the title is not no_track, so a stopped player does not show
				// a stale track name.
				if (trackTitle == null || trackTitle.length() == 0) {
					trackTitle = getString(R.string.no_track);
				} else if (audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null &&
						!statusText.equals(getString(R.string.no_track))) {
					trackTitle = "";
				}
				setTrackTitle(trackTitle);
			} else if (!"nl.aldatia.apps.broadcast.TRACK_CHANGED".equals(action)
					&& "nl.aldatia.apps.broadcast.ERROR".equals(action)) {

				// TRACK_CHANGED is ignored; an ERROR message replaces the track title.
				String errorMessage = intent.
						getStringExtra("nl.aldatia.apps.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

/**
 * Receives the result of the Shoutcast info lookup started for an item.
 */
static final class LiveStreamCallback implements ShoutcastInfoFetcher.Callback {
  
  /**
   * Activity that stores the failing URL and shows the loaded info.
   */
  private final Audio456250 audio;
  private final AudioItem item;
  
  LiveStreamCallback(final Audio456250 audio,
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

  /**
   * Hands the info to showTrackInfo, which does its UI work through the activity's UI handler.
   */
  @Override
  public final void onInfoLoaded(final ShoutcastInfo info) {
    audio.showTrackInfo(item, info);
  }

}

/**
 * Shows dialog 2 for an item using only its title and description, with the artist, album, year
 * and shoutcast fields emptied.
 */
static final class ShowTrackInfoRunnable implements Runnable {
    
    private final Audio456250 audio;
    private final AudioItem item;
    
    ShowTrackInfoRunnable(final Audio456250 audio,
                                      final AudioItem item) {
      this.audio = audio;
      this.item = item;
    }
    
    @Override  // Runnable
    public final void run() {
      // Both dialogs are dropped so that the next showDialog(2) builds a fresh view, which
      // onPrepareDialog fills from the fields set below.
      audio.removeDialog(3);
      Audio456250.clearTrackInfo(audio);
      Audio456250.prepareTrackInfoDialog(audio);

      audio.trackInfoTitle = item.title;
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = item.description;

      Audio456250.refreshTrackInfoFields(audio);

      audio.showingTrackInfo = true;
      audio.showDialog(2);
    }
  }

/**
 * Fills dialog 2 from a TrackInfo result; a null result leaves artist, album and year empty, so
 * their rows stay hidden.
 */
static final class TrackInfoCallback implements TrackInfoListener {
    
    private final Audio456250 audio;
    private final AudioItem item;
    
    TrackInfoCallback(final Audio456250 audio,
                                  final AudioItem item) {
      this.audio = audio;
      this.item = item;
    }

    @Override  // TrackInfoListener
    public final void onTrackInfo(final TrackInfo trackInfo) {
      audio.removeDialog(3);
      Audio456250.clearTrackInfo(audio);
      
      audio.trackInfoTitle = item.title;
      // Values from the result are used as they are; a null field hides its row just as an empty
      // one does.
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
      
      Audio456250.refreshTrackInfoFields(audio);
      
      audio.showingTrackInfo = true;
      Audio456250.prepareTrackInfoDialog(audio);
      audio.showDialog(2);
    }
    
  }

/**
 * Closes the progress dialog and reports the failure with a long toast.
 */
static final class TrackInfoErrorRunnable implements Runnable {
    
    private final Audio456250 audio;
    
    TrackInfoErrorRunnable(final Audio456250 audio) {
      this.audio = audio;
    }
    
    @Override  // Runnable
    public final void run() {
      audio.removeDialog(3);
      Toast.makeText(audio,
                     R.string.unable_to_get_track_info,
                     Toast.LENGTH_LONG).show();
    }
    
  }

	/**
	 * Empties the track-info texts and puts the dialog's scroll position back at the top.
	 */
	static void clearTrackInfo(Audio456250 audio) {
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
	static void prepareTrackInfoDialog(Audio456250 audio) {
		audio.removeDialog(2);
	}

	/**
	 * Shows the current track-info texts in the dialog, when it is up.
	 */
	static void refreshTrackInfoFields(Audio456250 audio) {
		// Removing and showing again rebuilds the dialog, so onCreateDialog and then
		// onPrepareDialog run and the new texts appear.
		if (audio.showingTrackInfo) {
			audio.removeDialog(2);
			audio.showDialog(2);
		}
	}
}
