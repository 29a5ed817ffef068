/*
 * Holds a fixed list of tracks together with a current index and a play-order array; next and
 * previous move through that order, and shuffle replaces it. A SHUFFLE list draws its order the
 * first time the order is needed, if it was never shuffled. PlaylistExpander builds a Playlist
 * from resource arrays, replacing each PLAYLIST entry with the tracks of an m3u asset file.
 * PlaylistFile writes a list with its modes, order and current index as JSON in the app's files
 * and rebuilds it from there.
 */
package nl.aldatia.apps;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * The track list of a screen, with its current track, its play order and its shuffle and repeat
 * modes. Screens and the audio service share one instance when they play the same list.
 */
public class Playlist {

    public enum PlaylistMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * Why the list moves on: the user asked for the next track, or the current one ended.
     */
    public enum AdvanceReason {
        MANUAL,
        TRACK_ENDED
    }

    /**
     * How the list is kept up to date: AUTOMATIC lists are expanded again from their resources.
     */
    public enum PlaylistUpdateMode {
        AUTOMATIC
    }

    /**
     * One source shared by all lists. It is created by prepare, which shuffle calls first.
     */
    private static Random random;

    public String id;
    public String title;
    public String name;
    public String description;
    /** The application context the list's assets and resources are read through; not saved. */
    public Context context;
    public String options;
    /** The asset folder that ASSET tracks are read from: the folder part of the list's name. */
    public String audioFolder = "";
    public String ownerClassName;
    public PlaylistUpdateMode updateMode = PlaylistUpdateMode.AUTOMATIC;
    public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * A copy of the list given to the constructor, so later changes to the caller's list do not
     * reach it. In this code order always has one entry per item.
     */
    private final List<AudioItem> items;
    /** The play order: order[k] is the index of the k-th track to play. */
    private int[] order;
    /** Whether order was drawn by shuffle or loaded shuffled; a SHUFFLE list draws one first. */
    private boolean orderShuffled;
    /**
     * -1 means no current track. setCurrentIndex maps any out-of-range index to -1.
     */
    private int currentIndex = -1;

    Playlist(String id, List<AudioItem> items) {
        this.id = id;
        this.items = new ArrayList<>(items);
        // The identity order plays the tracks as listed: order[k] is k.
        this.order = identity(this.items.size());
    }

    private static int[] identity(int size) {
        int[] order = new int[size];
        for (int i = 0; i < size; i++) {
            order[i] = i;
        }
        return order;
    }

