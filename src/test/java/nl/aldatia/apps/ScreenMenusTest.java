/*
 * Drives the two audio screens under Robolectric through their options menus, per-row context
 * menus and shuffle and repeat indicator views, and checks what they produce through shadow
 * objects: toasts, started intents, checked menu items and drawable resource ids. Each test gets a
 * fresh Host from startHost. The helpers re-read the options menu from the activity's shadow on
 * every call, so a lookup after onPrepareOptionsMenu sees the refreshed state. Shuffle and repeat
 * modes persist across launches in the shared preferences stored under the AudioActivity name,
 * which is why tests clear or seed them before launching.
 */
package nl.aldatia.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreenMenusTest {

    /**
     * Rebuilt before every test, so screens and services started by one test do not carry into the
     * next.
     */
    private Host host;

    @Before
    public void startHost() {
        host = new Host();
    }

    private static Menu menu(Activity screen) {
        return shadowOf(screen).getOptionsMenu();
    }

    private static void choose(Activity screen, int id) {
        screen.onOptionsItemSelected(menu(screen).findItem(id));
    }

    private static boolean checked(Activity screen, int id) {
        // Check marks are only set when the menu is prepared, so without this call a mode changed
        // through the indicator views would not show in isChecked.
        screen.onPrepareOptionsMenu(menu(screen));
        return menu(screen).findItem(id).isChecked();
    }

    private static int icon(Activity screen, int id) {
        // Compares the resource id the drawable was created from rather than its pixels; the id
        // must name an ImageView, or the cast fails.
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private ContextMenu rowMenu(Activity screen, int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Rows are addressed by attached child index, which matches the playlist position only
        // while every row is laid out without recycling.
        return Host.contextMenu(list.getChildAt(position));
    }

    private String shared(Activity screen) {
        // Takes the next queued started intent and removes it from the queue, so each share is
        // read exactly once; a share that started nothing makes this fail.
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void theListShowsEachTrackWithItsRowMenu() {
        Audio456250 screen = host.launch(Audio456250.class).get();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals("Evening bells", Host.texts(list.getChildAt(1)).get(0));

        // Row 1 offers play, download and delete-cached entries, and no pause entry, because
        // nothing is playing yet.
        ContextMenu fileMenu = rowMenu(screen, 1);
        assertEquals(AudioListAdapter.GROUP_PLAY, fileMenu.getItem(0).getGroupId());
        assertNotNull(Host.entry(fileMenu, AudioListAdapter.GROUP_DOWNLOAD));
        assertNotNull(Host.entry(fileMenu, AudioListAdapter.GROUP_DELETE_CACHED));
        assertNull("not the current track", Host.entry(fileMenu, AudioListAdapter.GROUP_PAUSE));
        assertNotNull("the screen's own entries follow", Host.entry(fileMenu, 4));
        // Unlike row 1, row 2 gets no download entry.
        ContextMenu streamMenu = rowMenu(screen, 2);
        assertNull(Host.entry(streamMenu, AudioListAdapter.GROUP_DOWNLOAD));

        screen.onContextItemSelected(Host.entry(fileMenu, AudioListAdapter.GROUP_PLAY));
        // Playback starts in AudioService after the call returns, so the test waits for isPlaying;
        // only then does a rebuilt menu for the current row offer pause and rewind.
        host.settleUntil("playback", () -> host.service(AudioService.class).isPlaying());
        ContextMenu current = rowMenu(screen, 1);
        assertNotNull(Host.entry(current, AudioListAdapter.GROUP_PAUSE));
        assertNotNull(Host.entry(current, AudioListAdapter.GROUP_REWIND));
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenusAreRemembered() {
        // Both screen classes run the same script, so mode handling is checked on each activity,
        // not just one.
        for (Class<? extends Activity> type : new Class[]{Audio456250.class, Audio456252.class}) {
            // Clearing the store first makes every pass start with shuffle and repeat off,
            // whatever the previous pass saved.
            host.app.getSharedPreferences("nl.aldatia.apps.AudioActivity", 0).edit().clear().commit();
            Activity screen = host.launch(type).get();
            assertTrue(checked(screen, R.id.shuffle_mode_off));

            screen.findViewById(R.id.indicator_shuffle).performClick();
            assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
            // Successive clicks cycle repeat through current song, all songs and off, and the
            // indicator icon is checked in both on states.
            screen.findViewById(R.id.indicator_repeat).performClick();
            assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
            assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(screen, R.id.indicator_repeat));
            screen.findViewById(R.id.indicator_repeat).performClick();
            assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
            assertEquals(R.drawable.ic_repeat_black_24dp, icon(screen, R.id.indicator_repeat));
            screen.findViewById(R.id.indicator_repeat).performClick();
            assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());

            // The relaunch shows that shuffle switched on by the indicator and repeat-single
            // chosen in the menu were both stored, and that the indicator icon follows the stored
            // mode.
            choose(screen, R.id.repeat_mode_single);
            Activity again = host.launch(type).get();
            assertTrue(type.getSimpleName(), checked(again, R.id.shuffle_mode_on));
            assertTrue(checked(again, R.id.repeat_mode_single));
            assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(again, R.id.indicator_repeat));
            // Choices that switch shuffle off or set repeat to all persist as well, as the third
            // launch confirms.
            choose(again, R.id.shuffle_mode_off);
            choose(again, R.id.repeat_mode_all);
            Activity third = host.launch(type).get();
            assertTrue(checked(third, R.id.shuffle_mode_off));
            assertTrue(checked(third, R.id.repeat_mode_all));
        }
    }

    @Test
    public void shareFromARowAndFromTheMenu() {
        Audio456250 screen = host.launch(Audio456250.class).get();
        // The entry with group id 4 follows the adapter's own entries and starts a send intent;
        // for row 1 the text is the title followed by its address.
        screen.onContextItemSelected(Host.entry(rowMenu(screen, 1), 4));
        assertEquals("Listening to Evening bells https://audio.example.org/sounds/evening-bells.mp3",
                shared(screen));
        // Row 0 has no address, so only its title is shared.
        screen.onContextItemSelected(Host.entry(rowMenu(screen, 0), 4));
        assertEquals("an asset has no address to share", "Listening to Silence", shared(screen));

        // The options-menu share names the current track, or the app when none has been chosen.
        choose(screen, R.id.share);
        assertEquals("nothing chosen: the app", "Listening to Aldatia Audio", shared(screen));

        Audio456252 mixes = host.launch(Audio456252.class).get();
        ((RecyclerView) mixes.findViewById(R.id.recycler)).getChildAt(3).performClick();
        // Once row 3 of the second screen is playing, the menu share names that track and its
        // address.
        host.settleUntil("playback", () -> host.service(AudioService.class).isPlaying());
        choose(mixes, R.id.share);
        assertEquals("Listening to Example radio http://radio.example.org:8000/live", shared(mixes));
    }

    @Test
    public void shareTextForms() throws Exception {
        Audio456250 screen = host.launch(Audio456250.class).get();
        // Edits row 0's song in place through the private playlist field, so each share below
        // reads the changed fields.
        AudioItem song = ((Playlist) ShowScreen.field(screen, "playlist")).get(0);
        // Each form holds album, artist, year and the expected text. The fields present go in
        // parentheses, comma separated, in that order; for example album A and artist B with no
        // year give Silence (A, B).
        String[][] forms = {{"A", null, "1999", "Silence (A, 1999)"}, {null, "B", "1999", "Silence (B, 1999)"},
                {"A", "B", null, "Silence (A, B)"}, {null, null, "1999", "Silence (1999)"}};
        for (String[] form : forms) {
            song.album = form[0];
            song.artist = form[1];
            song.year = form[2];
            screen.onContextItemSelected(Host.entry(rowMenu(screen, 0), 4));
            assertEquals("Listening to " + form[3], shared(screen));
        }
        // With an empty title, the share text falls back to the song's address, here silence.mp3.
        song.title = "";
        screen.onContextItemSelected(Host.entry(rowMenu(screen, 0), 4));
        assertEquals("no title: the address", "Listening to silence.mp3", shared(screen));
    }

    @Test
    public void stopAndGoToCurrentTrackFromTheMenu() {
        Audio456252 screen = host.launch(Audio456252.class).get();
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0).performClick();
        // Waits until the service reports playback, so the stop below acts on a playing track.
        host.settleUntil("playback", () -> host.service(AudioService.class).isPlaying());
        choose(screen, R.id.stop);
        // The service applies the stop after the menu call returns, so the host settles before the
        // stopped state is read.
        host.settle();
        assertTrue(host.service(AudioService.class).isStopped());
        // After a stop there is no current track, so this choice only shows a toast.
        choose(screen, R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theOtherScreenOpensFromTheMenuAndBack() {
        Audio456250 sounds = host.launch(Audio456250.class).get();
        // Screen entries take ids from SCREEN_MENU_ID upward, one per screen. The current screen's
        // own id is left out, so the first screen shows only SCREEN_MENU_ID + 1.
        MenuItem mixes = menu(sounds).findItem(AndromoActivity.SCREEN_MENU_ID + 1);
        assertEquals("Mixes", mixes.getTitle().toString());
        assertNull("no entry for the screen itself", menu(sounds).findItem(AndromoActivity.SCREEN_MENU_ID));
        assertTrue(sounds.onOptionsItemSelected(mixes));
        Intent opened = shadowOf(sounds).getNextStartedActivity();
        assertEquals(Audio456252.class.getName(), opened.getComponent().getClassName());

        // Launches the second screen with the intent the menu produced, as if reached from the
        // first screen.
        Audio456252 screen = host.launch(Audio456252.class, opened).get();
        MenuItem back = menu(screen).findItem(AndromoActivity.SCREEN_MENU_ID);
        assertEquals("Sounds", back.getTitle().toString());
        assertTrue(screen.onOptionsItemSelected(back));
        assertEquals(Audio456250.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anUnknownStoredModeIsRefused() {
        // Seeds a repeat mode name the enum lacks; the launch must throw rather than fall back to
        // a default.
        host.app.getSharedPreferences("nl.aldatia.apps.AudioActivity", 0).edit()
                .putString("REPEAT_MODE", "FOREVER").commit();
        try {
            host.launch(Audio456250.class);
            fail("started with an unknown repeat mode");
        } catch (IllegalArgumentException expected) {
            // valueOf refuses a name that is no RepeatMode
        }
    }
}
