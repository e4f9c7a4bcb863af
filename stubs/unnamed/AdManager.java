package unnamed;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network's caller, which is not part of this build: no ad is ever loaded,
 * so the ad container stays empty.
 */
public final class AdManager {
    private AdManager() {
    }

    public static void loadAds(Activity activity, LinearLayout container) {
        if (container != null) container.removeAllViews();
    }

    public static void onActivityRestart() {
    }
}
