/*
 * Checks how playlists are built, saved, loaded and expanded, both through the screens and by
 * starting the two playlist manager services directly. listen registers on LocalBroadcastManager,
 * which Host resets for each test, and records every manager broadcast as its last action word
 * plus status. Tests start a manager intent and wait through Host.settleUntil for a new entry. The
 * expected lists of heard entries fix the order and status of every broadcast.
 */
package nl.aldatia.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private Host host;

    @Before
    public void startHost() {
        host = new Host();
    }

    /** The broadcasts a playlist manager sends: action name after "broadcast.", and STATUS. */
    private List<String> listen(String prefix) {
        final List<String> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        // A filter must hold every category an intent carries, so adding the default category lets
        // broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
                "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra("nl.aldatia.apps.PlaylistManager.extra.STATUS");
                // Keeps the part after the last dot; for example, a NOT_LOADED broadcast with
                // status NOT_FOUND is recorded as "PLAYLIST_NOT_LOADED NOT_FOUND".
                heard.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1)
                        + (status != null ? " " + status : ""));
            }
        }, filter);
        return heard;
    }

    /**
     * Builds a list of size tracks without resources: each numbered address serves as url, title
     * and description, and every track has type "file".
     */
    private static Playlist playlist(int size) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "Title");
        String[] urls = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            urls[i] = "https://example.org/" + i + ".mp3";
            types[i] = "file";
        }
        expander.name = "Folder/list";
        return expander.expandAudioUrisTitlesDescriptionsTrackTypes(urls, urls, urls, types).getPlaylist();
    }

    @Test
    public void fixedScreenBuildsItsListFromTheArrays() throws Exception {
        Audio456250 screen = host.launch(Audio456250.class).get();
        Playlist playlist = (Playlist) ShowScreen.field(screen, "playlist");
        // Audio456250's three tracks come from its resource arrays, an asset, a downloadable file
        // and a live stream, with one row each.
        assertEquals(3, playlist.size());
        assertEquals("Audio456250", playlist.audioFolder);
        assertTrue(playlist.get(0).isAsset());
        assertTrue(playlist.get(1).isDownloadable());
        assertTrue(playlist.get(2).type.isLiveStream());
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getChildCount());
        // This list is built straight from the arrays, so no list file is written.
        assertFalse(host.app.getFileStreamPath("Audio456250_playlist.json").exists());
    }

    @Test
    public void expandableScreenExpandsSavesAndLoadsItsList() throws Exception {
        // Listening starts before the launch, so the first screen's broadcasts are heard.
        List<String> heard = listen(Audio456252_PlaylistManager.getActionPrefix());
        Audio456252 screen = host.launch(Audio456252.class).get();
        // No file is saved yet, so the load fails with NOT_FOUND, and then the list is expanded
        // and saved, in that order.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"),
                heard);
        Playlist expanded = (Playlist) ShowScreen.field(screen, "playlist");
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < expanded.size(); i++) {
            titles.add(expanded.get(i).title);
        }
        assertEquals(Arrays.asList("Intro", "Part one", "Part two", "Example radio"), titles);
        assertTrue(expanded.get(1).isAsset());
        assertTrue(expanded.get(3).type.isLiveStream());
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getChildCount());

        // Started again, the screen loads the list it saved.
        heard.clear();
        // The second launch finds the file that the first one saved, so its first broadcast is
        // PLAYLIST_LOADED and the two lists share their order.
        Audio456252 again = host.launch(Audio456252.class).get();
        assertEquals("PLAYLIST_LOADED", heard.get(0));
        assertTrue(expanded.sharesOrderWith((Playlist) ShowScreen.field(again, "playlist")));
    }

    @Test
    public void refreshExpandsTheListAgain() throws Exception {
        ActivityController<Audio456252> mixes = host.launch(Audio456252.class);
        // Registered after the first launch has settled, so only the refresh's broadcasts are
        // recorded.
        List<String> heard = listen(Audio456252_PlaylistManager.getActionPrefix());
        MenuItem refresh = shadowOf(mixes.get()).getOptionsMenu().findItem(R.id.refresh);
        // The screen turns while the expansion runs, held where it reads the track arrays:
        // Android's asset manager locks itself for each read, and the test holds that lock.
        synchronized (host.app.getAssets()) {
            assertTrue(mixes.get().onOptionsItemSelected(refresh));
            // Waits until the manager reports expanding; the expansion cannot get past its asset
            // read while the lock is held.
            host.settleUntil("the expansion to start", () -> Audio456252_PlaylistManager.isExpanding(host.app));
            // The recreated screen must show the four rows of its current list while the expansion
            // is still held.
            mixes.recreate();
            RecyclerView.Adapter<?> rows = ((RecyclerView) mixes.get().findViewById(R.id.recycler)).getAdapter();
            assertEquals(4, rows != null ? rows.getItemCount() : 0);
        }
        // Leaving the synchronized block lets the expansion finish; EXPANDED must come first,
        // before SAVED.
        host.settleUntil("the expansion", () -> heard.contains("PLAYLIST_SAVED"));
        assertEquals("PLAYLIST_EXPANDED", heard.get(0));
    }

    @Test
    public void managersReportStaleEmptyBrokenAndMissingFiles() throws Exception {
        for (Class<?> manager : new Class<?>[]{Audio456250_PlaylistManager.class,
                Audio456252_PlaylistManager.class}) {
            // getActionPrefix is static, so it is invoked with a null target.
            String prefix = (String) manager.getMethod("getActionPrefix").invoke(null);
            List<String> heard = listen(prefix);
            File file = host.app.getFileStreamPath("list.json");

            new Playlist.PlaylistFile(playlist(2)).saveJSON(host.app, "list.json");
            // Backdates the saved file by 25 hours, one hour past the 24-hour maximum age of the
            // next load.
            assertTrue(file.setLastModified(System.currentTimeMillis() - 25 * 60 * 60 * 1000L));
            // Expected answers in turn: a 24-hour limit on a 25-hour-old file gives STALE; a max
            // age of 0 loads it; an empty file and "not json" each give ERROR_LOADING; an absent
            // name gives NOT_FOUND; an empty filename gives an ERROR broadcast rather than
            // NOT_LOADED.
            load(manager, prefix, "list.json", 24 * 60 * 60 * 1000L, heard);
            load(manager, prefix, "list.json", 0, heard);
            // Opening a FileOutputStream truncates the file to zero bytes.
            new FileOutputStream(file).close();
            load(manager, prefix, "list.json", 0, heard);
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write("not json".getBytes());
            }
            load(manager, prefix, "list.json", 0, heard);
            load(manager, prefix, "missing.json", 0, heard);
            load(manager, prefix, "", 0, heard);
            assertEquals(manager.getSimpleName(), Arrays.asList("PLAYLIST_NOT_LOADED STALE",
                    "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED ERROR_LOADING", "PLAYLIST_NOT_LOADED ERROR_LOADING",
                    "PLAYLIST_NOT_LOADED NOT_FOUND", "ERROR ERROR_LOADING"), heard);
            // The file is deleted so the next manager's round starts without list.json.
            file.delete();
        }
    }

    /** Asks a manager to load a file and waits for its answer. */
    private void load(Class<?> manager, String prefix, String filename, long maxAge, List<String> heard) {
        // Counting from the current size waits for exactly the one answer that this load brings,
        // within the ten-second limit of settleUntil.
        int before = heard.size();
        // The intent names the manager class, so Host hands it to that service's onStartCommand.
        Intent intent = new Intent(prefix + "action.LOAD", null, host.app, manager);
        intent.putExtra("nl.aldatia.apps.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("nl.aldatia.apps.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        host.app.startService(intent);
        host.settleUntil("the load of " + filename, () -> heard.size() > before);
    }

    @Test
    public void managersSaveExpandFailAndCancel() throws Exception {
        String prefix = Audio456250_PlaylistManager.getActionPrefix();
        Class<?> manager = Audio456250_PlaylistManager.class;
        List<String> heard = listen(prefix);

        // SAVE writes the manager's current list, set here. Waiting for its broadcast makes sure
        // the save has finished before the list is cleared.
        Audio456250_PlaylistManager.setCurrentPlaylist(playlist(3));
        Intent save = new Intent(prefix + "action.SAVE", null, host.app, manager);
        save.putExtra("nl.aldatia.apps.PlaylistManager.extra.FILENAME", "saved.json");
        host.app.startService(save);
        host.settleUntil("the save", () -> heard.size() == 1);
        Audio456250_PlaylistManager.setCurrentPlaylist(null);
        Intent expand = new Intent(prefix + "action.EXPAND", null, host.app, manager);
        host.app.startService(expand);
        // With no current list, EXPAND answers with an ERROR broadcast of status ERROR_EXPANDING.
        host.settleUntil("save and expand", () -> heard.size() == 2);
        assertEquals(Arrays.asList("PLAYLIST_SAVED", "ERROR ERROR_EXPANDING"), heard);
        assertTrue(host.app.getFileStreamPath("saved.json").exists());

        heard.clear();
        // CANCEL is started ahead of the LOAD and is not waited for; the load that follows is
        // answered with CANCELLED_LOADING.
        host.app.startService(new Intent(prefix + "action.CANCEL", null, host.app, manager));
        load(manager, prefix, "saved.json", 0, heard);
        assertEquals("ERROR CANCELLED_LOADING", heard.get(0));
    }

    @Test
    public void trackTypesDecideWhatATrackOffers() {
        AudioItem asset = new AudioItem("a.mp3", "A", "", AudioItem.Type.fromName("asset"));
        AudioItem file = new AudioItem("https://x.org/b.mp3", "B", "", AudioItem.Type.fromName("file"));
        AudioItem stream = new AudioItem("http://x.org:8000/", "C", "", AudioItem.Type.fromName("stream"));
        assertTrue(asset.isAsset() && !asset.isDownloadable() && !asset.hasShareableUrl());
        assertTrue(file.isDownloadable() && file.hasShareableUrl() && !file.isAsset());
        assertTrue(stream.hasShareableUrl() && !stream.isDownloadable());
        // An unknown type name falls back to FILE.
        assertEquals(AudioItem.Type.FILE, AudioItem.Type.fromName("unknown"));

        // The header and the #EXTINF line give no entries of their own; the #EXTINF title goes to
        // the next entry, so the three remaining lines give three tracks.
        List<AudioItem> m3u = Playlist.PlaylistExpander.parseM3u(Arrays.asList("#EXTM3U",
                "#EXTINF:5,First", "one.mp3", "http://x.org/two.ogg", "http://x.org:8000/live"));
        assertEquals(3, m3u.size());
        assertEquals("First", m3u.get(0).title);
        assertEquals(AudioItem.Type.ASSET, m3u.get(0).type);
        assertEquals(AudioItem.Type.FILE, m3u.get(1).type);
        assertEquals(AudioItem.Type.STREAM, m3u.get(2).type);

        // Audio456252's arrays can be expanded and Audio456250's cannot, which matches the earlier
        // tests, where only Audio456252 saves a list file.
        assertTrue(Playlist.isExpandable(host.app, R.array.Audio456252_track_types, R.array.Audio456252_track_files));
        assertFalse(Playlist.isExpandable(host.app, R.array.Audio456250_track_types, R.array.Audio456250_track_files));
    }
}
