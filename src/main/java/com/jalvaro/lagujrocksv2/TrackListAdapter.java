/*
 * Binds a Playlist to a RecyclerView, one row per item, and forwards taps and context-menu
 * requests to the two listener interfaces with the row's track index. Each holder records the
 * position it was last bound to, and its click and menu handlers report that stored index. The
 * current track is marked with bold text and a highlight colour, while every other row is reset to
 * normal text and a transparent background, because holders are recycled between rows. Setting a
 * new playlist triggers a full rebind.
 */
package com.jalvaro.lagujrocksv2;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track showing its title; the playlist's current track is shown apart. A tap selects
 * the track and a long press opens its context menu.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder>
{
    public interface OnTrackSelectListener
    {
        void onTrackSelected(int trackIndex);
    }

    public interface OnTrackContextMenuListener
    {
        void onTrackContextMenu(ContextMenu menu, int trackIndex);
    }

    private final Context context;
    private final OnTrackSelectListener selectListener;
    private final OnTrackContextMenuListener contextMenuListener;
    /**
     * May be null, in which case the list shows no rows; package-visible, so code in this package
     * can read it directly.
     */
    Playlist playlist;

    public TrackListAdapter(Context context, OnTrackSelectListener selectListener,
            OnTrackContextMenuListener contextMenuListener, Playlist playlist)
    {
        this.context = context;
        this.selectListener = selectListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // The whole list is rebound because the new playlist can differ in size and in which track
        // is current.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount()
    {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new TrackViewHolder(LayoutInflater.from(context).inflate(R.layout.track_list_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position)
    {
        // The click and context-menu handlers read this index, so it has to be refreshed on every
        // bind, not only when the holder is created.
        holder.trackIndex = position;
        AudioItem item = playlist.getItem(position);
        // A null item shows an empty title, clearing any text left from the row's previous use.
        holder.title.setText(item != null ? item.title : "");
        // Comparing with the playlist's current index on each bind is what moves the highlight;
        // rows already on screen change only when they are rebound.
        boolean current = position == playlist.getCurrentIndex();
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        // Colour 0 is fully transparent, undoing the highlight a recycled holder may still carry.
        holder.itemView.setBackgroundColor(current ? context.getColor(R.color.current_track) : 0);
    }

    /**
     * Inner, not static, so its handlers reach the adapter's two listeners; it installs itself as
     * the row's click and context-menu listener.
     */
    class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView title;
        int trackIndex;

        TrackViewHolder(View itemView)
        {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.track_row_title);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v)
        {
            selectListener.onTrackSelected(trackIndex);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
        {
            contextMenuListener.onTrackContextMenu(menu, trackIndex);
        }
    }
}
