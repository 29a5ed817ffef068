/*
 * Drives the download cache end to end under Robolectric. A test opens one or both list screens,
 * then picks entries from row ROW's context menu or sends intents to AudioCacheService. It checks
 * the item's cache state, the files on disk, the saved cache file, recorded broadcasts and the
 * download notification. A local HttpServer on a free port serves fixed random bytes at
 * /bells.mp3, an HTML page at /page.mp3 and a never-ending body at /endless.mp3; while gate holds
 * a latch, /bells.mp3 pauses half way so mid-download state can be seen. setUp builds a fresh
 * server, executor and Host per test, and open ends any earlier screen before starting the next.
 */
package nl.aldatia.apps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The download cache's jobs, from a row's context menu on each screen and through
 * AudioCacheService's intents, and the rules they rest on. The downloadable track of each screen
 * is a file on a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    /**
     * Tests that loop run every step once per screen, in this order; url tags each address with
     * the screen's simple name so the two passes never share an address.
     */
    private static final List<Class<? extends Activity>> SCREENS =
            Arrays.asList(Audio456250.class, Audio456252.class);
    /**
     * Name of the shared cache file that saved reads; per-screen files named after the screen plus
     * _cache.dat are merged into it and removed.
     */
    private static final String CACHE_FILE = "audio_cache.dat";
    /**
     * Prefix of the broadcast actions recordBroadcasts listens for; ACTION prefixes the verbs
     * startCacheService sends.
     */
    private static final String BROADCAST = "nl.aldatia.apps.AudioCache.broadcast.";
    private static final String ACTION = "nl.aldatia.apps.AudioCache.action.";
    /** The downloadable track's row on both screens. */
    private static final int ROW = 1;

    /**
     * 96 * 1024 = 98304 bytes, filled from a Random seeded with 8 in setUp so every run serves the
     * same content; sendAudio holds after the first 49152.
     */
    private final byte[] audio = new byte[96 * 1024];
    /**
     * Synchronized because server handler threads add the Accept header of every /bells.mp3
     * request while the test thread reads it; its size counts those requests.
     */
    private final List<String> accepts = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Filled only by the receiver recordBroadcasts registers; LocalBroadcastManager delivers on
     * the main looper, which is the test's own thread under Robolectric.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /** While set, the server sends half of the audio and waits for it to open. */
    private volatile CountDownLatch gate;
    /**
     * A cached pool, so a request held at the gate or streaming forever does not stop other
     * requests from being served.
     */
    private ExecutorService executor;
    private HttpServer server;
    private Host host;
    private ActivityController<? extends Activity> controller;

    @Before
    public void setUp() throws Exception {
        new Random(8).nextBytes(audio);
        // Port 0 lets the system pick a free port, which url reads back from getAddress; backlog 0
        // takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/bells.mp3", this::sendAudio);
        // An HTML page under an .mp3 name: refusedDownloads expects it rejected, with text/html,
        // without the charset, as the reported type.
        server.createContext("/page.mp3", exchange -> {
            byte[] page = "<html><body>Not here</body></html>".getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.createContext("/endless.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A length of 0 makes HttpServer send a chunked body of open-ended length, so the
            // client never reaches an end.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                // Writes 4096 bytes every 5 ms until a write fails after the client hangs up, or
                // shutdownNow in tearDown interrupts the sleep.
                while (true) {
                    out.write(audio, 0, 4096);
                    out.flush();
                    Thread.sleep(5);
                }
            } catch (IOException | InterruptedException e) {
                // the app hung up
            }
        });
        server.start();
        host = new Host();
    }

    @After
    public void tearDown() {
        // stop(0) does not wait for open exchanges; shutdownNow then interrupts handler threads
        // still waiting at the gate or sleeping in /endless.mp3.
        server.stop(0);
        executor.shutdownNow();
    }

    private void sendAudio(HttpExchange exchange) throws IOException {
        accepts.add(exchange.getRequestHeaders().getFirst("Accept"));
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        // The full length is announced up front, so the client knows the total of 98304 while only
        // half has arrived; the notification's progress maximum is checked against it.
        exchange.sendResponseHeaders(200, audio.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(audio, 0, audio.length / 2);
            out.flush();
            // Read once into a local so a latch swapped in mid-request does not matter; a null
            // gate sends the whole file without stopping.
            CountDownLatch wait = gate;
            if (wait != null) {
                // The ten-second limit keeps a test that never counts down from hanging: the rest
                // is then sent anyway.
                wait.await(10, TimeUnit.SECONDS);
            }
            out.write(audio, audio.length / 2, audio.length - audio.length / 2);
        } catch (IOException | InterruptedException e) {
            // the app hung up
        }
    }

    private String url(String path, Class<?> screen) {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getHostString() + ":" + address.getPort() + path + "?" + screen.getSimpleName();
    }

    /**
     * Starts a screen whose row ROW is the track at url. The Mixes screen loads its saved
     * playlist, so one holding the track is saved for it. The Sounds screen builds its list from
     * its resources in onCreate, and its downloadable track's address (on example.org) is pointed
     * at url before the screen goes on to start, as Host.launch would, and binds its services.
     */
    private Activity open(Class<? extends Activity> type, String url) throws Exception {
        if (controller != null) {
            // Only one screen is alive at a time, so the earlier one is taken down first.
            controller.pause().stop().destroy();
        }
        if (type == Audio456252.class) {
            // Row 0 is an asset and row 1, ROW, is the test's file, so the row menu under test
            // belongs to the track at url.
            JSONArray tracks = new JSONArray()
                    .put(new JSONObject().put("url", "intro.mp3").put("type", "ASSET"))
                    .put(new JSONObject().put("url", url).put("title", "Bells").put("type", "FILE"));
            JSONObject saved = new JSONObject().put("id", "mixes").put("audioFolder", "Audio456252")
                    .put("updateMode", "AUTOMATIC").put("playlistMode", "SEQUENTIAL")
                    .put("repeatMode", "OFF").put("currentIndex", -1)
                    .put("order", new JSONArray()).put("tracks", tracks);
            // Written before launch, so the screen finds this playlist when it loads its saved
            // one.
            Files.write(host.app.getFileStreamPath("Audio456252_playlist.json").toPath(),
                    saved.toString().getBytes("UTF-8"));
            controller = host.launch(type);
            // Waits until the playlist is loaded and row ROW is bound, since select needs that
            // row's view holder.
            host.settleUntil("the saved playlist", () -> playlist(controller.get()) != null
                    && list(controller.get()).findViewHolderForAdapterPosition(ROW) != null);
        } else {
            controller = Robolectric.buildActivity(type, new Intent(host.app, type)).create();
            playlist(controller.get()).get(ROW).url = url;
            controller.start().postCreate(null).resume().visible();
            host.settle();
        }
        return controller.get();
    }

    /** The app's process ends: its services go, and what they kept in memory. */
    private void restart() {
        controller.pause().stop().destroy();
        controller = null;
        // Called directly, as the system would when the process goes; settle runs before the old
        // Host is replaced.
        cache().onDestroy();
        host.settle();
        host = new Host();
    }

    private static Playlist playlist(Activity screen) {
        try {
            // Read by reflection through ShowScreen.field; a missing field or access failure
            // becomes an AssertionError so the test fails plainly.
            return (Playlist) ShowScreen.field(screen, "playlist");
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static RecyclerView list(Activity screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    /** Long-presses row ROW and picks the menu's entry of a group, as Android does. */
    private void select(Activity screen, int group) {
        // The row must be bound, or findViewHolderForAdapterPosition returns null; the entry is
        // matched by group id, and onContextItemSelected must report it handled.
        MenuItem entry = Host.entry(Host.contextMenu(
                list(screen).findViewHolderForAdapterPosition(ROW).itemView), group);
        assertNotNull("no entry of group " + group, entry);
        assertTrue(screen.onContextItemSelected(entry));
        host.settle();
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    private AudioService player() {
        return host.service(AudioService.class);
    }

    private boolean playing(String url) {
        // Both must hold, so a player busy with another track does not count.
        return player().isPlaying() && url.equals(player().getCurrentItem().url);
    }

    private File cached(String url) {
        // The path the service assigns to url, whether or not a file exists there yet.
        return new File(cache().getCachePath(url));
    }

    private Notification downloadNotification() {
        // Reads what the shadow NotificationManager holds under the download notification's id;
        // null before one is posted or once it is cancelled.
        return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
    }

    /** The cache as it is in a cache file, or an empty one while there is none to read. */
    private AudioCacheMap saved(String name) {
        try {
            return AudioCacheMap.readFile(host.app, name);
        } catch (IOException e) {
            // Until the file is first written, reading it fails, so polling sees an empty map
            // rather than an exception.
            return new AudioCacheMap(null);
        }
    }

    private void recordBroadcasts() {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"DOWNLOADED", "DELETED", "ERROR", "ALREADY_IN_CACHE"}) {
            filter.addAction(BROADCAST + name);
        }
        // A filter's extra categories do not block intents without them, so adding DEFAULT only
        // lets broadcasts that carry it match as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private boolean broadcast(String name, String url) {
        for (Intent intent : broadcasts) {
            // Matches both action and FROM_URI extra; a broadcast without the extra never matches,
            // since url.equals(null) is false.
            if (intent.getAction().equals(BROADCAST + name)
                    && url.equals(intent.getStringExtra("nl.aldatia.apps.extra.FROM_URI"))) {
                return true;
            }
        }
        return false;
    }

    private void startCacheService(String action, String extra, String value) {
        // An explicit intent to AudioCacheService with ACTION plus the verb; the extra gets the
        // package's extra prefix, and none is added when extra is null.
        Intent intent = new Intent(ACTION + action, null, host.app, AudioCacheService.class);
        if (extra != null) {
            intent.putExtra("nl.aldatia.apps.extra." + extra, value);
        }
        host.app.startService(intent);
        host.settle();
    }

    @Test
    public void downloadFromTheRowMenu() throws Exception {
        for (Class<? extends Activity> type : SCREENS) {
            String url = url("/bells.mp3", type);
            Activity screen = open(type, url);
            // A fresh latch per screen: the one from the earlier pass has already been counted
            // down and would no longer hold.
            gate = new CountDownLatch(1);
            select(screen, AudioListAdapter.GROUP_DOWNLOAD);

            // While the server holds half the bytes, the notification must show progress above 0,
            // a maximum of 98304 and the cache file's name as its text.
            host.settleUntil("the progress notification", () -> downloadNotification() != null
                    && downloadNotification().extras.getInt(Notification.EXTRA_PROGRESS) > 0);
            Notification shown = downloadNotification();
            assertEquals(audio.length, shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
            assertEquals(cached(url).getName(), shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            assertEquals(CacheItem.CacheState.DOWNLOADING, cache().getItem(url).state);
            gate.countDown();

            host.settleUntil("the download", () -> cache().isCached(url));
            assertArrayEquals(audio, Files.readAllBytes(cached(url).toPath()));
            assertEquals(CacheItem.CacheState.DOWNLOADED, cache().getItem(url).state);
            // The latest request is the one for this screen's download.
            assertEquals("audio/*", accepts.get(accepts.size() - 1));
            assertNull(downloadNotification());
            // The record on disk is polled for on its own, not assumed to be written together with
            // the in-memory state.
            host.settleUntil("the cache file", () -> saved(CACHE_FILE).isCached(url));
        }
    }

    /** Opens a screen and downloads its row from the row menu; the server holds it half way. */
    private Activity startHeldDownload(Class<? extends Activity> type, String url) throws Exception {
        Activity screen = open(type, url);
        gate = new CountDownLatch(1);
        select(screen, AudioListAdapter.GROUP_DOWNLOAD);
        // Returns with gate still closed; the caller must count it down, or the server holds the
        // rest for ten seconds.
        host.settleUntil("the download to start",
                () -> cache().getItem(url).state == CacheItem.CacheState.DOWNLOADING);
        return screen;
    }

    @Test
    public void downloadLeftRunningIsCachedWhenTheUserComesBack() throws Exception {
        for (Class<? extends Activity> type : SCREENS) {
            String url = url("/bells.mp3", type);
            Activity screen = startHeldDownload(type, url);
            // The user leaves with nothing playing, and comes back once the file is in.
            controller.pause().stop();
            // The gate opens only after the screen has stopped and host.endServicesOnlyBound has
            // run, so the download finishes while nothing shows it.
            host.endServicesOnlyBound();
            gate.countDown();
            host.settleUntil("the saved download", () -> saved(CACHE_FILE).isCached(url));
            assertEquals(CacheItem.CacheState.DOWNLOADED, cache().getItem(url).state);
            assertArrayEquals(audio, Files.readAllBytes(cached(url).toPath()));

            // Binding again, restarting the screen and tapping the row must play the finished file
            // rather than stream it.
            host.bindToHostedServices();
            controller.restart().resume();
            host.settle();
            list(screen).findViewHolderForAdapterPosition(ROW).itemView.performClick();
            host.settleUntil("playback", () -> playing(url));
            assertFalse("played from the cache", player().isStreaming());
        }
    }

    @Test
    public void downloadAndPlayFromTheRowMenu() throws Exception {
        for (Class<? extends Activity> type : SCREENS) {
            String url = url("/bells.mp3", type);
            Activity screen = open(type, url);
            // gate is null here, so the server sends the whole file at once.
            select(screen, AudioListAdapter.GROUP_DOWNLOAD_AND_PLAY);

            host.settleUntil("playback", () -> playing(url));
            assertTrue(cache().isCached(url));
            // played from the cache, not from the network
            assertFalse(player().isStreaming());
        }
    }

    @Test
    public void cancelDownloadFromTheRowMenu() throws Exception {
        for (Class<? extends Activity> type : SCREENS) {
            // a download that would never end
            String url = url("/endless.mp3", type);
            Activity screen = open(type, url);
            select(screen, AudioListAdapter.GROUP_DOWNLOAD);
            // /endless.mp3 never completes, so the item stays DOWNLOADING until the cancel entry
            // is picked.
            host.settleUntil("the download to start",
                    () -> cache().getItem(url).state == CacheItem.CacheState.DOWNLOADING);

            select(screen, AudioListAdapter.GROUP_CANCEL_DOWNLOAD);
            host.settleUntil("the cancel", () -> cache().getItem(url).state == CacheItem.CacheState.CANCELLED);
            assertFalse(cache().isCached(url));
            // Neither the finished name nor the .part file may be left behind.
            assertFalse(cached(url).exists());
            assertFalse(new File(cached(url) + ".part").exists());
            assertNull(downloadNotification());
        }
    }

    @Test
    public void deleteCachedFromTheRowMenu() throws Exception {
        recordBroadcasts();
        for (Class<? extends Activity> type : SCREENS) {
            String url = url("/bells.mp3", type);
            Activity screen = open(type, url);
            select(screen, AudioListAdapter.GROUP_DOWNLOAD);
            host.settleUntil("the download", () -> cache().isCached(url));
            File file = cached(url);

            select(screen, AudioListAdapter.GROUP_DELETE_CACHED);
            // Deletion is confirmed by the DELETED broadcast carrying this url, not by polling the
            // file.
            host.settleUntil("the delete", () -> broadcast("DELETED", url));
            assertFalse(file.exists());
            assertFalse(cache().isCached(url));
        }
    }

    @Test
    public void deleteReportedAfterTheCacheServiceEnds() throws Exception {
        recordBroadcasts();
        String url = url("/bells.mp3", Audio456250.class);
        Activity screen = open(Audio456250.class, url);
        select(screen, AudioListAdapter.GROUP_DOWNLOAD);
        host.settleUntil("the download", () -> cache().isCached(url));
        File file = cached(url);

        // The system ends the cache service before the file is reported gone.
        assertTrue(screen.onContextItemSelected(Host.entry(Host.contextMenu(list(screen)
                .findViewHolderForAdapterPosition(ROW).itemView), AudioListAdapter.GROUP_DELETE_CACHED)));
        // The entry was picked without select's trailing settle, so onDestroy comes straight after
        // the pick; the DELETED broadcast must still follow.
        cache().onDestroy();
        host.settleUntil("the delete", () -> broadcast("DELETED", url));
        assertFalse(file.exists());
    }

    @Test
    public void rewindFromTheRowMenu() throws Exception {
        for (Class<? extends Activity> type : SCREENS) {
            String url = url("/bells.mp3", type);
            Activity screen = open(type, url);
            select(screen, AudioListAdapter.GROUP_PLAY);
            host.settleUntil("playback", () -> playing(url));
            // Moves the main looper's clock on by 5 s, so the item's progress checked after the
            // pause must reach 5000 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            select(screen, AudioListAdapter.GROUP_PAUSE);
            assertTrue(player().isPaused());
            assertTrue(cache().getItem(url).progress >= 5000);

            select(screen, AudioListAdapter.GROUP_REWIND);
            // Rewind resets both the cache item's saved progress and the player's position to 0.
            assertEquals(0, cache().getItem(url).progress);
            assertEquals(0, player().getPosition());
        }
    }

    @Test
    public void cacheFileIsChosenAndMergedAndSurvivesARestart() throws Exception {
        // The cache files each screen kept before they shared one, each with a downloaded track.
        List<String> earlier = new ArrayList<>();
        // Each earlier file holds a copy of audio under filesDir and is listed only in its
        // screen's own _cache.dat.
        for (Class<? extends Activity> type : SCREENS) {
            String url = url("/earlier.mp3", type);
            File file = new File(host.app.getFilesDir(), type.getSimpleName() + ".mp3");
            Files.write(file.toPath(), audio);
            keep(type.getSimpleName() + "_cache.dat", url, file);
            earlier.add(url);
        }
        String url = url("/bells.mp3", Audio456250.class);
        Activity screen = open(Audio456250.class, url);
        // Opening Audio456250 pulls its old file into the shared one, so earlier.get(0), its
        // entry, turns up cached and the old file is gone.
        host.settleUntil("the merge", () -> cache().isCached(earlier.get(0)));
        assertFalse(host.app.getFileStreamPath("Audio456250_cache.dat").exists());
        select(screen, AudioListAdapter.GROUP_DOWNLOAD);
        host.settleUntil("the saved download", () -> saved(CACHE_FILE).isCached(url));

        // After the restart only the shared file carries the first screen's entries; opening
        // Audio456252 must merge its own old file on top without losing them.
        restart();
        open(Audio456252.class, url("/bells.mp3", Audio456252.class));
        host.settleUntil("the cache file", () -> cache().isCached(url) && cache().isCached(earlier.get(1)));
        assertTrue(cache().isCached(earlier.get(0)));
        assertFalse(host.app.getFileStreamPath("Audio456252_cache.dat").exists());
    }

    /** Writes a cache file that lists url as downloaded to file. */
    private void keep(String name, String url, File file) throws IOException {
        // The map starts empty, so the written file lists only url.
        AudioCacheMap map = new AudioCacheMap(null);
        map.setPath(url, file.getPath());
        map.setFlag(url, true);
        map.writeFile(host.app, name);
    }

    @Test
    public void cacheServiceIntents() throws Exception {
        recordBroadcasts();
        String url = url("/bells.mp3", Audio456250.class);
        open(Audio456250.class, url);
        // The intent path downloads without a screen picking anything; gate is null, so the file
        // arrives whole.
        startCacheService("DOWNLOAD", "FROM_URI", url);
        host.settleUntil("the saved download", () -> saved(CACHE_FILE).isCached(url));
        File file = cached(url);
        assertArrayEquals(audio, Files.readAllBytes(file.toPath()));

        startCacheService("DELETE", "FROM_URI", url);
        host.settleUntil("the delete", () -> broadcast("DELETED", url));
        assertFalse(file.exists());
        assertFalse(cache().isCached(url));

        // After the delete, saving keeps the item in the file but no longer as cached.
        startCacheService("SAVE_CACHE", null, null);
        host.settleUntil("the save", () -> saved(CACHE_FILE).hasItem(url) && !saved(CACHE_FILE).isCached(url));

        // The cache file, as another run of the app left it, lists the track as downloaded.
        Files.write(file.toPath(), audio);
        // The file is rewritten because the delete removed it, and keep overwrites the shared
        // cache file behind the service's back; LOAD_CACHE then reads it in.
        keep(CACHE_FILE, url, file);
        startCacheService("LOAD_CACHE", "FILENAME", CACHE_FILE);
        host.settleUntil("the load", () -> cache().isCached(url));
    }

    @Test
    public void alreadyCachedAndCachingDisabled() throws Exception {
        recordBroadcasts();
        String url = url("/bells.mp3", Audio456250.class);
        Activity screen = open(Audio456250.class, url);
        // A static switch: while off, a download pick sends no request and creates no item.
        CachePreferences.cachingEnabled = false;
        select(screen, AudioListAdapter.GROUP_DOWNLOAD);
        assertTrue(accepts.isEmpty());
        assertFalse(cache().hasItem(url));

        CachePreferences.cachingEnabled = true;
        select(screen, AudioListAdapter.GROUP_DOWNLOAD);
        host.settleUntil("the download", () -> cache().isCached(url));
        File file = cached(url);
        // A second pick for a cached url answers ALREADY_IN_CACHE, posts no notification, leaves
        // the item READY and makes no new request, so accepts still holds one.
        select(screen, AudioListAdapter.GROUP_DOWNLOAD);
        assertTrue(broadcast("ALREADY_IN_CACHE", url));
        assertNull(downloadNotification());
        assertEquals(CacheItem.CacheState.READY, cache().getItem(url).state);
        assertEquals(1, accepts.size());

        CachePreferences.cachingEnabled = false;
        // With caching off the delete pick leaves the file in place; it goes only when the screen
        // is opened again.
        select(screen, AudioListAdapter.GROUP_DELETE_CACHED);
        assertTrue(file.exists());
        // The screen's next look at the cache gives the file up.
        open(Audio456250.class, url);
        host.settleUntil("the file given up", () -> broadcast("DELETED", url));
        assertFalse(file.exists());
        assertFalse(cache().isCached(url));
    }

    @Test
    public void refusedDownloads() throws Exception {
        recordBroadcasts();
        String page = url("/page.mp3", Audio456250.class);
        Activity screen = open(Audio456250.class, page);
        select(screen, AudioListAdapter.GROUP_DOWNLOAD);
        host.settleUntil("the refusal", () -> cache().getItem(page).state == CacheItem.CacheState.ERROR);
        assertFalse(cached(page).exists());
        assertFalse(new File(cached(page) + ".part").exists());
        assertFalse(cache().isCached(page));
        assertNull(downloadNotification());
        // told is OR-ed over all recorded broadcasts: some ERROR broadcast must carry the
        // unacceptable_mime_type text formatted with text/html.
        boolean told = false;
        for (Intent intent : broadcasts) {
            told |= intent.getAction().equals(BROADCAST + "ERROR") && host.app.getString(
                    R.string.unacceptable_mime_type, "text/html").equals(intent.getStringExtra("nl.aldatia.apps.extra.ERROR_MESSAGE"));
        }
        assertTrue(told);

        // No context serves /missing.mp3, so HttpServer answers 404, which must also end in ERROR
        // with no file.
        String missing = url("/missing.mp3", Audio456250.class);
        // The row's address is swapped in place on the live playlist, so the next pick targets the
        // missing file.
        playlist(screen).get(ROW).url = missing;
        select(screen, AudioListAdapter.GROUP_DOWNLOAD);
        host.settleUntil("the failure", () -> cache().getItem(missing).state == CacheItem.CacheState.ERROR);
        assertFalse(cached(missing).exists());
    }

    @Test
    public void downloadTaggedWithAnotherCacheFileIsRecordedThere() throws Exception {
        recordBroadcasts();
        String url = url("/bells.mp3", Audio456250.class);
        startHeldDownload(Audio456250.class, url);

        // The user leaves and the system ends the cache service, which is not sticky, while the
        // download runs on; a new one starts that has chosen no cache file yet.
        controller.pause().stop().destroy();
        controller = null;
        cache().onDestroy();
        host.settle();
        host = new Host();
        // Registered again with the new Host before the gate opens, so the download's broadcast is
        // not missed.
        recordBroadcasts();
        gate.countDown();
        host.settleUntil("the record", () -> saved(CACHE_FILE).isCached(url));
        assertTrue(broadcast("DOWNLOADED", url));
        // The record reaches the shared file while the new service holds no in-memory item for
        // url; opening the screen then loads it.
        assertFalse(cache().hasItem(url));
        assertArrayEquals(audio, Files.readAllBytes(new File(saved(CACHE_FILE).getCachePath(url)).toPath()));

        open(Audio456250.class, url);
        assertTrue(cache().isCached(url));
    }
}
