/*
 * Declares one method that receives a cache entry's new status by key. A nested Callback of the
 * same shape serves whoever is told of each change.
 */
package unnamed;

import com.mivorio.dev711371.app906305.CacheItem;

/**
 * Takes the status of cache entries. Its Callback is told of every change of one.
 */
public interface StatusListener {
    void setStatus(String key, CacheItem.Status status);

    interface Callback {
        void setStatus(String key, CacheItem.Status status);
    }
}
