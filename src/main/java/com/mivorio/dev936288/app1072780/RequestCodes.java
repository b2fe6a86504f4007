/*
 * Hands out increasing request codes from one process-wide atomic counter that starts at 1000.
 */
package com.mivorio.dev936288.app1072780;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, a new one on every call so that no two share their extras.
 */
final class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodes() {
    }

    static int next() {
        // Atomic, so callers on different threads never get the same code; the first call returns
        // 1001.
        return last.incrementAndGet();
    }
}
