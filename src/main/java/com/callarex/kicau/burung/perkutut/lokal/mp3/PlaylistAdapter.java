package com.callarex.kicau.burung.perkutut.lokal.mp3;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each with title and description; the playlist's current
 * track is marked. A tap reports the row's position to the ItemClickListener; a long press opens
 * the row's context menu, which the ContextMenuListener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    /** Told the position of a tapped row. */
    public interface ItemClickListener {
        void onItemClick(int index);
    }

    /** Fills the context menu of the row at position. */
    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    public Playlist playlist;
    /** The audio cache whose states the rows show; null until the screen has it. */
    public AudioCacheApi cache;

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    /** Shows another playlist, or the same one changed, and rebinds every row. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final TrackViewHolder holder = new TrackViewHolder(inflater.inflate(R.layout.playlist_item, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(holder.getAdapterPosition());
                }
            }
        });
        // Makes the row long-clickable; a long press builds its menu here.
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                if (contextMenuListener != null) {
                    contextMenuListener.onCreateContextMenu(menu, holder.getAdapterPosition());
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        boolean current = playlist != null && position == playlist.getCurrentIndex();
        holder.title.setText(item != null ? item.title : null);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        String description = item != null ? item.description : null;
        holder.description.setText(description);
        holder.description.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
        holder.currentMark.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
        int cacheText = item != null && cache != null && item.uri != null ? getCacheText(cache.getItem(item.uri)) : 0;
        holder.cacheState.setText(cacheText != 0 ? holder.cacheState.getContext().getString(cacheText) : "");
        holder.cacheState.setVisibility(cacheText != 0 ? View.VISIBLE : View.GONE);
    }

    /** A downloaded file, or a download on its way, is shown; other states show nothing. */
    private static int getCacheText(CacheItem cacheItem) {
        if (cacheItem.state == CacheItem.CacheState.QUEUED) {
            return R.string.cache_state_queued;
        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
            return R.string.status_downloading;
        }
        return cacheItem.pinned ? R.string.cache_state_downloaded : 0;
    }

    /** The views of one row. */
    public static class TrackViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final ImageView currentMark;
        final TextView cacheState;

        TrackViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.row_title);
            description = itemView.findViewById(R.id.row_description);
            currentMark = itemView.findViewById(R.id.row_current);
            cacheState = itemView.findViewById(R.id.row_cache_state);
        }
    }
}
