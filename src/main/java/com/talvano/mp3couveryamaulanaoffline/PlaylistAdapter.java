/*
 * Binds a Playlist to a RecyclerView: getItemCount and onBindViewHolder read the current playlist,
 * and setPlaylist swaps it and redraws every row. Each holder wires its tap and long-press
 * handlers once, when it is created, and looks up its own position only when an event fires. That
 * way a recycled row always reports the track it now shows. A null playlist is allowed and shows
 * as an empty list.
 */
package com.talvano.mp3couveryamaulanaoffline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track of a playlist, inflated from the screen's row layout: the title and the description.
 * A tap goes to {@link ItemClickListener#onItemClick}, a long press asks
 * {@link ContextMenuListener#onCreateItemContextMenu} for the row's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.title_text);
            description = row.findViewById(R.id.description_text);
        }
    }

    private final LayoutInflater inflater;
    private final ContextMenuListener contextMenuListener;
    private final ItemClickListener itemClickListener;
    private final int rowLayout;
    /**
     * Not final, because setPlaylist replaces it. It may be null, which getItemCount reports as
     * zero rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ContextMenuListener contextMenuListener,
                           ItemClickListener itemClickListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.contextMenuListener = contextMenuListener;
        this.itemClickListener = itemClickListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Gives null instead of throwing when there is no playlist or when playlist.isValidIndex
     * rejects the position.
     */
    public Object getItem(int position) {
        if (playlist == null || !playlist.isValidIndex(position))
            return null;
        return playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, not captured when the holder is made. It may
                // be RecyclerView.NO_POSITION (-1) if the row is no longer bound, so the listener
                // must handle that value.
                itemClickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        // Registering this listener makes the row long-clickable. contextMenuListener fills the
        // menu using the row's current adapter position.
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // No null check is needed here: with a null playlist getItemCount is 0, so no row is ever
        // bound.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Setting VISIBLE in the other case is needed because a recycled holder may still be
        // hidden from an earlier track.
        holder.description.setVisibility(item.description == null || item.description.length() == 0
                ? View.GONE : View.VISIBLE);
    }
}
