/*
 * Drives the Audio456250 and Audio456252 screens under Robolectric. Each test launches a screen on
 * a playlist that start saves, long-presses a row through trackInfo and reads the dialog's texts
 * through shown or infoShown. A loopback HttpServer, started before each test, answers /7.html
 * with statusPage and statusCode and counts hits in statusRequests; while hold is set, it stalls
 * each answer so a test can act during a lookup. Tags for asset and file rows come from
 * ShadowMediaMetadataRetriever registrations keyed by DataSource. statusPageRules calls
 * ShoutcastInfo.parse and ShoutcastInfoFetcher.fetch directly.
 */
package nl.aldatia.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The track-info dialog that a row's context menu opens on each screen: a file's or an asset's
 * tags, a live stream's Shoutcast status from a local server's 7.html page, and the rules those
 * lookups rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackInfoTest.ManagedDialogs.class)
public class TrackInfoTest {

    /**
     * Passed to Host.entry to pick the "Track info" entry out of a row's context menu.
     */
    private static final int TRACK_INFO_GROUP = 6;
    /**
     * Row positions in the order that start saves them: an asset, a file on the local server, two
     * streams, and "gone.mp3", which the asset lookup cannot open.
     */
    private static final int ASSET = 0, FILE = 1, RADIO_ONE = 2, RADIO_TWO = 3, MISSING = 4;
    /**
     * The dialog's status lines are joined with the platform separator, so expectations are built
     * with it to match on any host.
     */
    private static final String NL = System.lineSeparator();
    /**
     * Six numbers, then the song title, whose own comma survives, so the title is everything after
     * the sixth comma. As ONLINE_STATUS traces it, 12 gives 12 listeners, 1 gives Online, 40 is
     * the peak, 100 the maximum, 9 the unique count and 128 the bitrate.
     */
    private static final String ONLINE_PAGE =
            "<html><body>12,1,40,100,9,128,Artist - Song, live</body></html>";
    private static final String ONLINE_STATUS = "Online" + NL + "Listeners: 12 (9 unique)" + NL
            + "Peak listeners: 40" + NL + "Max listeners: 100" + NL + "Bitrate: 128 kbps";
    /**
     * Has no comma-separated numbers, so parsing fails, and fetch reports ERROR_PARSE for it.
     */
    private static final String BAD_PAGE = "<html><body>Not found</body></html>";

    private Host host;
    private HttpServer server;
    private String address;
    /**
     * Counted before any wait on hold, so settleUntil can see that a request has arrived while its
     * answer is still held back.
     */
    private final AtomicInteger statusRequests = new AtomicInteger();
    /**
     * Volatile because the server thread reads it while the test thread swaps pages between
     * requests.
     */
    private volatile String statusPage = ONLINE_PAGE;
    /**
     * Sent as the HTTP status; a non-200 code turns even a good page into ERROR_CONNECTION.
     */
    private volatile int statusCode = 200;
    /** While set, the status page is answered only once it is counted down. */
    private volatile CountDownLatch hold;

