/*
 * Static helpers that swap a menu item's action view to the progress layout and clear it again.
 * Call stop with the same item to bring back its icon.
 */
package unnamed;

import android.view.MenuItem;

import com.mivorio.dev711371.app906305.R;

/**
 * Turns a menu action into a spinning progress bar while a refresh runs, and back.
 */
public final class RefreshIndicator {
    private RefreshIndicator() {
    }

    public static void start(MenuItem item) {
        item.setActionView(R.layout.refresh_progress);
    }

    public static void stop(MenuItem item) {
        item.setActionView(null);
    }
}
