/*
 * Binds each track of a Playlist to a row inflated from audio_list_item. The row's title is bold
 * and its background tinted when the playlist reports that index as current, and the description
 * is hidden when it is null or empty. A click or a long-press context menu on a row is passed to
 * one of the two listeners, along with the position the row was bound at. setPlaylist swaps the
 * data and redraws the list, and with no playlist the list has zero rows.
 */
package com.obrevik.nussadanraramp3;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each, with the current track marked.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.item_title);
            description = (TextView) itemView.findViewById(R.id.item_description);
        }
    }

    private final Context context;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    /**
     * Not final because setPlaylist replaces it; it may be null, and getItemCount then gives 0.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener,
            OnItemContextMenuListener contextMenuListener, Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list is rebound because any row may differ under the new playlist, including
        // which index is current.
        notifyDataSetChanged();
    }

    /** The track at position, or null when out of range or there is no playlist. */
    public AudioItem getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is passed
        // only so the row's layout params are resolved against it.
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.audio_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        AudioItem item = getItem(position);
        // RecyclerView binds only positions below getItemCount, which is 0 without a playlist, so
        // playlist is not null here.
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(item == null ? null : item.title);
        // Both the bold and the normal case are set explicitly because holders are recycled; a row
        // that last showed the current track would otherwise keep its bold title and tint.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        String description = item == null ? null : item.description;
        holder.description.setText(description);
        // GONE rather than INVISIBLE, so an empty description takes no space in the row.
        holder.description.setVisibility(description == null || description.isEmpty() ? View.GONE : View.VISIBLE);
        holder.itemView.setBackgroundColor(current
                ? context.getResources().getColor(R.color.playlist_current_background, null) : Color.TRANSPARENT);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The listeners are attached again on each bind, so a recycled row reports the
                // position it was last bound to.
                clickListener.onItemClick(position);
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
                contextMenuListener.onCreateContextMenu(menu, position);
            }
        });
    }
}