    @Before
    public void startServer() throws IOException {
        host = new Host();
        // Port 0 lets the system choose a free port; backlog 0 takes the default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Only /7.html is served, yet stream rows name /live and /other, so the lookup reaches
        // this handler whatever the stream's path.
        server.createContext("/7.html", exchange -> {
            statusRequests.incrementAndGet();
            // Read once, so a test that installs a new latch does not change which latch this
            // request waits on.
            CountDownLatch latch = hold;
            try {
                if (latch != null) {
                    // The ten-second limit lets a held request still answer if a test never counts
                    // down; the await result is ignored.
                    latch.await(10, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag and answers anyway.
                Thread.currentThread().interrupt();
            }
            // The pages are ASCII, so ISO-8859-1 writes them byte for byte, and body.length is the
            // exact content length.
            byte[] body = statusPage.getBytes(StandardCharsets.ISO_8859_1);
            exchange.sendResponseHeaders(statusCode, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Base URL that playlist rows and fetch calls are built on.
        address = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
        // A descriptor is named by where its asset starts in the app's package, so the tags
        // registered for an asset are found whichever descriptor opens it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "package@" + offset);
    }

    @After
    public void stopServer() {
        // Releases any request still held, so its exchange ends before stop(0) closes the server
        // without delay.
        if (hold != null) {
            hold.countDown();
        }
        server.stop(0);
    }

    @Test
    public void fileAndAssetShowTheirTagsAsEachScreenShowsThem() throws Exception {
        // Asset paths are under the screen's folder, matching the audioFolder that start sets, and
        // are keyed by the "package@offset" name of their descriptor.
        tag(assetSource("Audio456250/silence.mp3"), "Silence", "Aldatia", "Sounds", "2024");
        tag(assetSource("Audio456252/intro.mp3"), "Intro", "Aldatia", "Mixes", "2024");
        // The file row's URL: its tags are registered against this URL source, and bells.mp3
        // itself is never served.
        DataSource bells = DataSource.toDataSource(address + "/bells.mp3");
        tag(bells, "Evening bells", "Bell ringers", "Dusk", "2023");

        // Audio456250 shows the row's own title and description, whatever the tags say.
        Activity sounds = start(Audio456250.class).get();
        // The title comes first, then label/value pairs, with the description last.
        assertEquals(Arrays.asList("Clip", "Description", "Ships with the app."),
                shown(sounds, ASSET));
        assertEquals(Arrays.asList("Bells", "Description", "Rung at dusk."), shown(sounds, FILE));

        // Audio456252 shows the tags the lookup read.
        Activity mixes = start(Audio456252.class).get();
        // Each tag shows as its label followed by its value, in title, artist, album, year order.
        assertEquals(Arrays.asList("Intro", "Artist", "Aldatia", "Album", "Mixes", "Year", "2024",
                "Description", "Ships with the app."), shown(mixes, ASSET));
        assertEquals(Arrays.asList("Evening bells", "Artist", "Bell ringers", "Album", "Dusk",
                "Year", "2023", "Description", "Rung at dusk."), shown(mixes, FILE));

        // A file that cannot be read has no tags: the row's title stands.
        ShadowMediaMetadataRetriever.addException(bells, new IllegalArgumentException("unreadable"));
        // Once the retriever throws for this source, the dialog falls back to the row's title with
        // no tag pairs.
        assertEquals(Arrays.asList("Bells", "Description", "Rung at dusk."), shown(mixes, FILE));
    }

    @Test
    public void liveStreamShowsItsServerStatus() throws Exception {
        Activity sounds = start(Audio456250.class).get();
        // The first text is the row title and the current song, split by a blank line; "Server" is
        // followed by the status lines.
        assertEquals(Arrays.asList("Radio one" + NL + NL + "Artist - Song, live", "Server",
                ONLINE_STATUS, "Description", "On the air."), shown(sounds, RADIO_ONE));

        // A server off the air answers with zeros and no song: that is a status all the same.
        statusPage = "<html><body>0,0,0,0,0,0,</body></html>";
        // The status page is now the zero page, so the second field of 0 shows "Offline", and the
        // empty song leaves the title alone with no blank line.
        Activity mixes = start(Audio456252.class).get();
        assertEquals(Arrays.asList("Radio one", "Server", "Offline" + NL + "Listeners: 0 (0 unique)"
                + NL + "Peak listeners: 0" + NL + "Max listeners: 0" + NL + "Bitrate: 0 kbps",
                "Description", "On the air."), shown(mixes, RADIO_ONE));
        // One request for each screen's dialog, so a good status is looked up afresh each time.
        assertEquals(2, statusRequests.get());
    }

    @Test
    public void failedStreamIsNotQueriedAgainUntilAnotherFails() throws Exception {
        // A failed lookup leaves out the Server pair and shows only the title and description.
        List<String> failed = Arrays.asList("Radio one", "Description", "On the air.");
        for (Class<? extends Activity> type : Arrays.asList(Audio456250.class, Audio456252.class)) {
            // Reset for each screen so that the counts below are per screen.
            statusRequests.set(0);
            statusPage = BAD_PAGE;
            Activity screen = start(type).get();
            assertEquals(failed, shown(screen, RADIO_ONE));
            assertEquals(failed, shown(screen, RADIO_ONE));
            // The second dialog for the same failed stream sent no request.
            assertEquals(type.getSimpleName(), 1, statusRequests.get());

            // Radio two is another stream, so it is looked up, and it also fails on BAD_PAGE.
            assertEquals(Arrays.asList("Radio two", "Description", "Also on the air."),
                    shown(screen, RADIO_TWO));
            assertEquals(2, statusRequests.get());
            statusPage = ONLINE_PAGE;
            assertEquals(Arrays.asList("Radio one" + NL + NL + "Artist - Song, live", "Server",
                    ONLINE_STATUS, "Description", "On the air."), shown(screen, RADIO_ONE));
            // After another stream failed, Radio one is queried again and now succeeds.
            assertEquals(3, statusRequests.get());
        }
    }

    @Test
    public void missingAsset() throws Exception {
        // Audio456250 says it could not get the track info.
        Activity sounds = start(Audio456250.class).get();
        // gone.mp3 cannot be opened, so Audio456250 answers with an alert instead of track info.
        trackInfo(sounds, MISSING);
        host.settleUntil("the error dialog", () -> ShadowDialog.getLatestDialog()
                instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Unable to get track info",
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

        // Audio456252 shows what its row says.
        Activity mixes = start(Audio456252.class).get();
        // The missing asset still shows the row's own title and description.
        assertEquals(Arrays.asList("Gone", "Description", "Not shipped."), shown(mixes, MISSING));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() throws Exception {
        for (Class<? extends Activity> type : Arrays.asList(Audio456250.class, Audio456252.class)) {
            // A new latch for each screen, since a latch counted down cannot block again.
            hold = new CountDownLatch(1);
            statusRequests.set(0);
            Activity screen = start(type).get();
            trackInfo(screen, RADIO_ONE);
            // Waits until the request is at the server, so the lookup is in flight with its
            // progress dialog up.
            host.settleUntil("the status request", () -> statusRequests.get() == 1);
            // Read by field name and kept so its status can be polled after the dialog is gone.
            AsyncTask<?, ?, ?> lookup =
                    (AsyncTask<?, ?, ?>) ShowScreen.field(screen, "trackInfoTask");
            ShadowDialog.getLatestDialog().cancel();
            // Lets the held answer through so the cancelled task can run to its end; FINISHED is
            // the status a cancelled AsyncTask reaches too.
            hold.countDown();
            host.settleUntil("the lookup's end",
                    () -> lookup.getStatus() == AsyncTask.Status.FINISHED);

            assertTrue(lookup.isCancelled());
            // No track-info dialog follows, so the latest dialog is still the progress dialog, now
            // closed.
            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
    }

    @Test
    public void dialogSurvivesRotation() throws Exception {
        for (Class<? extends Activity> type : Arrays.asList(Audio456250.class, Audio456252.class)) {
            hold = new CountDownLatch(1);
            statusRequests.set(0);
            ActivityController<? extends Activity> controller = start(type);
            trackInfo(controller.get(), RADIO_ONE);
            host.settleUntil("the status request", () -> statusRequests.get() == 1);

            // Turned while the lookup runs: the new screen asks again and shows the answer.
            controller.recreate();
            // The progress dialog must be up again on the new screen while the answer is still
            // held.
            host.settle();
            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            hold.countDown();
            List<String> status = Arrays.asList("Radio one" + NL + NL + "Artist - Song, live",
                    "Server", ONLINE_STATUS, "Description", "On the air.");
            assertEquals(status, infoShown());
            // Two requests: the first screen's and the one the recreated screen sent.
            assertEquals(2, statusRequests.get());

            // Turned while the dialog is up: it shows the same.
            controller.recreate();
            host.settle();
            assertEquals(status, infoShown());
            // No new request, so the open dialog was rebuilt without looking the stream up again.
            assertEquals(2, statusRequests.get());
        }

        // Turned during an asset's lookup, before the list is back: the row's own info shows.
        ActivityController<? extends Activity> mixes = start(Audio456252.class);
        // No settle between choosing the row and recreating, so the lookup has not finished when
        // the screen is turned.
        trackInfo(mixes.get(), ASSET);
        mixes.recreate();
        assertEquals(Arrays.asList("Clip", "Description", "Ships with the app."), infoShown());
    }

    @Test
    public void statusPageRules() throws Exception {
        // Six fields are enough; with no seventh, the song is "" and the bitrate is the sixth
        // field, 5.
        ShoutcastInfo info = ShoutcastInfo.parse("1,1,2,3,4,5");
        assertEquals("", info.getSongTitle());
        assertEquals(5, info.bitrate);
        // Rejected pages: empty, no numbers, five fields only, a non-number in the fifth field,
        // and text that has commas but no numbers.
        for (String page : new String[] {"", "<html><body></body></html>", "1,1,2,3,4",
                "1,1,2,3,x,5,Song", "Server is down, try later, sorry, bye, now, ok"}) {
            try {
                ShoutcastInfo.parse(page);
                fail("parsed " + page);
            } catch (IllegalArgumentException expected) {
                // not a status page
            }
        }
        // "No status" is one instance; a page of zeros is a status, not that instance.
        assertSame(ShoutcastInfo.empty(), ShoutcastInfo.empty());
        // A page of zeros parses to its own instance, unlike the shared empty one.
        assertNotSame(ShoutcastInfo.empty(), ShoutcastInfo.parse("0,0,0,0,0,0,"));

        // Any address of a server reads its 7.html page; a failure says why.
        assertEquals("ok", fetch(address + "/live"));
        // Each fetch makes one request.
        assertEquals(1, statusRequests.get());
        statusPage = BAD_PAGE;
        // A deeper path still reaches /7.html, and BAD_PAGE gives ERROR_PARSE.
        assertEquals("error " + ShoutcastInfoFetcher.ERROR_PARSE, fetch(address + "/other/stream"));
        statusCode = 404;
        statusPage = ONLINE_PAGE;
        // A 404 is a connection error even though the body would parse.
        assertEquals("error " + ShoutcastInfoFetcher.ERROR_CONNECTION, fetch(address + "/live"));
        // A port that was bound and then closed is, in all likelihood, refused, which gives
        // ERROR_CONNECTION.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        assertEquals("error " + ShoutcastInfoFetcher.ERROR_CONNECTION,
                fetch("http://" + server.getAddress().getHostString() + ":" + closedPort + "/live"));
    }

    /**
     * Reads result[0] straight after fetch returns, so it holds only a callback made during the
     * call; otherwise it is null.
     */
    private static String fetch(String url) {
        String[] result = new String[1];
        ShoutcastInfoFetcher.fetch(url, new ShoutcastInfoFetcher.Callback() {
            @Override
            public void onError(String failedUrl, int errorCode) {
                // The failure names the URL that was passed in, not the 7.html one.
                assertEquals(url, failedUrl);
                result[0] = "error " + errorCode;
            }

            @Override
            public void onInfoLoaded(ShoutcastInfo info) {
                assertEquals("Artist - Song, live", info.getSongTitle());
                result[0] = "ok";
            }
        });
        return result[0];
    }

    /**
     * Starts a screen on the test's playlist, saved where its playlist manager keeps it: the
     * manager loads it as Audio456252 asks at its start, and as the load intent that Audio456250
     * hands the audio service asks (Audio456250 builds its list from its resources otherwise).
     */
    private <T extends Activity> ActivityController<T> start(Class<T> type) throws IOException {
        // The class name serves as the asset folder and as the prefix of the playlist file,
        // "<Name>_playlist.json".
        String folder = type.getSimpleName();
        // Rows in the order of the position constants; only the asset differs between the screens.
        Playlist playlist = new Playlist("tracks", Arrays.asList(
                new AudioItem(type == Audio456250.class ? "silence.mp3" : "intro.mp3", "Clip",
                        "Ships with the app.", AudioItem.Type.ASSET),
                new AudioItem(address + "/bells.mp3", "Bells", "Rung at dusk.", AudioItem.Type.FILE),
                new AudioItem(address + "/live", "Radio one", "On the air.", AudioItem.Type.STREAM),
                new AudioItem(address + "/other", "Radio two", "Also on the air.", AudioItem.Type.STREAM),
                new AudioItem("gone.mp3", "Gone", "Not shipped.", AudioItem.Type.ASSET)));
        playlist.audioFolder = folder;
        new Playlist.PlaylistFile(playlist).saveJSON(host.app, folder + "_playlist.json");
        ActivityController<T> controller = host.launch(type);
        // Audio456250 takes its list from this load intent rather than from its resources.
        if (type == Audio456250.class) {
            host.app.startService(Audio456250_PlaylistManager.createLoadIntent(host.app,
                    "Audio456250_playlist.json"));
        }
        RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.recycler);
        // Waits for all five rows, so the test's playlist, not another list, is on screen.
        host.settleUntil("the test's playlist", () -> list.getAdapter().getItemCount() == 5);
        return controller;
    }

    /** Chooses "Track info" in the context menu that a long press on a row opens. */
    private static void trackInfo(Activity screen, int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Scrolling and idling the main looper lay the row out, so findViewByPosition finds its
        // view.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        View row = list.getLayoutManager().findViewByPosition(position);
        screen.onContextItemSelected(Host.entry(Host.contextMenu(row), TRACK_INFO_GROUP));
    }

    /** What the track-info dialog shows for a row; the dialog is closed again with OK. */
    private List<String> shown(Activity screen, int position) {
        trackInfo(screen, position);
        List<String> texts = infoShown();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        // Settles after OK so the dialog is gone before the next row is asked.
        host.settle();
        return texts;
    }

    /** The texts of the track-info dialog, once it is up. */
    private List<String> infoShown() {
        // Only the track-info dialog has R.id.scrollview, so progress and alert dialogs do not
        // satisfy this wait.
        host.settleUntil("the track info", () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.scrollview) != null;
        });
        return Host.texts(ShadowDialog.getLatestDialog().findViewById(R.id.scrollview));
    }

    /** The source that an asset's descriptor names. */
    private DataSource assetSource(String path) throws IOException {
        // The descriptor is closed after use; the source's name comes from its start offset,
        // through the transform set in startServer.
        try (AssetFileDescriptor afd = host.app.getAssets().openFd(path)) {
            return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        }
    }

    /** Registers the title, artist, album and year tags that a source's audio carries. */
    private static void tag(DataSource source, String... values) {
        // Values must come in title, artist, album, year order, and there must be at least four of
        // them.
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_TITLE,
                MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_ALBUM,
                MediaMetadataRetriever.METADATA_KEY_YEAR};
        for (int i = 0; i < keys.length; i++) {
            ShadowMediaMetadataRetriever.addMetadata(source, keys[i], values[i]);
        }
    }

    /**
     * An activity's managed dialogs as Android runs them. Robolectric's own stand-in prepares a
     * dialog only the first time it is shown, leaves it up on removeDialog and keeps none across a
     * rotation; the screens rely on all three.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {

        @RealObject
        private Activity activity;

        @Implementation
        protected void showDialog(int id) {
            // Direct calls run Activity's own code, so dialogs are prepared on every show, removed
            // for real and restored after a rotation.
            reflector(Framework.class, activity).showDialog(id);
        }

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return reflector(Framework.class, activity).showDialog(id, args);
        }

        @Implementation
        protected void dismissDialog(int id) {
            reflector(Framework.class, activity).dismissDialog(id);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(Framework.class, activity).removeDialog(id);
        }
    }

    @ForType(Activity.class)
    interface Framework {
        @Direct
        void showDialog(int id);

        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
