/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread and reports each
 * outcome to receivers in this process through local broadcasts. onHandleIntent picks the job by
 * intent action. Load reads a JSON playlist file and checks its age. Expand builds a new playlist
 * from four string-array resources plus the current playlist's metadata. Save writes the current
 * playlist to a file. A static current playlist is shared with other code and replaced after a
 * successful load or expand. Every step records its progress through setStatus, both in a field
 * and in SharedPreferences, so static helpers such as isLoading can query it from any context.
 * Cancel intents take effect in onStartCommand on the main thread, so they can reach work already
 * in progress.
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

import nl.aldatia.apps.Playlist.PlaylistExpander;
import nl.aldatia.apps.Playlist.PlaylistFile;

/**
 * Intents are handled one at a time on a single worker thread in arrival order, so load, expand
 * and save never overlap within one instance. The volatile fields exist because onStartCommand and
 * onDestroy touch them from the main thread.
 */
public class Audio456252_PlaylistManager extends IntentService
{
    /**
     * Shared prefix for every action and broadcast name below; getActionPrefix returns it.
     */
    private static final String ACTION_PREFIX = "nl.aldatia.apps.Audio456252.PlaylistManager.";
    /**
     * Preferences file whose only key, "STATUS", is written by setStatus and read by readStatus.
     */
    private static final String PREFS_NAME = "nl.aldatia.apps.Audio456252.PlaylistManager";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    private static final String EXTRA_PREFIX = "nl.aldatia.apps.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * Milliseconds; a value of 0 or less disables the age check in loadPlaylist, and a missing
     * extra defaults to one day in onHandleIntent.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Static, so it outlives any single service instance while the process lives; replaced by a
     * successful load or expand and by setCurrentPlaylist, and read by expand and save.
     */
    private static Playlist currentPlaylist = null;

    /**
     * The file object of the latest load or save; assigned before the I/O starts so a cancel
     * arriving mid-read can mark it CANCELLED.
     */
    private volatile PlaylistFile playlistFile;
    private volatile PlaylistExpander expander;
    /**
     * Set only by a cancel intent and not cleared again within this instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Last value passed to setStatus; error and not-loaded broadcasts send its name as the reason.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio456252_PlaylistManager()
    {
        super( "Audio456252_PlaylistManager" );
    }

    /**
     * A max age of 0 disables the staleness check.
     */
    static Intent createLoadIntent( final Context ctx, final String playlistFileName )
    {
        // An explicit intent aimed at this service. Putting 0L overrides the one-day default, so
        // loads started from here never reject an old file.
        Intent loadIntent = new Intent( ACTION_LOAD, null, ctx, Audio456252_PlaylistManager.class );
        loadIntent.putExtra( EXTRA_FILENAME, playlistFileName );
        loadIntent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );
        
