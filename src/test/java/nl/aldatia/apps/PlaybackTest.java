/*
 * Drives the app's two playback screens, Audio456250 with three tracks and Audio456252 with four,
 * against the single AudioService that the Host shares. It checks what the screens and the service
 * show. Each test launches a screen, taps rows or buttons through the helpers, and lets emulated
 * time pass with play(), where every track lasts Host.TRACK_MS. Screen lists are read through
 * ShowScreen.field, so a screen's own selection can be compared with the list the service plays.
 */
package nl.aldatia.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private Host host;
    private AudioService service;

    @Before
    public void startHost() {
        // A new Host per test clears statics and builds fresh services; service is the same
        // AudioService the launched screens bind to.
        host = new Host();
        service = host.service(AudioService.class);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void tapRow(Activity screen, int position) {
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position).performClick();
        host.settleUntil("track " + position + " playing", () -> service.isPlaying());
    }

    private void tap(Activity screen, int id) {
        screen.findViewById(id).performClick();
        // Uses settle rather than settleUntil because a tap may change nothing, so the test only
        // waits until things go quiet.
        host.settle();
    }

    /** Lets the emulated player run for the given time. */
    private void play(long ms) {
        // idleFor moves the main looper's clock forward and runs what falls due, which is how the
        // emulated player advances and reaches a track's end; settle then delivers the intents
        // this caused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.settle();
    }

    @Test
    public void tappingARowPlaysIt() {
        Audio456250 screen = host.launch(Audio456250.class).get();
        tapRow(screen, 0);
        assertEquals("Silence", text(screen, R.id.track_title));
        // TRACK_MS of 60000 ms is one minute, shown as 1:00.
        assertEquals("1:00", text(screen, R.id.time_total));
        assertTrue(screen.findViewById(R.id.seekbar).isEnabled());
        assertEquals(Host.TRACK_MS, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertTrue(shown(screen, R.id.pause));
        assertFalse(shown(screen, R.id.play));
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        // The title is read from the last notification the service posted while in the foreground.
        assertEquals("Silence", shadowOf(shadowOf(service).getLastForegroundNotification())
                .getContentTitle());
    }

    @Test
    public void controlsPauseBlinkResumeStopAndMove() {
        Audio456252 screen = host.launch(Audio456252.class).get();
        tapRow(screen, 1);

        tap(screen, R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(shown(screen, R.id.play));
        View time = screen.findViewById(R.id.time_current);
        // Two samples one blink interval apart must find the paused time in opposite visibility
        // states.
        play(BlinkHandler.INTERVAL_MS);
        boolean first = time.getVisibility() == View.VISIBLE;
        play(BlinkHandler.INTERVAL_MS);
        assertNotEquals("the paused time blinks", first, time.getVisibility() == View.VISIBLE);

        tap(screen, R.id.play);
        assertTrue("play resumes the paused track", service.isPlaying());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        // From index 1, next plays index 2, "Part two", and prev returns to index 1, "Part one".
        tap(screen, R.id.next);
        assertEquals("Part two", service.getNowPlayingText());
        tap(screen, R.id.prev);
        assertEquals("Part one", text(screen, R.id.track_title));

        // Stop is an options menu entry rather than a view, so it is invoked through
        // onOptionsItemSelected.
        screen.onOptionsItemSelected(shadowOf(screen).getOptionsMenu().findItem(R.id.stop));
        host.settle();
        assertTrue(service.isStopped());
        // After stop the current time reads 0:00 again.
        assertEquals("0:00", text(screen, R.id.time_current));
        assertTrue(shown(screen, R.id.play));
    }

    @Test
    public void withAnotherListPlayingPrevAndNextMoveTheSelection() throws Exception {
        Audio456252 other = host.launch(Audio456252.class).get();
        // From here the service plays the other screen's list, starting at "Intro".
        tapRow(other, 0);
        Audio456250 screen = host.launch(Audio456250.class).get();
        Playlist playlist = service.getPlaylist();
        Playlist own = (Playlist) ShowScreen.field(screen, "playlist");

        tap(screen, R.id.next);
        tap(screen, R.id.next);
        tap(screen, R.id.next);
        // Three nexts and one prev move only this screen's selection, ending on index 1, while the
        // service keeps the other list and its first track.
        tap(screen, R.id.prev);
        assertEquals(1, own.getCurrentIndex());
        assertEquals("the service plays on", playlist, service.getPlaylist());
        assertEquals("Intro", service.getNowPlayingText());
        // Play then switches the service to this screen's list at the selected index 1, "Evening
        // bells".
        tap(screen, R.id.play);
        assertEquals("play starts the selected track", "Evening bells", service.getNowPlayingText());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        Audio456250 screen = host.launch(Audio456250.class).get();
        tapRow(screen, 0);
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // fromUser is true, as in a drag; 30000 ms is half of TRACK_MS and shows as 0:30.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        host.settle();
        // Checked with >= because playback may move past the seek point before the check.
        assertTrue(service.getPosition() >= 30000);
        assertEquals("0:30", text(screen, R.id.time_current));
    }

    @Test
    public void repeatAndShuffleDecideTheNextTrackAtTheEnd() {
        Audio456252 screen = host.launch(Audio456252.class).get();
        // Each tap on the repeat indicator steps the mode: first ONE_TRACK, then ALL_TRACKS.
        tap(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        tapRow(screen, 1);
        // 100 ms past TRACK_MS runs beyond the track's end, so the end-of-track rule applies once.
        play(Host.TRACK_MS + 100);
        assertEquals("one track repeats", 1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());

        tap(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        // Index 3 is the last of four, so under ALL_TRACKS its end wraps to index 0.
        tapRow(screen, 3);
        play(Host.TRACK_MS + 100);
        assertEquals("all tracks repeat from the first", 0, service.getPlaylist().getCurrentIndex());

        // A third tap moves the repeat mode on from ALL_TRACKS before shuffle is turned on.
        tap(screen, R.id.indicator_repeat);
        tap(screen, R.id.indicator_shuffle);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, service.getPlaylistMode());
        boolean[] played = new boolean[4];
        // Index 0 is playing when shuffle starts, so it counts as played; each of the next three
        // track ends must bring an index not yet heard.
        played[0] = true;
        for (int i = 1; i < 4; i++) {
            play(Host.TRACK_MS + 100);
            int index = service.getPlaylist().getCurrentIndex();
            assertFalse("shuffle plays each track once", played[index]);
            played[index] = true;
        }
        // With all four tracks played, the next end stops playback instead of repeating.
        play(Host.TRACK_MS + 100);
        assertTrue("the end of the shuffled list stops", service.isStopped());
    }

    @Test
    public void refreshWhileATrackPlaysKeepsItCurrent() throws Exception {
        Audio456252 screen = host.launch(Audio456252.class).get();
        Playlist before = (Playlist) ShowScreen.field(screen, "playlist");
        tapRow(screen, 2);
        // Refresh rebuilds the list while index 2 plays; the screen and the service must both keep
        // index 2 current, so next moves on to index 3, "Example radio".
        screen.onOptionsItemSelected(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
        host.settle();
        Playlist rebuilt = (Playlist) ShowScreen.field(screen, "playlist");
        assertNotEquals("the list is rebuilt", before, rebuilt);
        assertEquals(2, rebuilt.getCurrentIndex());
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        tap(screen, R.id.next);
        assertEquals("Example radio", service.getNowPlayingText());
    }

    @Test
    public void aListOpenedInShuffleModePlaysShuffled() throws Exception {
        // Shuffle is set from the Audio456250 screen; the Audio456252 screen launched later must
        // open its list in that mode.
        host.launch(Audio456252.class);
        tap(host.launch(Audio456250.class).get(), R.id.indicator_shuffle);
        // A fixed random source, so the order drawn is known not to be the list's saved order.
        Field random = Playlist.class.getDeclaredField("random");
        random.setAccessible(true);
        random.set(null, new Random(1));

        Audio456252 screen = host.launch(Audio456252.class).get();
        assertEquals(Playlist.PlaylistMode.SHUFFLE, ((Playlist) ShowScreen.field(screen, "playlist")).playlistMode);
        tapRow(screen, 0);
        List<Integer> played = new ArrayList<>();
        // Records each index while playing to each track's end; with repeat off, playback stops
        // after the last track.
        while (service.isPlaying()) {
            played.add(service.getPlaylist().getCurrentIndex());
            play(Host.TRACK_MS + 100);
        }
        assertNotEquals(Arrays.asList(0, 1, 2, 3), played);
    }

    @Test
    public void aTrackThatCannotBePlayedShowsTheError() throws Exception {
        Audio456250 screen = host.launch(Audio456250.class).get();
        // Robolectric's player fails with this IOException when given that source, the address of
        // the row tapped next.
        ShadowMediaPlayer.addException(DataSource.toDataSource(
                "https://audio.example.org/sounds/evening-bells.mp3"), new IOException("no network"));
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(1).performClick();
        host.settle();
        assertTrue(service.isStopped());
        assertEquals(host.app.getString(R.string.error_unable_to_play, "Evening bells"),
                text(screen, R.id.track_title));
        // After the failure, the service reports -1 for both position and duration.
        assertEquals(-1, service.getPosition());
        assertEquals(-1, service.getDuration());
    }

    @Test
    public void aPlayForAListTheServiceLacksWaitsForItsLoad() throws Exception {
        Audio456252 screen = host.launch(Audio456252.class).get();
        Playlist saved = (Playlist) ShowScreen.field(screen, "playlist");
        // With its list cleared, the service lacks the list that the play intent names.
        service.setPlaylist(null);

        Intent play = new Intent(AudioService.ACTION_PLAY, null, host.app, AudioService.class);
        play.putExtra(AudioService.EXTRA_TRACK_INDEX, 2);
        play.putExtra(AudioService.EXTRA_PLAYLIST_ID, saved.id);
        // The pending intent wraps a load intent for the list file the screen saved; the service
        // has to fire it and play index 2 once the list arrives.
        play.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, android.app.PendingIntent.getService(host.app, 1,
                Audio456252_PlaylistManager.createLoadIntent(host.app, "Audio456252_playlist.json"), 0));
        host.app.startService(play);
        host.settleUntil("the loaded list playing", () -> service.isPlaying());
        // The loaded list has the screen's saved track order, and its index 2 is "Part two".
        assertTrue(saved.sharesOrderWith(service.getPlaylist()));
        assertEquals("Part two", service.getNowPlayingText());
    }
}
