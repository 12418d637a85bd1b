package com.callarex.kicau.burung.perkutut.lokal.mp3;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, a new one each call, so two PendingIntents never
 * share one.
 */
final class RequestCodes {
    private static final AtomicInteger lastCode = new AtomicInteger();

    private RequestCodes() {
    }

    /** 1, 2, 3, ... over the life of the process. */
    static int nextRequestCode() {
        return lastCode.incrementAndGet();
    }
}
