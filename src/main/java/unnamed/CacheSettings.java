/*
 * Each call reads the current value from the default shared preferences, so a change takes effect
 * at the next check without any listener.
 */
package unnamed;

import android.preference.PreferenceManager;

import com.mivorio.dev711371.app906305.MivorioApplication;

/**
 * The user's audio cache settings, kept in the default shared preferences. Both are on unless
 * turned off.
 */
public final class CacheSettings {
    private CacheSettings() {
    }

    /**
     * Downloaded tracks are kept and played from the cache.
     */
    public static boolean isCacheEnabled() {
        // An unset key counts as true, so a fresh install caches tracks.
        return PreferenceManager.getDefaultSharedPreferences(MivorioApplication.getContext())
                .getBoolean("cache_enabled", true);
    }

    /**
     * Tracks queued for a later download may be downloaded now.
     */
    public static boolean isDownloadAllowed() {
        return PreferenceManager.getDefaultSharedPreferences(MivorioApplication.getContext())
                .getBoolean("download_allowed", true);
    }
}