    /**
     * Makes the shared random source that shuffle draws from ready.
     */
    static synchronized void prepare() {
        // Synchronized, so threads that shuffle at the same time create only one Random.
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * True when the track types array names at least one playlist file, whose tracks must be
     * read before the list can be shown.
     */
    static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesResId);
        String[] files = resources.getStringArray(filesResId);
        // Only positions present in both arrays count. Types of length 3 and files of length 2
        // check just the first two entries.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.fromName(types[i]) == AudioItem.Type.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem get(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUrl(int index) {
        AudioItem item = get(index);
        return item != null ? item.url : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // On a list of 3 tracks, setCurrentIndex(5) or setCurrentIndex(-2) leaves no current track
        // (-1).
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // isCurrentIndex(-1) is false even when there is no current track.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrent() {
        return get(currentIndex);
    }

    /**
     * The index of this very item, or -1.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Compares references, so an equal item with the same address that is a different
            // object is not found.
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals treats two nulls as equal, so a null url matches the first track
            // with no address.
            if (TextUtils.equals(items.get(i).url, url)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Two lists are the same playlist when they have the same id, whatever their tracks.
     */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    /**
     * This very list object: the screens ask whether the service still holds the list they have.
     */
    public boolean isEqualTo(Object other) {
        return other == this;
    }

    /**
     * The same playlist with the same tracks, in the same places.
     */
    private boolean hasSameTracks(Playlist playlist) {
        // Different ids or track counts end the check before the tracks are compared one by one.
        if (!isSamePlaylist(playlist) || playlist.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.areSame(items.get(i), playlist.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The same tracks, played in the same order.
     */
    public boolean sharesOrderWith(Playlist other) {
        // Non-SHUFFLE lists compare as the identity order. Asking about a SHUFFLE list that was
        // never shuffled draws its order on either side as a side effect.
        return other == this
                || (other != null && hasSameTracks(other) && Arrays.equals(playOrder(), other.playOrder()));
    }

    /**
     * The order a SHUFFLE list plays in, drawn here when the mode was assigned to a list that was
     * never shuffled.
     */
    private int[] playOrder() {
        // Returns a fresh identity order but keeps the stored one. Switching from SHUFFLE to
        // SEQUENTIAL and back therefore restores the earlier shuffled order without drawing a new
        // one.
        if (playlistMode != PlaylistMode.SHUFFLE) {
            return identity(items.size());
        }
        if (!orderShuffled) {
            shuffle();
        }
        return order;
    }

    /**
     * Draws a new play order. The current track stays where play is, so shuffling does not
     * change what plays now: it is put first and the others follow in random order.
     */
    public void shuffle() {
        prepare();
        int size = items.size();
        int[] shuffled = identity(size);
        // A Fisher–Yates shuffle: each position from the last down swaps with a random position at
        // or below it, so every order is equally likely.
        for (int i = size - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int t = shuffled[i];
            shuffled[i] = shuffled[j];
            shuffled[j] = t;
        }
        // Example: with the shuffled order [2,0,1] and current track 1, track 1 is found at
        // position 2 and swapped to the front, giving [1,0,2].
        if (isValidIndex(currentIndex)) {
            for (int k = 0; k < size; k++) {
                if (shuffled[k] == currentIndex) {
                    shuffled[k] = shuffled[0];
                    shuffled[0] = currentIndex;
                    break;
                }
            }
        }
        order = shuffled;
        orderShuffled = true;
    }

    /**
     * Returns -1 for a track not in the order, including the current index -1. next then starts at
     * position 0 and previous goes below 0.
     */
    private int positionInOrder(int index) {
        int[] playOrder = playOrder();
        for (int k = 0; k < playOrder.length; k++) {
            if (playOrder[k] == index) {
                return k;
            }
        }
        return -1;
    }

    /**
     * Moves to the track after the current one in the play order and returns its index. A track
     * that ended is played again when one track repeats. Past the last track the list starts
     * over when it repeats; otherwise nothing follows: -1 is returned and the current index stays.
     */
    public int next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return -1;
        }
        // Only a track that ended repeats. A manual skip with ONE_TRACK moves on, and past the
        // last track it wraps like ALL_TRACKS, because only OFF stops there.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        // Example: 3 tracks in list order with the current track 2 give position 3. With OFF this
        // returns -1 and the current index stays 2; with ALL_TRACKS it gives position 0, so track
        // 0 plays.
        int position = positionInOrder(currentIndex) + 1;
        if (position >= items.size()) {
            if (repeatMode == RepeatMode.OFF) {
                return -1;
            }
            position = 0;
        }
        currentIndex = playOrder()[position];
        return currentIndex;
    }

    /**
     * Moves to the track before the current one in the play order and returns its index. Before
     * the first track the list goes round to the last one when all tracks repeat, and stays on
     * the first otherwise.
     */
    public int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        // With no current track, position -2 gives the last track under ALL_TRACKS and the first
        // otherwise. From the first position with OFF, the list stays on the first track.
        int position = positionInOrder(currentIndex) - 1;
        if (position < 0) {
            position = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
        }
        currentIndex = playOrder()[position];
        return currentIndex;
    }

    /**
     * Builds playlists: from the screens' resource arrays, or from those arrays with each playlist
     * file read and replaced by its tracks. A deactivated expander stops reading and builds
     * nothing.
     */
    public static class PlaylistExpander {
        /**
         * These settings are copied onto the built Playlist by build.
         */
        public String name;
        public String description;
        public Context context;
        public String options;
        public PlaylistUpdateMode updateMode = PlaylistUpdateMode.AUTOMATIC;
        public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;

        /**
         * Null when the expander was made with only a context. build then uses name for both the
         * id and the title.
         */
        private final String id;
        private final String title;
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Volatile, because deactivate and the status getters may run on another thread while an
         * expansion runs.
         */
        private volatile boolean cancelled;
        private volatile boolean expanding;
        private volatile boolean expanded;
        private Playlist playlist;

        public PlaylistExpander(Context context) {
            this(null, null);
            // The application context is kept so a screen's context does not outlive the screen
            // through this expander.
            this.context = context.getApplicationContext();
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Takes the tracks from the four resource arrays as they stand, one track an entry.
         */
        public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId,
                                              int descriptionsResId, int trackTypesResId) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] types = resources.getStringArray(trackTypesResId);
            // The files array sets the number of tracks. A shorter title, description or type
            // array gives "" through entry. Tracks add up across calls, since the list is never
            // cleared.
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
                        AudioItem.Type.fromName(entry(types, i))));
            }
            return this;
        }

        private static String entry(String[] values, int i) {
            return i < values.length ? values[i] : "";
        }

        /**
         * Takes the tracks from the arrays, reading each playlist entry's file from the assets in
         * its place. getPlaylist then gives the result, or null when the expander was deactivated
         * or a playlist file could not be read.
         */
        public PlaylistExpander expandAudioUrisTitlesDescriptionsTrackTypes(
                String[] urls, String[] titles, String[] descriptions, String[] trackTypes) {
            // playlist is cleared first, so getPlaylist returns null while the expansion runs and
            // after a cancel or failure.
            expanding = true;
            playlist = null;
            try {
                for (int i = 0; i < urls.length && !cancelled; i++) {
                    AudioItem.Type type = AudioItem.Type.fromName(entry(trackTypes, i));
                    if (type == AudioItem.Type.PLAYLIST) {
                        // The file is looked up in the folder of name, so name must be set before
                        // expanding.
                        tracks.addAll(readPlaylistFile(urls[i]));
                    } else {
                        tracks.add(new AudioItem(urls[i], entry(titles, i),
                                entry(descriptions, i), type));
                    }
                }
                // The loop can end early on a cancel with some tracks already added. Checking
                // again here keeps such a partial list from being built.
                if (!cancelled) {
                    playlist = build();
                    // Set only on success. A cancel or an I/O failure leaves it false.
                    expanded = true;
                }
            } catch (IOException e) {
                // An unreadable file leaves playlist null and expanded false.
                e.printStackTrace();
            } finally {
                expanding = false;
            }
            return this;
        }

        public Playlist getPlaylist() {
            return playlist;
        }

        private List<AudioItem> readPlaylistFile(String url) throws IOException {
            // Example: the name "radio/main" with the entry "list.m3u" opens the asset
            // "radio/list.m3u".
            InputStream in = context.getAssets().open(assetPath(folderOf(name), url));
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                List<String> lines = new ArrayList<>();
                // A cancel stops reading. The lines read so far are still parsed, but the result
                // is not built.
                for (String line; (line = reader.readLine()) != null && !cancelled; ) {
                    // Lines are trimmed, so parseM3u sees "#EXTINF:" and blank lines even when
                    // they are indented.
                    lines.add(line.trim());
                }
                return parseM3u(lines);
            } finally {
                in.close();
            }
        }

        /**
         * An m3u file: one address a line; an #EXTINF line before it gives its title after the
         * comma. Other lines starting with # are comments.
         */
        static List<AudioItem> parseM3u(List<String> lines) {
            List<AudioItem> items = new ArrayList<>();
            String title = null;
            for (String line : lines) {
                if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    // "#EXTINF:123,Song A" gives "Song A". A line without a comma gives null, so
                    // the next address is used as its own title.
                    title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    items.add(new AudioItem(line, title != null ? title : line, "", typeOf(line)));
                    // Reset so an #EXTINF title applies only to the address line that follows it.
                    title = null;
                }
            }
            return items;
        }

        /**
         * A playlist file's entry is an asset when it has no scheme, a downloadable file when its
         * address ends in an audio file's extension, and a live stream otherwise.
         */
        static AudioItem.Type typeOf(String url) {
            String lower = url.toLowerCase();
            // The scheme check ignores case because of lower. An entry such as "music/a.mp3" is an
            // ASSET despite its extension.
            if (!lower.startsWith("http://") && !lower.startsWith("https://")) {
                return AudioItem.Type.ASSET;
            }
            // The query and fragment are cut off first. An http address whose path ends in ".mp3"
            // followed by "?t=1" is a FILE; one whose path has no audio extension is a STREAM.
            String path = lower.replaceFirst("[?#].*$", "");
            for (String extension : new String[]{".mp3", ".m4a", ".aac", ".ogg", ".oga",
                    ".opus", ".wav", ".flac"}) {
                if (path.endsWith(extension)) {
                    return AudioItem.Type.FILE;
                }
            }
            return AudioItem.Type.STREAM;
        }

        public Playlist build() {
            // Without an id the name becomes the list's id, so lists built from the same name
            // count as the same playlist.
            Playlist built = new Playlist(id != null ? id : name, tracks);
            built.title = title != null ? title : name;
            built.name = name;
            built.description = description;
            built.context = context;
            built.options = options;
            built.audioFolder = folderOf(name);
            built.ownerClassName = ownerClassName;
            built.updateMode = updateMode;
            built.playlistMode = playlistMode;
            built.repeatMode = repeatMode;
            // The new list has no current track, so shuffling here only permutes the order and
            // marks it as shuffled.
            if (playlistMode == PlaylistMode.SHUFFLE) {
                built.shuffle();
            }
            return built;
        }

        public void deactivate() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isExpanding() {
            return expanding;
        }

        public boolean isExpanded() {
            return expanded;
        }
    }

    /**
     * "Audio456250/playlist_1" keeps its assets in "Audio456250"; a name with no folder, at the
     * top of the assets.
     */
    static String folderOf(String name) {
        // slash > 0 also gives "" for a name starting with its only slash, such as "/x". A null
        // name gives "" as well.
        int slash = name != null ? name.lastIndexOf('/') : -1;
        return slash > 0 ? name.substring(0, slash) : "";
    }

    /**
     * The asset path of a track: its address under the folder, when there is a folder.
     */
    static String assetPath(String folder, String url) {
        // With an empty or null folder, the address is used as the path unchanged.
        return folder != null && folder.length() > 0 ? folder + "/" + url : url;
    }

    /**
     * A playlist saved as JSON in the app's files, with its tracks, modes, play order and current
     * track. Loading can be cancelled from another thread by setting state to CANCELLED.
     */
    public static class PlaylistFile {

        public enum State {
            IDLE,
            LOADING,
            LOADED,
            SAVING,
            SAVED,
            CANCELLED
        }

        /**
         * Volatile, because another thread sets CANCELLED to stop a load in progress.
         */
        public volatile State state = State.IDLE;
        /** When the loaded file was last written, in milliseconds since the epoch. */
        public long lastModified;

        private final Playlist playlist;
        /**
         * Null before a load, after loading an empty file, and when a load was cancelled before
         * any file had been read.
         */
        private JSONObject json;

        public PlaylistFile() {
            this(null);
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the named file. A missing file throws FileNotFoundException, a file that is not
         * a saved playlist an IOException; an empty file loads nothing, and isEmpty tells so.
         */
        public void loadJSON(Context context, String filename) throws IOException {
            state = State.LOADING;
            File file = context.getFileStreamPath(filename);
            if (!file.exists()) {
                // The state goes back to IDLE before throwing, so isLoading does not stay true
                // after a missing file.
                state = State.IDLE;
                throw new FileNotFoundException(file.getPath());
            }
            // Read before the contents, so it is set even when the load is then cancelled.
            lastModified = file.lastModified();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = new FileInputStream(file);
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    if (state == State.CANCELLED) {
                        // A cancel returns at once, leaving json as it was and the state
                        // CANCELLED.
                        return;
                    }
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            // Trimmed, so a file holding only whitespace counts as empty.
            String text = bytes.toString("UTF-8").trim();
            try {
                json = text.length() > 0 ? new JSONObject(text) : null;
            } catch (JSONException e) {
                state = State.IDLE;
                throw new IOException("Not a saved playlist: " + filename, e);
            }
            // A cancel that arrives after the last read keeps CANCELLED, even though json has been
            // replaced.
            if (state != State.CANCELLED) {
                state = State.LOADED;
            }
        }

        public boolean isEmpty() {
            return json == null;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isLoading() {
            return state == State.LOADING;
        }

        public boolean isSaving() {
            return state == State.SAVING;
        }

        /**
         * The loaded playlist, or null when nothing was loaded.
         */
        public Playlist createPlaylist(Context context) throws IOException {
            // Only json is checked, so a cancelled load that had already read the file still gives
            // a list.
            if (json == null) {
                return null;
            }
            try {
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.optString("url"), track.optString("title"),
                            track.optString("description"),
                            AudioItem.Type.valueOf(track.getString("type")));
                    item.album = track.optString("album", null);
                    item.artist = track.optString("artist", null);
                    item.year = track.optString("year", null);
                    items.add(item);
                }
                Playlist loaded = new Playlist(json.getString("id"), items);
                loaded.title = json.optString("title", null);
                loaded.name = json.optString("name", null);
                loaded.description = json.optString("description", null);
                loaded.options = json.optString("options", null);
                loaded.audioFolder = json.optString("audioFolder", "");
                loaded.ownerClassName = json.optString("ownerClassName", null);
                loaded.context = context.getApplicationContext();
                // A missing mode key throws JSONException, and an unknown mode name throws
                // IllegalArgumentException. Both end the load as "Not a saved playlist".
                loaded.updateMode = PlaylistUpdateMode.valueOf(json.getString("updateMode"));
                loaded.playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray order = json.getJSONArray("order");
                // The saved order is used only when it has one entry per track. Otherwise the
                // identity order from the constructor stays, and a SHUFFLE list draws a new order
                // on first use.
                if (order.length() == items.size()) {
                    for (int i = 0; i < order.length(); i++) {
                        loaded.order[i] = order.getInt(i);
                    }
                    // A saved order equal to the identity counts as not shuffled, so a SHUFFLE
                    // list draws a fresh order when it is next used.
                    loaded.orderShuffled = !Arrays.equals(loaded.order, identity(items.size()));
                }
                // A saved index outside the tracks becomes -1 through setCurrentIndex.
                loaded.setCurrentIndex(json.getInt("currentIndex"));
                return loaded;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Not a saved playlist", e);
            }
        }

        /**
         * Needs the Playlist given to the constructor. The no-argument constructor serves loading
         * only.
         */
        public void saveJSON(Context context, String filename) throws IOException {
            state = State.SAVING;
            try {
                JSONObject out = new JSONObject();
                out.put("id", playlist.id);
                // With org.json, putting a null value removes the key, so null fields are left out
                // of the file and read back as null by optString.
                out.put("title", playlist.title);
                out.put("name", playlist.name);
                out.put("description", playlist.description);
                out.put("options", playlist.options);
                out.put("audioFolder", playlist.audioFolder);
                out.put("ownerClassName", playlist.ownerClassName);
                out.put("updateMode", playlist.updateMode.name());
                out.put("playlistMode", playlist.playlistMode.name());
                out.put("repeatMode", playlist.repeatMode.name());
                // -1 is saved when there is no current track, and loading turns it back into -1.
                out.put("currentIndex", playlist.getCurrentIndex());
                JSONArray order = new JSONArray();
                // The stored order is saved even when the mode is SEQUENTIAL, so a list switched
                // back to SHUFFLE after loading keeps its earlier order.
                for (int index : playlist.order) {
                    order.put(index);
                }
                out.put("order", order);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("url", item.url);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("type", item.type.name());
                    track.put("album", item.album);
                    track.put("artist", item.artist);
                    track.put("year", item.year);
                    tracks.put(track);
                }
                out.put("tracks", tracks);
                // The file is replaced whole on each save.
                OutputStream stream = new FileOutputStream(context.getFileStreamPath(filename));
                try {
                    stream.write(out.toString().getBytes("UTF-8"));
                } finally {
                    stream.close();
                }
                // Set only after the bytes are written and the stream is closed.
                state = State.SAVED;
            } catch (JSONException e) {
                state = State.IDLE;
                throw new IOException("Unable to write the playlist", e);
            }
        }
    }
}
