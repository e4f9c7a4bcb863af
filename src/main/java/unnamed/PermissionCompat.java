package unnamed;

import android.content.Context;
import android.support.v4.content.ContextCompat;

/**
 * Checks a permission the same way on every API level, handing on to the support library.
 */
public final class PermissionCompat {
    private PermissionCompat() {
    }

    public static int checkSelfPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
