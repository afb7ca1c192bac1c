/*
 * Adapts a Playlist to RecyclerView rows. onCreateViewHolder inflates a row and wires its
 * listeners once, and onBindViewHolder fills the text and highlight each time a holder is reused
 * for a position. The listeners look up the holder's adapter position when the event happens, so
 * they follow the row across recycling. The playlist field is the only shared state: a null
 * playlist acts as an empty list, and setPlaylist swaps it and redraws every row.
 */
package com.pritafen.arabicmusic;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in a RecyclerView, one row layout per track with the TextViews
 * R.id.title and R.id.description. The current track is highlighted. A tap hands the track index
 * to the OnItemClickListener; a long press opens a context menu filled by the
 * OnItemContextMenuListener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    // Background of the current track's row
    private static final int CURRENT_ROW_COLOUR = 0x3300695C;

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * May be null; getItemCount then reports 0 and getItem returns null.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener,
                           OnItemContextMenuListener contextMenuListener, Playlist playlist,
                           @LayoutRes int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * Show another playlist (or the same one after a change) and redraw.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole set is redrawn, so a changed current index moves the highlight as well.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; passing parent still
        // gives the row the parent's layout params.
        final ViewHolder holder = new ViewHolder(inflater.inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at click time rather than captured, because the holder is
                // recycled for other positions. NO_POSITION appears while the row is being removed
                // or a layout change is pending, and such clicks are dropped.
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && clickListener != null) {
                    clickListener.onItemClick(position);
                }
            }
        });
        // Setting this listener makes the row long-clickable; the activity receives the chosen
        // entry in onContextItemSelected.
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && contextMenuListener != null) {
                    contextMenuListener.onCreateItemContextMenu(menu, position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // A null item leaves both TextViews empty.
        holder.title.setText((item != null) ? item.title : null);
        holder.description.setText((item != null) ? item.description : null);
        boolean current = playlist != null && playlist.isCurrentIndex(position);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        if (current) {
            holder.itemView.setBackgroundColor(CURRENT_ROW_COLOUR);
        } else {
            // Every bind sets the background, because a recycled holder may still carry the
            // highlight from its previous position; the saved default undoes it.
            holder.itemView.setBackground(holder.defaultBackground);
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final Drawable defaultBackground;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
            description = (TextView) itemView.findViewById(R.id.description);
            // This is read in the constructor, before any bind has coloured the row, so it is the
            // layout's own background, which may be null.
            defaultBackground = itemView.getBackground();
        }
    }
}
