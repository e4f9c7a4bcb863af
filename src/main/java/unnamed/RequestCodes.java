/*
 * A single process-wide counter hands out request codes. Because it is atomic, callers on
 * different threads never get the same code.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, so no two PendingIntents made in one run replace each other.
 */
public final class RequestCodes {
    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        // The first code returned is 1001.
        return lastCode.incrementAndGet();
    }
}
