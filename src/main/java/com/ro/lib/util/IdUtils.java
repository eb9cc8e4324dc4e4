package com.ro.lib.util;

import java.util.concurrent.atomic.AtomicLong;

public final class IdUtils {

    private static final AtomicLong LAST = new AtomicLong();

    private IdUtils() {
    }

    /**
     * A new id, unique in this process and increasing: the current time in milliseconds shifted
     * left by 12 bits, or one more than the last id handed out when that is larger.
     */
    public static long newID() {
        // The shift leaves 12 bits, room for 4096 ids per millisecond before the counter runs
        // ahead of the clock.
        final long now = System.currentTimeMillis() << 12;
        // This is atomic, so concurrent calls never get the same id.
        return LAST.updateAndGet(last -> Math.max(last + 1, now));
    }

    /** The id written in base 36, upper case. */
    public static String getHumanReadableId(long id) {
        return Long.toString(id, 36).toUpperCase();
    }
}
