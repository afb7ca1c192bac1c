package com.pritafen.arabicmusic;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, a fresh one on each call, so that two
 * PendingIntents for the same component and action never share their extras.
 */
public final class RequestCodes {
    private static final AtomicInteger counter = new AtomicInteger();

    private RequestCodes() {
    }

    /**
     * Returns the next code, within 16 bits (1..0xFFFF, then wrapping) so that it is also
     * accepted as an Activity request code.
     */
    public static int next() {
        return (counter.getAndIncrement() & 0x7FFFFFFF) % 0xFFFF + 1;
    }
}
