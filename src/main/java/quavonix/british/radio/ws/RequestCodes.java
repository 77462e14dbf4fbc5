/*
 * Gives out ascending integers for use as request codes.
 */
package quavonix.british.radio.ws;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out distinct request codes, so that PendingIntents do not replace each other. */
final class RequestCodes {

    /**
     * Starts at 100, so the first next() returns 101; the atomic increment gives distinct values
     * across threads.
     */
    private static final AtomicInteger last = new AtomicInteger(100);

    private RequestCodes() {
    }

    static int next() {
        return last.incrementAndGet();
    }
}
