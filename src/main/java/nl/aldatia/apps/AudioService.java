/*
 * Owns one MediaPlayer at a time and drives it from start commands, from the bound screens' calls
 * and from the player's own callbacks, all on the main thread. play picks the source, rebuilds the
 * player and prepares it asynchronously. onPrepared seeks to a start point and resumes;
 * onCompletion asks the playlist for the next track or stops. Every state change, new track, text
 * change, seek and error goes out as a local broadcast. The cache service is bound at creation and
 * may still be null, so every use of it is guarded. It supplies cached files and keeps each
 * downloaded track's position.
 */
package nl.aldatia.apps;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays the playlist that a screen hands it, with Android's MediaPlayer: assets from the
 * playlist's audio folder, downloaded files from the download cache, other tracks from their
 * address. It is started with the actions below and bound by the screens, keeps a foreground
 * notification while it plays, and tells the screens what it does through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        AudioManager.OnAudioFocusChangeListener {

    /**
     * Preparing lasts from play until onPrepared. The screens receive the constant's name in
     * EXTRA_STATE.
     */
    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    static final String ACTION_START = "nl.aldatia.apps.audio.action.START";
    static final String ACTION_PLAY = "nl.aldatia.apps.audio.action.PLAY";
    static final String ACTION_PAUSE = "nl.aldatia.apps.audio.action.PAUSE";
    static final String ACTION_STOP = "nl.aldatia.apps.audio.action.STOP";
    static final String ACTION_PREV = "nl.aldatia.apps.audio.action.PREV";
    static final String ACTION_NEXT = "nl.aldatia.apps.audio.action.NEXT";

    static final String BROADCAST_STATE_CHANGED = "nl.aldatia.apps.broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            "nl.aldatia.apps.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "nl.aldatia.apps.broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "nl.aldatia.apps.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "nl.aldatia.apps.broadcast.ERROR";

    static final String EXTRA_TRACK_INDEX = "nl.aldatia.apps.extra.TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = "nl.aldatia.apps.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "nl.aldatia.apps.extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_TITLE = "nl.aldatia.apps.extra.TITLE";
    static final String EXTRA_STATE = "nl.aldatia.apps.extra.STATE";
    static final String EXTRA_PLAYER_TYPE = "nl.aldatia.apps.extra.PLAYER_TYPE";
    static final String EXTRA_NOW_PLAYING_TEXT = "nl.aldatia.apps.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = "nl.aldatia.apps.extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = "nl.aldatia.apps.extra.ERROR_MESSAGE";

    /**
     * The channel for playback notifications, created in onCreate on Android 8 and later.
     */
    private static final String CHANNEL_ID = "audio_player";

    /** The running service, for the playlist managers' static callbacks. */
    private static WeakReference<AudioService> running = new WeakReference<>(null);

    /** Where the next track starts, in milliseconds; 0 starts downloaded tracks where they were left. */
    public int startPosition;

    /**
     * Bound to the main looper, so the static playlist callbacks do their work on the same thread
     * as onStartCommand.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcaster;
    private AudioManager audioManager;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * True only from onPrepared until the next release. Every call into the player that needs a
     * prepared player checks it.
     */
    private boolean prepared;
    /**
     * Set in play for tracks that are neither assets nor existing cached files and whose address
     * is http or https.
     */
    private boolean streaming;
    private boolean playWhenReady;
    private String nowPlayingText = "";
    /**
     * Used when there is no playlist; setRepeatMode writes both this field and the playlist's own
     * field.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

    /** A PLAY for a playlist this service does not hold waits here for the playlist's load. */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    /**
     * Sent to ask for the waited-for playlist's load; dropped once the playlist arrives or the
     * intent turns out to be cancelled.
     */
    private PendingIntent pendingLoadIntent;

    private AudioCacheService cacheService;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is a LocalBinder that holds the service through serviceRef. Until this
            // runs, cacheService stays null.
            cacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    /**
     * A playlist manager loaded a playlist. When a PLAY waits for it, it is played now.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        // Null when no service runs or the service has been destroyed; the call then does nothing.
        final AudioService service = running.get();
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Only the playlist a PLAY waits for is taken. The wait is cleared before
                    // play, so a later load of the same playlist does not play it again.
                    if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                        int index = service.pendingTrackIndex;
                        service.pendingPlaylistId = null;
                        service.pendingLoadIntent = null;
                        service.setPlaylist(loaded);
                        service.play(index);
                    }
                }
            });
        }
    }

    /**
     * A playlist manager expanded a playlist and is about to save it. When a PLAY waits for that
     * playlist, its load is asked for again, to read the file being saved.
     */
    static void onPlaylistExpanded(final Playlist contracted) {
        final AudioService service = running.get();
        if (service != null && contracted != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (contracted.id != null && contracted.id.equals(service.pendingPlaylistId)) {
                        // The wait itself is kept; only onPlaylistLoaded with a matching id ends
                        // it.
                        service.sendLoadIntent();
                    }
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Published so that the static callbacks can reach this instance; a weak reference lets a
        // destroyed service be collected.
        running = new WeakReference<>(this);
        broadcaster = LocalBroadcastManager.getInstance(this);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Notification channels exist from Android 8 on; before that, the builder's channel id is
        // ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                    .createNotificationChannel(channel);
        }
        // BIND_AUTO_CREATE starts the cache service if needed; the connection fills in
        // cacheService later.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        unbindService(cacheConnection);
        // A newer instance may already have replaced the reference, so only this instance's own
        // entry is cleared.
        if (running.get() == this) {
            running = new WeakReference<>(null);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind hands out a new LocalBinder, through which a screen reaches this object
        // directly.
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or an action not tested below, changes nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // Without EXTRA_TRACK_INDEX, the current track is meant, or index 0 when there is no
            // playlist.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX,
                    playlist != null ? playlist.getCurrentIndex() : 0);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A PLAY that names a playlist other than the one held waits for that playlist's load
            // instead of playing.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                waitForPlaylist(playlistId, index,
                        intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT),
                        intent.getStringExtra(EXTRA_TITLE));
            } else if (state == PlaybackState.Paused && playlist != null
                    && playlist.isCurrentIndex(index) && AudioItem.areSame(currentItem, playlist.get(index))) {
                // A paused player on the same index and the same track goes on from where it
                // paused instead of restarting.
                resume();
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            if (playlist != null) {
                // previous is played without a check, because play starts from the play order's
                // first track when isValidIndex rejects the index.
                play(playlist.previous());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                // MANUAL lets the playlist choose the next track. When it gives -1, nothing
                // changes.
                int index = playlist.next(Playlist.AdvanceReason.MANUAL);
                if (index != -1) {
                    play(index);
                }
            }
        }
        // The system does not recreate this service after killing it.
        return START_NOT_STICKY;
    }

    private void waitForPlaylist(String playlistId, int index, PendingIntent loadIntent, String title) {
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        pendingLoadIntent = loadIntent;
        // The title shows as the now-playing text while the load runs.
        if (title != null) {
            setNowPlayingText(title);
        }
        sendLoadIntent();
    }

    private void sendLoadIntent() {
        if (pendingLoadIntent != null) {
            try {
                pendingLoadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled load intent can never answer, so the wait is dropped.
                pendingPlaylistId = null;
                pendingLoadIntent = null;
            }
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** The track playing, paused or being prepared; null when stopped. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    public Playlist.PlaylistMode getPlaylistMode() {
        return playlist != null ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, the service's own repeat mode is reported.
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    /**
     * Whether playback that audio focus interrupted starts again when the focus comes back. The
     * user's own play, pause and stop clear it.
     */
    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    /** A track is loaded: playing or paused. */
    public boolean isActive() {
        // Preparing counts as not active, even though a player exists.
        return prepared && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** The current track is played from the network, not from the app or the cache. */
    public boolean isStreaming() {
        // streaming keeps its last value after a stop, so the state is checked too.
        return streaming && state != PlaybackState.Stopped;
    }

    /** In milliseconds, or -1 when no track is loaded. */
    public int getDuration() {
        // The player is asked only when prepared is set; otherwise the answer is -1.
        return prepared ? player.getDuration() : -1;
    }

    /** In milliseconds, or -1 when no track is loaded. */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public void seekTo(int position) {
        // Seeks are ignored while preparing or stopped. A seek that is made is broadcast with the
        // position asked for.
        if (prepared) {
            player.seekTo(position);
            Intent intent = broadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * Plays the track at index, or the first track of the play order for -1.
     */
    void play(int index) {
        // An empty or missing playlist leaves everything as it is, including a track that is
        // playing.
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // An index that isValidIndex rejects clears the current index, so next picks the first
        // track of the play order.
        if (!playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(-1);
            index = playlist.next(Playlist.AdvanceReason.MANUAL);
        }
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.get(index);
        // The old track's position is saved before the player is released and before currentItem
        // changes, because saveProgress reads both.
        saveProgress();
        releasePlayer();
        currentItem = item;
        // A track without a title is announced by its address.
        setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.url);
        Intent trackChanged = broadcast(BROADCAST_TRACK_CHANGED);
        trackChanged.putExtra(EXTRA_TRACK_INDEX, index);
        broadcaster.sendBroadcast(trackChanged);

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // Reset for each track; only the network branch sets it.
            streaming = false;
            // Checked up front. A cached address whose file has vanished falls through to the
            // network branch.
            String cachedPath = cacheService != null && cacheService.isCached(item.url)
                    ? cacheService.getCachePath(item.url) : null;
            if (item.isAsset()) {
                // Assets play from their place in the package, under the playlist's audio folder;
                // the descriptor is closed once the player has been given it.
                AssetFileDescriptor afd =
                        getAssets().openFd(Playlist.assetPath(playlist.audioFolder, item.url));
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else if (cachedPath != null && new File(cachedPath).exists()) {
                player.setDataSource(cachedPath);
            } else {
                // Only http and https addresses count as streaming; other addresses still play
                // from their source.
                streaming = item.hasShareableUrl();
                player.setDataSource(item.url);
            }
            setState(PlaybackState.Preparing);
            // The foreground starts before preparing, so the notification shows while a slow
            // stream buffers.
            startForeground(R.id.audio_playback_notification, buildNotification());
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // A failure here, such as a missing asset or an address the player rejects, stops
            // playback and reports the track.
            fail(item);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Only the current player is acted on; a callback from any other player is ignored.
        if (mp != player) {
            return;
        }
        prepared = true;
        int start = startPosition;
        // Without a requested start, a downloadable track starts where the cache says it was left.
        if (start <= 0 && cacheService != null && currentItem.isDownloadable()) {
            start = cacheService.getItem(currentItem.url).progress;
        }
        // Example: a saved point of 120000 ms in a 300000 ms track seeks there, while a saved
        // point at or past the end starts from 0.
        if (start > 0 && start < player.getDuration()) {
            player.seekTo(start);
        }
        // Cleared so that the requested start applies to this track only.
        startPosition = 0;
        resume();
    }

    private void resume() {
        // There is nothing to resume while preparing; onPrepared calls this itself once ready.
        if (!prepared) {
            return;
        }
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        player.start();
        setState(PlaybackState.Playing);
        // Re-enters the foreground that pause left.
        startForeground(R.id.audio_playback_notification, buildNotification());
    }

    private void pause() {
        if (state == PlaybackState.Playing && prepared) {
            player.pause();
            saveProgress();
            setState(PlaybackState.Paused);
            // The notification stays up, but the service leaves the foreground while paused.
            stopForeground(false);
        }
    }

    private void stop() {
        // Saved before the release, while the player can still tell its position.
        saveProgress();
        releasePlayer();
        currentItem = null;
        // Stopping twice broadcasts the state only once.
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
        setNowPlayingText("");
        audioManager.abandonAudioFocus(this);
        // true takes the notification away as well.
        stopForeground(true);
    }

    /**
     * At the end of a track the playlist moves on by its repeat and shuffle modes; with nothing
     * left to play the service stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // A finished track's position goes back to 0, so next time it starts from the beginning.
        if (currentItem != null && cacheService != null && currentItem.isDownloadable()) {
            cacheService.updateProgress(currentItem.url, 0);
        }
        // Cleared before moving on, so neither play nor stop saves the end position over that 0.
        prepared = false;
        int next = playlist != null ? playlist.next(Playlist.AdvanceReason.TRACK_ENDED) : -1;
        if (next == -1) {
            stop();
        } else {
            play(next);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(currentItem);
        // Returning true tells MediaPlayer that the error is handled, so onCompletion does not
        // follow it.
        return true;
    }

    /**
     * A track that cannot be played stops the player and is reported with its title.
     */
    private void fail(AudioItem item) {
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        stopForeground(true);
        // Example: an item with an empty title and address x is reported as x; a null item gives
        // an empty name.
        String name = item == null ? "" : item.title != null && item.title.length() > 0 ? item.title : item.url;
        Intent intent = broadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_unable_to_play, name));
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            // Only a pause that a focus loss caused is undone, and playWhenReady is cleared so one
            // gain resumes once.
            if (playWhenReady && state == PlaybackState.Paused) {
                playWhenReady = false;
                resume();
            }
        } else if (state == PlaybackState.Playing) {
            pause();
            // A permanent loss leaves playback paused; transient losses, ducking included, resume
            // on the next gain.
            playWhenReady = focusChange != AudioManager.AUDIOFOCUS_LOSS;
        }
    }

    /** A downloaded track's position is kept in the cache, to start there next time. */
    private void saveProgress() {
        // Only downloadable tracks with a loaded player and a bound cache service are saved, in
        // milliseconds.
        if (prepared && currentItem != null && cacheService != null && currentItem.isDownloadable()) {
            cacheService.updateProgress(currentItem.url, player.getCurrentPosition());
        }
    }

    private void releasePlayer() {
        // Cleared first, so nothing reads the player after its release.
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = broadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        // This service always reports player type 0.
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        broadcaster.sendBroadcast(intent);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcaster.sendBroadcast(intent);
    }

    private static Intent broadcast(String action) {
        Intent intent = new Intent(action);
        // Each broadcast carries the default category, so a receiver's filter must list that
        // category to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * The notification shows what plays and opens the screen whose playlist it is.
     */
    private Notification buildNotification() {
        Intent open = new Intent();
        // The playlist's owner screen opens, or Audio456250 when no owner is set.
        if (playlist != null && playlist.ownerClassName != null) {
            open.setClassName(this, playlist.ownerClassName);
        } else {
            open.setClassName(this, Audio456250.class.getName());
        }
        // The opened screen can tell from fromNotification how it was opened. SINGLE_TOP reuses
        // the screen when it is already on top.
        open.putExtra("fromNotification", true);
        open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // With request code 0 and no flags, an existing matching PendingIntent is reused as it is.
        PendingIntent content = PendingIntent.getActivity(this, 0, open, 0);
        // setOnlyAlertOnce keeps the repeated startForeground calls from alerting the user again.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(nowPlayingText)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentIntent(content)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }
}
