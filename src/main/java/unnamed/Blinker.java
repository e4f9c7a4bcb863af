/*
 * A self-reposting Runnable on a main-thread Handler does the timing, and the running flag keeps
 * start from queuing it twice.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable on the main thread every half second from start() until stop().
 */
public class Blinker {
    private static final long INTERVAL_MILLIS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable blink;
    private boolean running;

    public Blinker(final Runnable runnable) {
        blink = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    public void start() {
        if (running) return;
        running = true;
        // The first run comes after one interval, not at once.
        handler.postDelayed(blink, INTERVAL_MILLIS);
    }

    public void stop() {
        running = false;
        // Removing the pending post ends the cycle, and start may be called again later.
        handler.removeCallbacks(blink);
    }
}
