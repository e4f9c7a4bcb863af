/*
 * Registered as a StatusListener callback, it ignores which entry changed and how, and redraws
 * every row.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;

import com.mivorio.dev711371.app906305.CacheItem;

/**
 * Redraws a track list whenever the audio cache changes the status of an entry, as its rows and
 * their menus follow the cache.
 */
public class CacheListener implements StatusListener.Callback {
    private final RecyclerView recyclerView;

    public CacheListener(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    @Override
    public void setStatus(String key, CacheItem.Status status) {
        // Posting moves the refresh onto the view's thread, whatever thread reports the change.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // A list with no adapter yet has nothing to redraw.
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        });
    }
}
