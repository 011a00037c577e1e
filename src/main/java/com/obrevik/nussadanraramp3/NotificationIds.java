package com.obrevik.nussadanraramp3;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out ids for notifications and pending intents, a new one at each call. */
public final class NotificationIds {
    /**
     * Ids start at 1001, since the counter is incremented before use. It wraps to negative values
     * after Integer.MAX_VALUE.
     */
    private static final AtomicInteger lastId = new AtomicInteger(1000);

    private NotificationIds() {
    }

    public static int nextId() {
        return lastId.incrementAndGet();
    }
}
