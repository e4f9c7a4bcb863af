/*
 * Both values come from the given context's ApplicationInfo: its icon resource and the label the
 * package manager resolves for it.
 */
package unnamed;

import android.content.Context;

/**
 * The app's own icon and name, for text that speaks of the app itself.
 */
public final class AppIdentity {
    private AppIdentity() {
    }

    public static int getIconResId(Context context) {
        // Zero when no icon is set.
        return context.getApplicationInfo().icon;
    }

    /**
     * The label of the app whose icon is iconRes: this app, as no other app's icon is known here.
     */
    public static String getLabel(Context context, int iconRes) {
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo())
                .toString();
    }
}
