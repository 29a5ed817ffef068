/*
 * Opens the context menu on each screen's rows and sets a track as ringtone, notification or alarm
 * sound, checking both the screens' permission dialogs and what SetRingtoneService leaves behind.
 * An in-memory content provider takes the media store's authority, a local HTTP server serves one
 * track's audio, and a local broadcast receiver collects the service's RINGTONE_SET and ERROR
 * broadcasts. Helpers step through the two permission paths: write access to settings first, then
 * storage. The assert helpers wait through Host.settleUntil for the service's broadcast, then
 * check the file, the provider row, RingtoneManager's default and the toast.
 */
package nl.aldatia.apps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Setting a track as ringtone, notification sound or alarm sound from a row's context menu on
 * each screen: the screen's permission flow, its refusals, and SetRingtoneService's copy, media
 * store entry and RingtoneManager setting.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    /**
     * Group ids of the three context menu entries; the screens also use them as request codes for
     * the storage request, as throughSettingsScreenAndRationale checks.
     */
    private static final int RINGTONE = 1;
    private static final int NOTIFICATION = 2;
    private static final int ALARM = 3;
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private Host host;
    private MediaStoreProvider mediaStore;
    private HttpServer server;
    /**
     * Every RINGTONE_SET or ERROR broadcast received, in arrival order; tests take or clear
     * entries between steps.
     */
    private final List<Intent> results = new ArrayList<>();

    /** The media store, as far as the service uses it: rows kept in memory, each with its type. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Rows by id in insertion order; nextId never goes back, so a replaced entry gets a new id
         * and a new URI.
         */
        final Map<Long, ContentValues> rows = new LinkedHashMap<>();
        private long nextId = 1;
        /**
         * When set, insert returns null, which the service has to report as an error.
         */
        boolean refuse;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            if (refuse) {
                return null;
            }
            // The values are copied, so later changes by the caller leave the stored row as it
            // was.
            rows.put(nextId, new ContentValues(values));
            return ContentUris.withAppendedId(uri, nextId++);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // The service is expected to delete only by the file path column; any other selection
            // fails the test.
            assertEquals(MediaStore.MediaColumns.DATA + "=?", selection);
            int before = rows.size();
            // Removes every row for that path and returns how many were removed, so setting the
            // same file again replaces its row.
            rows.values().removeIf(row -> args[0].equals(row.getAsString(MediaStore.MediaColumns.DATA)));
            return before - rows.size();
        }

        @Override
        public String getType(Uri uri) {
            // Looks up the id at the end of the URI and returns the stored MIME type, or null for
            // an unknown id.
            ContentValues row = rows.get(ContentUris.parseId(uri));
            return row != null ? row.getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // No rows are ever returned, and update changes nothing.
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        // Host comes first because it resets the LocalBroadcastManager, and that must happen
        // before the receiver below registers.
        host = new Host();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registered under MediaStore's authority, so the app's resolver calls on media store URIs
        // reach this provider.
        mediaStore = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        if (server != null) {
            // Stops at once and frees the port; only tests that called serve have a server.
            server.stop(0);
        }
    }

    // The jobs, each screen through its own flow.

    @Test
    public void soundsSetsRingtoneThroughSettingsScreenAndRationale() throws Exception {
        Activity screen = host.launch(Audio456250.class).get();
        // Row 0 of Audio456250 is "Silence", an asset, so the copy must match the asset's bytes.
        throughSettingsScreenAndRationale(screen, 0, RINGTONE);
        assertSoundSet(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "Silence",
                asset("Audio456250/silence.mp3"), "Silence is now the ringtone");
    }

    @Test
    public void soundsSetsNotificationSoundFromAddressAfterSystemRequest() throws Exception {
        byte[] audio = asset("Audio456250/silence.mp3");
        // The server answers 200 with the asset's bytes, so the downloaded copy can be compared
        // with them.
        serve(200, audio);
        Activity screen = host.launch(Audio456250.class).get();
        // Row 1's address is pointed at the local server, whose port is known only once it runs.
        playlist(screen).get(1).url = address() + "/sounds/evening-bells.mp3";
        throughSystemRequest(screen, 1, NOTIFICATION);
        assertSoundSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
                "Evening bells", audio, "Evening bells is now the notification sound");
    }

    @Test
    public void soundsSetsAlarmSoundAtOnceWithPermissionHeld() throws Exception {
        shadowOf(host.app).grantPermissions(STORAGE);
        Activity screen = host.launch(Audio456250.class).get();
        // With storage granted and write access held, the entry starts the service with no dialog
        // or request.
        screen.onContextItemSelected(entry(screen, 0, ALARM));
        Uri first = assertSoundSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "Silence",
                asset("Audio456250/silence.mp3"), "Silence is now the alarm sound");

        // Setting the same track again replaces its media store entry rather than adding one.
        results.clear();
        screen.onContextItemSelected(entry(screen, 0, ALARM));
        Uri second = assertSoundSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "Silence",
                asset("Audio456250/silence.mp3"), "Silence is now the alarm sound");
        // The old row is deleted and a new one inserted, so the URI changes while the store still
        // holds a single row.
        assertFalse(first.equals(second));
        assertEquals(1, mediaStore.rows.size());
    }

    @Test
    public void mixesSetsRingtoneThroughSettingsScreenAndRationale() throws Exception {
        Activity screen = host.launch(Audio456252.class).get();
        throughSettingsScreenAndRationale(screen, 0, RINGTONE);
        assertSoundSet(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "Intro",
                asset("Audio456252/intro.mp3"), "Intro is now the ringtone");
    }

    @Test
    public void mixesSetsNotificationSoundOfExpandedTrackAfterSystemRequest() throws Exception {
        Activity screen = host.launch(Audio456252.class).get();
        // Row 1 of Audio456252 is "Part one", a track that exists only in the expanded list and is
        // backed by an asset.
        throughSystemRequest(screen, 1, NOTIFICATION);
        assertSoundSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "Part one",
                asset("Audio456252/part-one.mp3"), "Part one is now the notification sound");
    }

    @Test
    public void mixesSetsAlarmSoundAtOnceWithPermissionHeld() throws Exception {
        shadowOf(host.app).grantPermissions(STORAGE);
        Activity screen = host.launch(Audio456252.class).get();
        screen.onContextItemSelected(entry(screen, 2, ALARM));
        assertSoundSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "Part two",
                asset("Audio456252/part-two.mp3"), "Part two is now the alarm sound");
    }

    // The refusals, on both screens.

    @Test
    public void liveStreamIsRefused() {
        shadowOf(host.app).grantPermissions(STORAGE);
        for (Class<? extends Activity> type : Arrays.asList(Audio456250.class, Audio456252.class)) {
            Activity screen = host.launch(type).get();
            // On both screens the live stream is the last row.
            int stream = playlist(screen).size() - 1;
            assertTrue(playlist(screen).get(stream).type.isLiveStream());
            screen.onContextItemSelected(entry(screen, stream, NOTIFICATION));
            assertNothingStarted(type + " live stream", "A live stream can't be set as notification sound");
        }
    }

    @Test
    public void ringtoneIsRefusedWithoutPhone() {
        shadowOf(host.app).grantPermissions(STORAGE);
        TelephonyManager telephony = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
        for (Class<? extends Activity> type : Arrays.asList(Audio456250.class, Audio456252.class)) {
            // The phone type is read when the menu is built: with GSM the ringtone entry is
            // offered and kept, then with NONE a fresh menu lacks it.
            shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
            Activity screen = host.launch(type).get();
            MenuItem ringtone = entry(screen, 0, RINGTONE);
            assertNotNull(ringtone);
            shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
            assertNull(type + " offers a ringtone without phone", entry(screen, 0, RINGTONE));

            // An entry from a menu opened before is refused all the same.
            screen.onContextItemSelected(ringtone);
            assertNothingStarted(type + " ringtone", "This device has no phone, so it has no ringtone");

            // A notification sound needs no phone.
            screen.onContextItemSelected(entry(screen, 0, NOTIFICATION));
            // The notification sound still goes through, and its broadcast is removed so the next
            // screen's round starts with no results.
            awaitResult();
            assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, results.remove(0).getAction());
        }
    }

    @Test
    public void noExternalStorageIsRefused() {
        shadowOf(host.app).grantPermissions(STORAGE);
        // Storage reported as removed holds for both screens' rounds.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        for (Class<? extends Activity> type : Arrays.asList(Audio456250.class, Audio456252.class)) {
            Activity screen = host.launch(type).get();
            screen.onContextItemSelected(entry(screen, 0, ALARM));
            assertNothingStarted(type + " without storage", "Unable to set the alarm sound: no external storage");
        }
    }

    @Test
    public void refusingAPermissionLeavesNothingPending() {
        for (Class<? extends Activity> type : Arrays.asList(Audio456250.class, Audio456252.class)) {
            Activity screen = host.launch(type).get();
            ShadowActivity shadow = shadowOf(screen);

            // Each dialog refused, by its Cancel button or by back: nothing goes on from there.
            for (boolean back : new boolean[]{false, true}) {
                // First refusal: write access is missing, so the settings dialog appears and is
                // refused.
                setCanWriteSettings(false);
                screen.onContextItemSelected(entry(screen, 0, NOTIFICATION));
                refuse(back);
                setCanWriteSettings(true);
                // A late activity result with request code 50, arriving after write access is
                // allowed, must not lead on to a storage request.
                shadow.callOnActivityResult(50, Activity.RESULT_CANCELED, null);
                assertNull(type + " asked for storage after the refusal", shadow.getLastRequestedPermission());

                // Second refusal: write access is held and a rationale is wanted, so the storage
                // dialog appears. After it is refused, even a granted result must set nothing, and
                // the screen reports that no item is selected.
                shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
                screen.onContextItemSelected(entry(screen, 0, NOTIFICATION));
                assertEquals(screen.getString(R.string.file_save_permission_request), dialogMessage());
                refuse(back);
                grantResult(screen, NOTIFICATION, PackageManager.PERMISSION_GRANTED);
                assertNothingStarted(type + " after the refused rationale", "Could not get the selected item");
                // The rationale is switched off again so the next round starts from the settings
                // dialog.
                shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, false);
            }

            // The settings screen left without allowing: a later return goes nowhere.
            setCanWriteSettings(false);
            screen.onContextItemSelected(entry(screen, 0, NOTIFICATION));
            // Accepting the dialog opens the settings screen, which returns cancelled while write
            // access is still missing.
            click(DialogInterface.BUTTON_POSITIVE);
            Intent settings = shadow.getNextStartedActivityForResult().intent;
            shadow.receiveResult(settings, Activity.RESULT_CANCELED, null);
            setCanWriteSettings(true);
            shadow.callOnActivityResult(50, Activity.RESULT_CANCELED, null);
            assertNull(type + " asked for storage after the refusal", shadow.getLastRequestedPermission());

            // The system request refused: nothing is set, then or on a later grant.
            shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, false);
            screen.onContextItemSelected(entry(screen, 0, NOTIFICATION));
            assertEquals(NOTIFICATION, shadow.getLastRequestedPermission().requestCode);
            // Denied, then granted: the grant comes after the denial, when no selection is pending
            // any more.
            grantResult(screen, NOTIFICATION, PackageManager.PERMISSION_DENIED);
            grantResult(screen, NOTIFICATION, PackageManager.PERMISSION_GRANTED);
            assertNothingStarted(type + " after the refused request", "Could not get the selected item");
        }
    }

    // The service's own rules.

    @Test
    public void unavailableAudioOrRefusedEntryIsAnError() throws Exception {
        // The server answers 404 with no body, so the download fails.
        serve(404, new byte[0]);
        shadowOf(host.app).grantPermissions(STORAGE);
        Activity screen = host.launch(Audio456250.class).get();
        playlist(screen).get(1).url = address() + "/sounds/evening-bells.mp3";
        screen.onContextItemSelected(entry(screen, 1, NOTIFICATION));
        assertError("Unable to set Evening bells as the notification sound");

        // From here on the provider refuses every insert, so even an asset copy ends in an error.
        mediaStore.refuse = true;
        screen.onContextItemSelected(entry(screen, 0, ALARM));
        assertError("Unable to set Silence as the alarm sound");
    }

    // Helpers.

    /** Write access first from the settings screen, then storage after the rationale dialog. */
    private void throughSettingsScreenAndRationale(Activity screen, int row, int group) {
        ShadowActivity shadow = shadowOf(screen);
        // Write access withheld and a rationale wanted, so both dialogs appear in turn.
        setCanWriteSettings(false);
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        screen.onContextItemSelected(entry(screen, row, group));
        assertEquals(screen.getString(R.string.write_settings_permission_request), dialogMessage());
        click(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The settings intent carries the app's package, so the settings screen opens for this
        // app.
        assertEquals("package:nl.aldatia.apps", settings.intent.getDataString());

        setCanWriteSettings(true);
        // The result comes back cancelled although write access is now allowed; the flow must
        // still go on to the storage dialog, so the screen goes by the access and not the result
        // code.
        shadow.receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertEquals(screen.getString(R.string.file_save_permission_request), dialogMessage());
        click(DialogInterface.BUTTON_POSITIVE);
        assertArrayEquals(new String[]{STORAGE}, shadow.getLastRequestedPermission().requestedPermissions);
        assertEquals(group, shadow.getLastRequestedPermission().requestCode);
        // The permission is recorded as granted before the grant result arrives, so the screen's
        // own permission check agrees with it.
        shadowOf(host.app).grantPermissions(STORAGE);
        grantResult(screen, group, PackageManager.PERMISSION_GRANTED);
    }

    /** Write access already held; storage asked of the system at once. */
    private void throughSystemRequest(Activity screen, int row, int group) {
        screen.onContextItemSelected(entry(screen, row, group));
        // No dialog appears, because write access is held and no rationale is wanted.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(group, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(host.app).grantPermissions(STORAGE);
        grantResult(screen, group, PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Waits for the service and checks that it copied the audio, registered the copy as that
     * kind of sound, made it the default and said so. Returns the sound's content URI.
     */
    private Uri assertSoundSet(int type, String directory, String title, byte[] audio, String toast)
            throws IOException {
        // The first broadcast decides, and it must be RINGTONE_SET, not ERROR.
        Intent result = awaitResult();
        assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, result.getAction());
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        assertNotNull("the default is set", sound);
        // The copy lands in the public directory for that kind of sound, named with the track's
        // title plus .mp3.
        File file = new File(Environment.getExternalStoragePublicDirectory(directory), title + ".mp3");
        assertArrayEquals(audio, Files.readAllBytes(file.toPath()));

        // The default's URI ends in the id of the inserted row, which ties the default to that
        // row.
        ContentValues row = mediaStore.rows.get(ContentUris.parseId(sound));
        assertEquals(file.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(title, row.getAsString(MediaStore.MediaColumns.TITLE));
        assertEquals("audio/mpeg", row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        // Only the flag for the given type is true; for an alarm, IS_ALARM is true and the other
        // two are false.
        assertEquals(type == RingtoneManager.TYPE_RINGTONE, row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertEquals(type == RingtoneManager.TYPE_NOTIFICATION,
                row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        assertEquals(type == RingtoneManager.TYPE_ALARM, row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));

        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        // Reset so that a later check cannot pass on this toast.
        ShadowToast.reset();
        return sound;
    }

    private void assertError(String toast) {
        Intent result = awaitResult();
        // Cleared so that a following check waits for a broadcast of its own.
        results.clear();
        assertEquals(SetRingtoneService.BROADCAST_ERROR, result.getAction());
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        // A failed set leaves no provider row and no notification or alarm default.
        assertTrue(mediaStore.rows.isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }

    /** Checks that the screen said why, and that the service was not started. */
    private void assertNothingStarted(String what, String toast) {
        // Runs the main looper so that any toast the screen posted is shown before it is read.
        idle();
        assertEquals(what, toast, ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        Intent started;
        // Drains every started intent, so none is left for Host to deliver later.
        while ((started = shadowOf(host.app).getNextStartedService()) != null) {
            assertFalse(what + " started the service",
                    started.getComponent().getClassName().equals(SetRingtoneService.class.getName()));
        }
    }

    private Intent awaitResult() {
        host.settleUntil("the service's broadcast", () -> !results.isEmpty());
        // Returns the oldest result without removing it; callers remove or clear entries
        // themselves.
        return results.get(0);
    }

    private static MenuItem entry(Activity screen, int row, int group) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Builds the row's context menu afresh on each call, so its entries reflect current state,
        // such as the phone type.
        return Host.entry(Host.contextMenu(list.getChildAt(row)), group);
    }

    private static Playlist playlist(Activity screen) {
        try {
            return (Playlist) ShowScreen.field(screen, "playlist");
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void grantResult(Activity screen, int requestCode, int grant) {
        // Hands the permission answer straight to the screen, as the system would for a request of
        // STORAGE alone.
        screen.onRequestPermissionsResult(requestCode, new String[]{STORAGE}, new int[]{grant});
    }

    private void setCanWriteSettings(boolean allowed) {
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED makes the write-settings app op count as not allowed.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void click(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Fails if the dialog is not showing, which catches a flow that did not show it.
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        // The click's handlers run on the main looper, so it is idled before the test goes on.
        idle();
    }

    private static void refuse(boolean back) {
        if (back) {
            // cancel() acts like the back key: the dialog closes without any button being pressed.
            ShadowAlertDialog.getLatestAlertDialog().cancel();
            idle();
        } else {
            click(DialogInterface.BUTTON_NEGATIVE);
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private byte[] asset(String path) throws IOException {
        try (InputStream in = host.app.getAssets().open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    private void serve(int status, byte[] body) throws IOException {
        // Port 0 on the loopback address lets the system pick a free port, which address() reads
        // back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/sounds/evening-bells.mp3", exchange -> {
            // A length of -1 declares that no body follows, which is how the empty 404 response is
            // sent; otherwise the exact byte count is declared.
            exchange.sendResponseHeaders(status, body.length > 0 ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                // Closing the response stream ends the exchange.
                out.write(body);
            }
        });
        server.start();
    }

    private String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }
}