        return loadIntent;
    }
    
    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }
    
    /**
     * Returns a playlist only when the file was read, was not cancelled, is non-empty and is fresh
     * enough. Otherwise it returns null with the status recording why: STALE, NOT_FOUND or
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist( final String playlistFileName, final long maxAge )
    {
        Playlist ret = null;
        
        playlistFile = new PlaylistFile();
        if ( playlistFile != null )
        {
            long now = 0;
            
            try
            {
                // The clock is read before loading, so the age is measured from the start of the
                // load.
                now = System.currentTimeMillis();
                
                playlistFile.loadJSON( this, playlistFileName );
                if ( !playlistFile.isCancelled() && !playlistFile.isEmpty() )
                {
                    // calculate age:
                    long age = now - playlistFile.lastModified;
                    // Example: maxAge 86400000 (one day) and a file modified 90000000 ms ago gives
                    // age > maxAge, so the result is STALE. A negative age, from a modification
                    // time later than now, is also stale unless the check is disabled.
                    if ( maxAge <= 0 || ( age >= 0 && age <= maxAge ) )
                    {
                        ret = playlistFile.createPlaylist( this );
                        setStatus( PlaylistStatus.FRESH );
                        // AudioService is told only about playlists that pass the checks; stale
                        // ones are dropped here.
                        AudioService.onPlaylistLoaded( ret );
                    }
                    else
                    {
                        // if playlist is stale, don't return it.
                        setStatus( PlaylistStatus.STALE );
                    }
                }
                else
                    setStatus( PlaylistStatus.ERROR_LOADING );
            }
            catch ( FileNotFoundException e )
            {
                // FileNotFoundException extends IOException, so it must be caught first to get its
                // own NOT_FOUND status.
                setStatus( PlaylistStatus.NOT_FOUND );
            }
            catch ( IOException e )
            {
                e.printStackTrace();
                setStatus( PlaylistStatus.ERROR_LOADING );
            }
        }
        
        return ret;
    }

    static PlaylistStatus readStatus(final ContextWrapper ctxWrap)
    {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        
        SharedPreferences prefs = ctxWrap.getSharedPreferences( PREFS_NAME , Context.MODE_PRIVATE);
        if ( prefs != null && prefs.contains( "STATUS" ) )
        {
            // setStatus stores the enum's name(), so valueOf turns it back into the same constant.
            ret = PlaylistStatus.valueOf(prefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ));
        }
        
        return ret;
    }
    
    private void broadcastError( String fileName, String playlistId )
    {
        // The status is read at send time, so every caller calls setStatus before this method; the
        // file name and id are added only when non-null.
        Intent errorIntent = new Intent();
        errorIntent.setAction( BROADCAST_ERROR );
        errorIntent.addCategory( Intent.CATEGORY_DEFAULT );
        errorIntent.putExtra( EXTRA_STATUS, status.name() );
        if ( fileName != null )
            errorIntent.putExtra( EXTRA_FILENAME, fileName );
        if ( playlistId != null )
            errorIntent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
        
        // A local broadcast reaches only receivers registered in this process.
        broadcastManager.sendBroadcast( errorIntent );
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    
    /**
     * A null playlist, a null or empty file name, or a failed write all end at ERROR_SAVING plus
     * an error broadcast carrying the file name.
     */
    private void savePlaylist( final Playlist playlist, final String fileName )
    {
        if ( playlist != null && fileName != null && !"".equals( fileName ) )
        {
            setStatus( PlaylistStatus.SAVING );
            
            playlistFile = new PlaylistFile(playlist);
            if ( playlistFile == null )
                return;
            
            try
            {
                playlistFile.saveJSON( this, fileName );
                
                setStatus( PlaylistStatus.SAVED );
                
                // playlist saved broadcast
                Intent playlistSavedIntent = new Intent();
                playlistSavedIntent.setAction( BROADCAST_PLAYLIST_SAVED );
                playlistSavedIntent.addCategory( Intent.CATEGORY_DEFAULT );
                playlistSavedIntent.putExtra( EXTRA_FILENAME, fileName );
                
                broadcastManager.sendBroadcast( playlistSavedIntent );
                // Returning here skips the error path at the end of the method.
                return;
            }
            catch ( IOException e )
            {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    private void setStatus(PlaylistStatus status)
    {
        // The field is updated first, so broadcasts in this instance see the new value even if the
        // preferences are unavailable.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences( PREFS_NAME , Context.MODE_PRIVATE);
        boolean save = false;
        if ( prefs != null )
        {
            SharedPreferences.Editor prefEdit = prefs.edit();
            if ( prefEdit != null )
            {
                prefEdit.putString( "STATUS", status.name() );
                save = true;
            }
            
            // commit writes synchronously, so a later readStatus from another component sees the
            // value once this returns.
            if ( save )
                prefEdit.commit();
        }
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper ctxWrap)
    {

        // Reads the persisted status, not the field, so it works from any component with a
        // ContextWrapper. It reports the last written value even after the service has stopped.
        return PlaylistStatus.EXPANDING == readStatus(ctxWrap);
    }
    
    static boolean isLoading(final ContextWrapper ctxWrap)
    {
        PlaylistStatus status = readStatus(ctxWrap);
        
        // EXPANDING counts as loading as well.
        return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
    }
    
    static boolean isSaving(final ContextWrapper ctxWrap)
    {
        PlaylistStatus status = readStatus(ctxWrap);
        
        // EXPANDING also counts as saving, since an expand can end with a save.
        return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created before any intent is handled; every broadcast in this class depends on it.
        broadcastManager = LocalBroadcastManager.getInstance( this );
    }
    
    @Override
    public void onDestroy()
    {
        // A file is not marked cancelled while the status is SAVING, so a write under way is left
        // to finish.
        if ( status != PlaylistStatus.SAVING && playlistFile != null && ( playlistFile.isLoading() || playlistFile.isSaving() ) )
        {
            playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
        }
        
        if ( expander != null && ( expander.isExpanding() || expander.isExpanded() ) )
        {
            // Expanders are deactivated both mid-expansion and after finishing.
            expander.deactivate();
        }
            
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent( Intent intent )
    {
        if ( intent != null )
        {
            final String action = intent.getAction();
            if ( ACTION_LOAD.equals( action ) )
            {
                // LOADING is persisted before the file name is checked, so a bad request briefly
                // reads as loading.
                setStatus( PlaylistStatus.LOADING );

                // load playlist:
                final String loadPlaylistFileName = intent.getStringExtra( EXTRA_FILENAME );
                // default max age: one day
                final long maxPlaylistAge = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, 86400000L );
                // null filename means trouble:
                if ( loadPlaylistFileName == null || "".equals( loadPlaylistFileName ) )
                {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                    broadcastError(loadPlaylistFileName, null);
                    return;
                }
                else
                {
                    final Playlist playlist = loadPlaylist( loadPlaylistFileName, maxPlaylistAge );
                    
                    // cancelled?
                    if ( cancelled || playlistFile != null && playlistFile.isCancelled() || expander != null && expander.isCancelled() )
                    {
                        setStatus( PlaylistStatus.CANCELLED_LOADING );
                        broadcastError(loadPlaylistFileName, null);
                        return;
                    }
                    else if ( playlist != null )
                    {
                        // playlist loaded broadcast
                        if ( playlist != null )
                        {
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction( BROADCAST_PLAYLIST_LOADED );
                            loadedIntent.addCategory( Intent.CATEGORY_DEFAULT );
                            
                            // Replaced before the broadcast, so receivers calling
                            // getCurrentPlaylist get the new playlist.
                            currentPlaylist = playlist;
                            
                            loadedIntent.putExtra( EXTRA_FILENAME, loadPlaylistFileName );
                            loadedIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
                            
                            broadcastManager.sendBroadcast( loadedIntent );
                        }
                    }
                    else
                    {
                        // playlist not loaded broadcast
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
                        notLoadedIntent.addCategory( Intent.CATEGORY_DEFAULT );
                        // The status here is whatever loadPlaylist set, such as STALE or
                        // NOT_FOUND.
                        notLoadedIntent.putExtra( EXTRA_STATUS, status.name() );
                        notLoadedIntent.putExtra( EXTRA_FILENAME, loadPlaylistFileName );
                        
                        broadcastManager.sendBroadcast( notLoadedIntent );
                    }
                }
            } // ACTION_LOAD
            else if ( ACTION_EXPAND.equals( action ) )
            {
                setStatus( PlaylistStatus.EXPANDING );
                
                // Expansion starts from the current playlist set by an earlier load or by
                // setCurrentPlaylist; without one, the result is ERROR_EXPANDING with no playlist
                // id.
                Playlist expandingPlaylist = getCurrentPlaylist();
                
                if ( expandingPlaylist != null )
                {
                    // Kept separately so error broadcasts name the source playlist's id.
                    String errorPlaylistId = expandingPlaylist.id;
                    
                    Playlist expandedPlaylist = null;
                    // A missing extra gives 0 for the resource id; callers are expected to supply
                    // all four array ids.
                    final int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0x0 );
                    final int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0x0 );
                    final int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0x0 );
                    final int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0x0 );
                    final String fileName = intent.getStringExtra( EXTRA_FILENAME );
                    
                    // Only an empty name turns saving off here; a null name passes and is then
                    // rejected by savePlaylist with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals( fileName ) && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );
                    
                    if ( cancelled )
                    {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError(null, expandingPlaylist.id);
                        return;
                    }
                    else
                    {
                        boolean ok = expandingPlaylist != null;
                        String[] files = null;
                        String[] titles = null;
                        String[] descriptions = null;
                        String[] trackTypes = null;
                        
                        if ( ok )
                        {
                            Resources res = getResources();
                            ok = res != null;
                            
                            if ( ok )
                            {
                                // Assigned to the field before expanding so onStartCommand and
                                // onDestroy can deactivate it.
                                expander = new PlaylistExpander( expandingPlaylist.id, expandingPlaylist.title );
                                
                                ok = expander != null;
                                
                                if ( ok )
                                {
                                    files = res.getStringArray( filesResId );
                                    
                                    titles = res.getStringArray( titlesResId );
                                    
                                    descriptions = res.getStringArray( descriptionsResId );
                                    
                                    trackTypes = res.getStringArray( trackTypesResId );
                                    
                                    // Copies the source playlist's metadata onto the expander so
                                    // the expanded playlist carries it over.
                                    expander.name = expandingPlaylist.name;
                                    expander.description = expandingPlaylist.description;
                                    expander.context = expandingPlaylist.context;
                                    expander.options = expandingPlaylist.options;
                                    
                                    expandedPlaylist = expander.expandAudioUrisTitlesDescriptionsTrackTypes( files, titles, descriptions, trackTypes ).getPlaylist();
                                }
                            }
                        }
                    }
                    
                    // cancelled?
                    if ( expander != null && expander.isCancelled() )
                    {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError(null, errorPlaylistId);
                    }
                    else if ( expandedPlaylist != null )
                    {
                        setStatus( PlaylistStatus.EXPANDED );
                        
                        // AudioService receives the source playlist, not the expanded one.
                        AudioService.onPlaylistExpanded( expandingPlaylist );
                        
                        //playlist expanded broadcast
                        if ( expandedPlaylist != null )
                        {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction( BROADCAST_PLAYLIST_EXPANDED );
                            expandedIntent.addCategory( Intent.CATEGORY_DEFAULT );
                            
                            // Replaced before the broadcast so receivers see the expanded playlist
                            // as current.
                            currentPlaylist = expandedPlaylist;
                            
                            expandedIntent.putExtra( EXTRA_PLAYLIST_ID, expandedPlaylist.id );
                            
                            broadcastManager.sendBroadcast( expandedIntent );
                        }
                        
                        if ( saveAfterExpanding )
                        {
                            // Runs after the expanded broadcast, so receivers get
                            // PLAYLIST_EXPANDED first, then PLAYLIST_SAVED or an error.
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    }
                    else
                    {
                        setStatus( PlaylistStatus.ERROR_EXPANDING );
                        broadcastError(null, errorPlaylistId);
                    }
                }
                else
                {
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError(null, null);
                }
            }
            else if ( ACTION_SAVE.equals( action ) )
            {
                // Persisted here as well as inside savePlaylist, so the status already reads
                // SAVING before the file name is fetched.
                setStatus(PlaylistStatus.SAVING);
                
                final String fileName = intent.getStringExtra( EXTRA_FILENAME );
                
                savePlaylist(getCurrentPlaylist(), fileName);
            }
            else if ( ACTION_CANCEL.equals( action ) )
            {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as soon as an intent arrives, even while the worker is busy, so a
     * cancel can reach the file or expander in use. The intent is still passed to super and
     * queued, where the cancel branch of onHandleIntent does nothing.
     */
    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        if ( intent != null )
        {
            String action = intent.getAction();
            if ( ACTION_CANCEL.equals( action ) )
            {
                cancelled = true;
                if ( playlistFile != null )
                    playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
                
                if ( expander != null )
                    expander.deactivate();
                // stopSelf without a start id stops the service despite pending intents, which
                // leads to onDestroy.
                this.stopSelf();
            }
        }
        
        return super.onStartCommand( intent, flags, startId );
    }

}
