/*
 * Keeps one counter per process, starting at zero, so the first code is 1; the atomic increment
 * keeps threads from getting the same code.
 */
package nl.aldatia.apps;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, a new one each call, so that two PendingIntents
 * never stand for each other and each keeps its own extras.
 */
final class RequestCodes {

    private static final AtomicInteger last = new AtomicInteger();

    private RequestCodes() {
    }

    static int next() {
        return last.incrementAndGet();
    }
}
