package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Starts a service that goes into the foreground, the way each API level allows it.
 */
public final class ForegroundServices {
    private ForegroundServices() {
    }

    public static ComponentName startForegroundService(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= 26) return context.startForegroundService(intent);
        return context.startService(intent);
    }
}
