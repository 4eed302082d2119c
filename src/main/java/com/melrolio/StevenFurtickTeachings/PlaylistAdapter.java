package com.melrolio.StevenFurtickTeachings;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The podcast screen's episode list: a row per playlist item (android.R.layout.simple_list_item_2)
 * with its title on the first line and its cache state on the second. A tap goes to
 * {@link OnEpisodeClickListener#onEpisodeClick}, a long press opens the row's context menu, filled
 * by {@link OnContextMenuListener#populateContextMenu}.
 * The states are read from one {@link AudioCache}, the bound cache service or a snapshot;
 * setting the snapshot to null (as the screen does when the service goes) shows no states. The
 * state is shown by its {@link CacheItem.Status} name, and nothing for NONE.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface OnEpisodeClickListener {
        void onEpisodeClick(int index);
    }

    public interface OnContextMenuListener {
        void populateContextMenu(ContextMenu menu, int trackIndex);
    }

    private final LayoutInflater inflater;
    private final OnEpisodeClickListener clickListener;
    private final OnContextMenuListener contextMenuListener;
    private Playlist playlist;
    private AudioCache cache;

    public PlaylistAdapter(final Context context, final OnEpisodeClickListener clickListener,
                           final OnContextMenuListener contextMenuListener, final Playlist playlist,
                           final AudioCacheService cacheService) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.cache = cacheService;
    }

    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public void setCacheService(final AudioCacheService cacheService) {
        setCacheSnapshot(cacheService);
    }

    public void setCacheSnapshot(final AudioCache cache) {
        this.cache = cache;
        notifyDataSetChanged();
    }

    public AudioItem itemAt(final int index) {
        return ((playlist != null) && playlist.isValidIndex(index)) ? playlist.itemAt(index) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return new ViewHolder(inflater.inflate(android.R.layout.simple_list_item_2, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        AudioItem item = itemAt(position);
        holder.title.setText((item != null) ? item.title : "");
        String state = "";
        if ((item != null) && (cache != null)) {
            CacheItem.Status status = cache.getStatus(item.path);
            if ((status != null) && (status != CacheItem.Status.NONE)) {
                String name = status.name();
                state = name.charAt(0) + name.substring(1).toLowerCase();
            }
        }
        holder.state.setText(state);
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView state;

        ViewHolder(final View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(android.R.id.text1);
            state = (TextView) itemView.findViewById(android.R.id.text2);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(final View view) {
            clickListener.onEpisodeClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.populateContextMenu(menu, getAdapterPosition());
        }
    }
}
