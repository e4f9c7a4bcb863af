/*
 * Binds a Playlist to a RecyclerView: each row shows an AudioItem's title and description. The row
 * for the current index is activated, and is also selected while the playlist's player state is
 * Playing. Each holder forwards taps and context-menu requests with the row's current adapter
 * position. The context menu receives the listener's items first, then addCacheActions appends
 * items whose group id names the cache action and whose item id is the row position, so
 * onContextItemSelected can recover both. setPlaylist may swap the list or clear it at any time.
 */
package unnamed;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivorio.dev711371.app906305.AudioCacheMap;
import com.mivorio.dev711371.app906305.AudioCacheService;
import com.mivorio.dev711371.app906305.AudioItem;
import com.mivorio.dev711371.app906305.AudioService;
import com.mivorio.dev711371.app906305.CacheItem;
import com.mivorio.dev711371.app906305.Playlist;
import com.mivorio.dev711371.app906305.R;
import com.mivorio.dev711371.app906305.SelectiveDividerItemDecoration;

/**
 * Shows a playlist's tracks, one row each in the row layout given. The current track is marked,
 * and marked more strongly while it plays. A tap selects a track; a long press opens the row's
 * context menu, which the listener fills and which gets the audio cache actions that fit the
 * track when caching is on.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {

    public interface OnTrackSelectedListener {
        void onTrackSelected(int position);
    }

    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final OnTrackSelectedListener selectedListener;
    private final OnTrackContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * May be null, in which case the adapter shows no rows.
     */
    private Playlist playlist;

    public TrackListAdapter(Context context, OnTrackSelectedListener selectedListener,
                            OnTrackContextMenuListener contextMenuListener, Playlist playlist,
                            @LayoutRes int rowLayout) {
        this.context = context;
        this.selectedListener = selectedListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, since the old and new lists share no positions.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        // Returns null when no playlist is set.
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Adds the divider decoration when the adapter is attached. Rows take part in it through
        // TrackViewHolder's Selectable answer.
        recyclerView.addItemDecoration(
                new SelectiveDividerItemDecoration(context, null, LinearLayoutManager.VERTICAL));
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // With attachToRoot false the list adds the row itself, but parent still supplies the
        // row's layout params.
        return new TrackViewHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        // Positions come from getItemCount, so a playlist is set here and item is not null.
        AudioItem item = getItem(position);
        holder.titleView.setText(item.title);
        holder.descriptionView.setText(item.description);
        boolean current = playlist.isCurrentIndex(position);
        holder.itemView.setActivated(current);
        // A paused current track ends up activated but not selected; only a playing one gets both.
        holder.itemView.setSelected(current && playlist.playerState == AudioService.PlaybackState.Playing);
    }

    /**
     * Adds the cache actions that fit the track's entry in the shared audio cache: download for a
     * track not downloaded, delete for a downloaded one, cancel for one on its way, and the
     * playback actions that fit the state the cache last recorded for it. The group ids are the
     * ones the screens handle.
     */
    private void addCacheActions(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        // Nothing is added for a vanished item or while caching is off.
        if (item == null || !CacheSettings.isCacheEnabled()) return;
        AudioCacheMap cache = AudioCacheService.findMap(AudioCacheService.SHARED_CACHE_FILE);
        // CacheItem.empty() is used when the shared map is not loaded or has no entry for the
        // source, so the switch below always has a status to read.
        CacheItem entry = cache != null && cache.hasEntry(item.source) ?
                cache.getItem(item.source) : CacheItem.empty();
        // Only cacheable items that are not live streams get download actions. For example, a
        // QUEUED entry gets only Cancel (19), a cached one Delete (13), and an uncached one
        // Download (11) and Queue download (12).
        if (item.isCacheable() && !item.type.isLiveStream()) {
            if (entry.status == CacheItem.Status.QUEUED || entry.status == CacheItem.Status.DOWNLOADING) {
                menu.add(19, position, 0, R.string.audio_context_menu_cancel_download);
            } else if (entry.cached) {
                menu.add(13, position, 0, R.string.audio_context_menu_delete);
            } else {
                menu.add(11, position, 0, R.string.audio_context_menu_download);
                menu.add(12, position, 0, R.string.audio_context_menu_queue_download);
            }
        }
        // Playback actions depend only on the status the cache recorded, so live streams get them
        // too. Any status other than PLAYING, STREAMING or PAUSED, including an empty entry's,
        // offers Play (14).
        switch (entry.status) {
            case PLAYING:
            case STREAMING:
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
                break;
            case PAUSED:
                menu.add(15, position, 0, R.string.audio_context_menu_resume);
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
                menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
                break;
            default:
                menu.add(14, position, 0, R.string.audio_context_menu_play);
                break;
        }
    }

    public class TrackViewHolder extends RecyclerView.ViewHolder
            implements SelectiveDividerItemDecoration.Selectable {
        final TextView titleView;
        final TextView descriptionView;

        TrackViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.row_title);
            descriptionView = itemView.findViewById(R.id.row_description);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition gives the row's position at the time of the tap, not the
                    // position it was bound at.
                    if (selectedListener != null) selectedListener.onTrackSelected(getAdapterPosition());
                }
            });
            itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View v,
                                                ContextMenu.ContextMenuInfo menuInfo) {
                    int position = getAdapterPosition();
                    // A row being removed, or not yet laid out, has no position and gets no menu.
                    if (position == RecyclerView.NO_POSITION) return;
                    if (contextMenuListener != null)
                        contextMenuListener.onCreateTrackContextMenu(menu, position);
                    // The cache actions are appended after the listener's items, in the same menu.
                    addCacheActions(menu, position);
                }
            });
        }

        @Override
        public boolean isSelectable() {
            // Every track row answers true.
            return true;
        }
    }
}
