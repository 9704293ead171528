/*
 * Decides whether to prefetch vehicle status ahead of an unlock or a lock, from a signal-trend
 * event and recent step or motion flags. Callers fill an Input through its chaining setters and
 * pass it to decide, which returns an action with a readable reason. A recent automatic fetch
 * blocks all prefetching before the event is considered.
 */
package com.cyvovik.bydautolock.decision;

public final class PrefetchDecision {
    private PrefetchDecision() {}

    public enum Event {
        REACQUIRED, STRENGTHENING, WEAKENING_HELD, STATIONARY, NONE
    }

    public enum Action {
        PREFETCH_APPROACH, PREFETCH_LEAVE, SKIP
    }

    public static final class Input {
        public Event event = Event.NONE;
        public boolean stepsRecent;
        public boolean motionRecent;
        public boolean recentAutoFetch;
        public Input event(Event e) { event = e; return this; }
        public Input steps(boolean b) { stepsRecent = b; return this; }
        public Input motion(boolean b) { motionRecent = b; return this; }
        public Input recentAutoFetch(boolean b) { recentAutoFetch = b; return this; }
    }

    public static final class Decision {
        public final Action action;
        public final String reason;
        public Decision(Action a, String r) { action = a; reason = r; }
        @Override public String toString() { return action + "(" + reason + ")"; }
    }

    /**
     * Movement means recent steps or recent motion; either flag alone is enough.
     */
    static boolean movement(Input in) {
        return in.stepsRecent || in.motionRecent;
    }

    public static Decision decide(Input in) {
        if (in == null) return new Decision(Action.SKIP, "입력 없음");
        // This check comes first, so a recent auto fetch returns SKIP even for REACQUIRED or
        // WEAKENING_HELD.
        if (in.recentAutoFetch) {
            return new Decision(Action.SKIP, "최근 자동조회 재사용(inflight)");
        }
        switch (in.event) {
            case REACQUIRED:
                return new Decision(Action.PREFETCH_APPROACH, "BLE 재포착 → 해제 대비 프리페치(즉발)");
            // A strengthening trend prefetches only with movement; with neither flag set, it is
            // treated as a false signal and skipped.
            case STRENGTHENING:
                if (movement(in)) {
                    return new Decision(Action.PREFETCH_APPROACH, "강화추세+이동 → 해제 대비 프리페치");
                }
                return new Decision(Action.SKIP, "강화추세지만 정지(반사/주머니?) → 헛발 방지");
            case WEAKENING_HELD:
                return new Decision(Action.PREFETCH_LEAVE, "약화추세 지속 → 잠금 대비 프리페치");
            case STATIONARY:
            case NONE:
            default:
                return new Decision(Action.SKIP, "추세 없음");
        }
    }
}
