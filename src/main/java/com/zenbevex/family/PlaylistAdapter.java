/*
 * Binds a playlist to the rows of a RecyclerView, filling each row with the track title and a
 * state label. The label comes first from the playlist's current index and player state, then from
 * the shared audio cache, then from the track type. Each view holder sends its row's adapter
 * position to one of the screen's two listeners. A null playlist shows an empty list.
 */
package com.zenbevex.family;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a row per track of a playlist: its title, and whether it plays, is paused or is stored on
 * the device. Taps and long presses go to the screen's listeners.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {
    /**
     * Receives the adapter position of a tapped row.
     */
    public interface PlaylistItemListener {
        void onItemClick(int position);
    }

    public interface PlaylistContextListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    /** the cache that the audio screens share, as AudioCacheService registers it */
    static final String SHARED_CACHE = "audio_cache.dat";

    private final Context context;
    private final PlaylistItemListener itemListener;
    private final PlaylistContextListener contextListener;
    /**
     * Layout resource inflated for every row; it must contain views with the ids title and state.
     */
    private final int rowLayout;
    /**
     * May be null, in which case the list has no rows and getItem returns null.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, PlaylistItemListener itemListener, PlaylistContextListener contextListener,
                           Playlist playlist, int rowLayout) {
        this.context = context;
        this.itemListener = itemListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * Rebinds all rows, because notifyDataSetChanged gives the RecyclerView no finer change
     * information.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        // Runs only for positions below getItemCount, so playlist is non-null here.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.state.setText(describeState(item, position));
    }

    /**
     * Returns the first check that matches, in this order: playing or paused for the current
     * track, then downloaded, downloading or queued from the cache, then the live label, else an
     * empty string. For example, the current row in Preparing shows the playing label, while in
     * any other player state it falls through to the cache checks.
     */
    private String describeState(AudioItem item, int position) {
        if (playlist.matchesIndex(position)) {
            if (playlist.playerState == AudioService.PlaybackState.Playing
                    || playlist.playerState == AudioService.PlaybackState.Preparing) {
                return context.getString(R.string.row_playing);
            }
            if (playlist.playerState == AudioService.PlaybackState.Paused) {
                return context.getString(R.string.row_paused);
            }
        }
        // A null cache, or a URI the cache does not contain, goes straight to the live check.
        AudioCacheMap cache = AudioCacheService.getCache(SHARED_CACHE);
        if (cache != null && cache.contains(item.uri)) {
            // A finished download wins over whatever status the cache holds for the URI.
            if (cache.isDownloaded(item.uri)) {
                return context.getString(R.string.row_downloaded);
            }
            CacheItem.Status status = cache.getStatus(item.uri);
            if (status == CacheItem.Status.DOWNLOADING) {
                return context.getString(R.string.row_downloading);
            }
            if (status == CacheItem.Status.QUEUED) {
                return context.getString(R.string.row_queued);
            }
        }
        return item.type.isLiveStream() ? context.getString(R.string.row_live) : "";
    }

    final class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView state;

        TrackViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title);
            state = (TextView) view.findViewById(R.id.state);
            // The holder is its own listener, so the position is read through getAdapterPosition
            // when the event happens rather than fixed at bind time.
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            itemListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            contextListener.onCreateContextMenu(menu, getAdapterPosition());
        }
    }
}
