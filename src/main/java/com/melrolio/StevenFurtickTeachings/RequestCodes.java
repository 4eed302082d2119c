package com.melrolio.StevenFurtickTeachings;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out PendingIntent request codes, a new one per call, so PendingIntents that differ only in
 * their extras are not merged. They start at 1000, above the fixed request codes of the screens.
 */
public final class RequestCodes {

    private static final AtomicInteger NEXT = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        return NEXT.getAndIncrement();
    }
}
