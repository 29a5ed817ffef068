/*
 * Binds a Playlist's tracks to RecyclerView rows and builds each row's context menu. Each view
 * holder sends taps to the ContextMenuListener and long presses to populateContextMenu.
 * populateContextMenu adds the adapter's own entries, then asks the ContextMenuCallback for the
 * screen's. Entries carry the row position as item id and the action as group id, so a screen's
 * menu handler reads both from the chosen MenuItem. Replacing the playlist redraws every row.
 */
package nl.aldatia.apps;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each with its title and description. A tap on a row selects
 * its track; a long press opens the row's context menu.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.TrackViewHolder> {

    /** Context menu group ids of the entries the adapter adds; the screens act on them. */
    static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    static final int GROUP_DOWNLOAD = 12;
    static final int GROUP_CANCEL_DOWNLOAD = 13;
    static final int GROUP_PLAY = 14;
    static final int GROUP_PAUSE = 16;
    static final int GROUP_STOP = 17;
    static final int GROUP_REWIND = 18;
    static final int GROUP_DELETE_CACHED = 19;

    /** Adds the screen's own entries to a row's context menu. */
    public interface ContextMenuCallback {
        void populateContextMenu(ContextMenu menu, int position);
    }

    /** Told of the track the user taps. */
    public interface ContextMenuListener {
        void onTrackSelected(int position);
    }

    private final Context context;
    private final ContextMenuListener listener;
    private final ContextMenuCallback callback;
    private final int rowLayoutResId;
    /**
     * Null until a playlist is given; the adapter then shows no rows.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, ContextMenuListener listener,
                            ContextMenuCallback callback, Playlist playlist, int rowLayoutResId) {
        this.context = context;
        this.listener = listener;
        this.callback = callback;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, since the new playlist may differ at any position.
        notifyDataSetChanged();
    }

    /**
     * The track at a position, or null.
     */
    public Object getItem(int position) {
        // Returns Object, so callers cast it to AudioItem, as populateContextMenu does.
        return playlist != null ? playlist.get(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(context).inflate(rowLayoutResId, parent, false);
        return new TrackViewHolder(row);
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        // playlist is not null here: with no playlist, getItemCount is 0 and RecyclerView binds no
        // row.
        AudioItem item = playlist.get(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // The description line is removed from the layout when it is null or empty, so a row with
        // only a title is shorter.
        holder.description.setVisibility(item.description != null && item.description.length() > 0
                ? View.VISIBLE : View.GONE);
        // The current track's row is activated and every other row deactivated, which also clears
        // the flag on recycled rows.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    /**
     * Fills a row's context menu: play on every row; pause, stop and rewind on the current track;
     * the download entries on a downloadable track that is not a live stream; then the screen's
     * own entries. Each entry's item id is the row's position.
     */
    void populateContextMenu(ContextMenu menu, int position) {
        AudioItem item = (AudioItem) getItem(position);
        // An empty position gives an empty menu, and the screen's callback is not asked either.
        if (item == null) {
            return;
        }
        menu.add(GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
        if (playlist.isCurrentIndex(position)) {
            menu.add(GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
            menu.add(GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
            menu.add(GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
        }
        if (item.isDownloadable() && !item.type.isLiveStream()) {
            menu.add(GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
            menu.add(GROUP_DOWNLOAD_AND_PLAY, position, 0,
                    R.string.audio_context_menu_download_and_play);
            menu.add(GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
            menu.add(GROUP_DELETE_CACHED, position, 0, R.string.audio_context_menu_delete_cached);
        }
        // Called last, so the screen's entries follow the adapter's.
        callback.populateContextMenu(menu, position);
    }

    class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;

        TrackViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title);
            description = (TextView) row.findViewById(R.id.description);
            // The row itself handles both gestures, so the whole row is the touch target.
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition reads the position at the moment of the tap, so it holds even
            // when rows have moved since binding.
            listener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view,
                                        ContextMenu.ContextMenuInfo menuInfo) {
            populateContextMenu(menu, getAdapterPosition());
        }
    }
}
