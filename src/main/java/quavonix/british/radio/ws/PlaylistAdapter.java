/*
 * Binds a Playlist to RecyclerView rows. The screen passes in the playlist, its row layout and two
 * callbacks, and can swap the playlist later through setPlaylist, which redraws every row. Each
 * holder gets its click and context-menu listeners once, when it is made. Binding reads the
 * playlist's current index and playerState at that moment, so a change to either shows only after
 * the rows are bound again.
 */
package quavonix.british.radio.ws;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist in a screen's RecyclerView, one row (the screen's own row layout, with a title,
 * a description and a playing indicator) a track. It marks the track that plays or is paused, and
 * hands taps and context menus to the screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    /**
     * Finds the three child views once per inflated row. The row layout must contain title,
     * description and playing_indicator, or binding hits a null view.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final ImageView indicator;

        ViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title);
            description = (TextView) view.findViewById(R.id.description);
            indicator = (ImageView) view.findViewById(R.id.playing_indicator);
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutResId;
    /**
     * Not final because setPlaylist replaces it; null counts as an empty list.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
            Playlist playlist, int rowLayoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Gives null when no playlist is set, instead of failing.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // Gives zero rows while the playlist is null, so onBindViewHolder, which has no null
        // check, is not reached then.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(inflater.inflate(rowLayoutResId, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the tap happens, not when the holder is made, because
                // RecyclerView reuses holders for other rows.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menuListener.onCreateContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // A null or empty description is set to GONE, so the title has the row to itself.
        holder.description.setVisibility(item.description != null && !item.description.isEmpty() ? View.VISIBLE : View.GONE);
        // Example: with current index 2 and state Paused, row 2 shows the pause icon and is
        // activated. Once the state is Stopped, no row is marked, though the index stays 2.
        boolean current = playlist.isCurrentIndex(position) && playlist.playerState != AudioService.PlayerState.Stopped;
        // INVISIBLE rather than GONE keeps the indicator's space, so titles line up across rows.
        holder.indicator.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
        holder.indicator.setImageResource(playlist.playerState == AudioService.PlayerState.Paused
                ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        holder.itemView.setActivated(current);
    }
}
