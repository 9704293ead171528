/*
 * Turns a cached lock flag and its cache time into a notification display: a three-way badge,
 * whether a timestamp exists, and whether that timestamp has aged past a staleness threshold (one
 * hour by default).
 */
package com.cyvovik.bydautolock.decision;

public final class NotificationStatusPolicy {
    public static final long DEFAULT_STALE_MS = 60L * 60L * 1000L;

    public enum Badge {
        LOCKED,
        UNLOCKED,
        UNKNOWN,
    }

    public static final class Display {
        public final Badge badge;
        public final boolean hasTimestamp;
        public final long timestampMs;
        public final boolean stale;

        public Display(Badge badge, boolean hasTimestamp, long timestampMs, boolean stale) {
            this.badge = badge;
            this.hasTimestamp = hasTimestamp;
            this.timestampMs = timestampMs;
            this.stale = stale;
        }
    }

    private NotificationStatusPolicy() {}

    public static Display resolve(Boolean cachedLock, long cachedAtMs, long nowMs) {
        return resolve(cachedLock, cachedAtMs, nowMs, DEFAULT_STALE_MS);
    }

    public static Display resolve(
            Boolean cachedLock,
            long cachedAtMs,
            long nowMs,
            long staleMs) {
        Badge badge;
        boolean hasTimestamp = cachedAtMs > 0;
        // A zero or negative cachedAtMs means no timestamp and never stale; otherwise, cached at
        // 1,000 with now at 3,601,000 gives an age of 3,600,000 ms, which is stale because the
        // comparison is inclusive.
        boolean stale = hasTimestamp && nowMs - cachedAtMs >= staleMs;
        if (cachedLock == null) badge = Badge.UNKNOWN;
        else badge = cachedLock ? Badge.LOCKED : Badge.UNLOCKED;
        return new Display(badge, hasTimestamp, cachedAtMs, stale);
    }
}
