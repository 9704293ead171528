package com.cyvovik.bydautolock.decision;

/**
 * 추세 게이트 잠금 판단 (순수 로직 — 안드로이드 의존 없음).
 *
 * - 접근    → 해제(무조건)
 * - 멀어짐  → 이미 잠김이면 SKIP, 신호소실/이동확신/RSSI 하락 지속이면 잠금, 아니면 대기
 * - 정지/불명 → 아무것도 안함
 */
public final class LockDecisionEngine {
    private LockDecisionEngine() {}

    public enum Direction { APPROACHING, LEAVING, STATIONARY, UNKNOWN }

    /** 폰 물리 모션 — WALKING만 도보 판정. 나머지는 "안 걸음"으로 취급. */
    public enum Activity { WALKING, IN_VEHICLE, STILL, UNKNOWN }

    public enum LockState { LOCKED, UNLOCKED, UNKNOWN }

    public enum Action { LOCK, UNLOCK, PROMPT, SKIP }

    /** 결정 입력 스냅샷. builder 풍 setter로 가독성 확보. */
    public static final class Input {
        public Direction direction = Direction.UNKNOWN;
        public boolean stepsRecent;   // 최근 걸음 검출
        public boolean motionRecent;  // 최근 모션 검출
        public Activity activity = Activity.UNKNOWN;
        public boolean rssiSurge;     // 멀어짐 이탈 서지(이동 우회 신호)
        public boolean signalLost;    // 비콘 신호소실
        public boolean weakeningHeld; // RSSI 하락 지속(폴백)
        public LockState lockState = LockState.UNKNOWN;
        /** 신선한 캐시가 이미 잠금을 가리킬 때 true — 이때(UNLOCKED가 아니면) 재잠금하지 않음. */
        public boolean cacheFreshLocked;
        public boolean manual;
        public Input direction(Direction d) { direction = d; return this; }
        public Input steps(boolean b) { stepsRecent = b; return this; }
        public Input motion(boolean b) { motionRecent = b; return this; }
        public Input activity(Activity a) { activity = a; return this; }
        public Input surge(boolean b) { rssiSurge = b; return this; }
        public Input signalLost(boolean b) { signalLost = b; return this; }
        public Input weakeningHeld(boolean b) { weakeningHeld = b; return this; }
        public Input lock(LockState s) { lockState = s; return this; }
        public Input cacheFreshLocked(boolean b) { cacheFreshLocked = b; return this; }
        public Input manual(boolean b) { manual = b; return this; }
    }

    public static final class Decision {
        public final Action action;
        public final String reason;
        public Decision(Action a, String r) { action = a; reason = r; }
        @Override public String toString() { return action + "(" + reason + ")"; }
    }

    /** 걸음·모션·WALKING 활동·RSSI 서지 중 하나라도 있으면 이동 확신. */
    public static boolean movementConfident(Input in) {
        // Any activity other than WALKING counts as not walking, so IN_VEHICLE or STILL alone
        // never gives confidence.
        return in.stepsRecent || in.motionRecent
                || in.activity == Activity.WALKING
                || in.rssiSurge;
    }

    public static Decision decide(Input in) {
        if (in == null) return new Decision(Action.SKIP, "입력 없음");
        // Only LEAVING can give LOCK. APPROACHING unlocks without looking at the lock state or the
        // cache.
        switch (in.direction) {
            case APPROACHING:
                return new Decision(Action.UNLOCK, "접근 → 해제(무조건)");
            case LEAVING:
                // Skips when the car reports LOCKED, or when a fresh cache says locked and the car
                // has not reported UNLOCKED. An explicit UNLOCKED always overrides the cache.
                if (in.lockState == LockState.LOCKED || (in.cacheFreshLocked && in.lockState != LockState.UNLOCKED)) {
                    return new Decision(Action.SKIP, "이미 잠김(재잠금 안 함)");
                }
                // Signal loss is checked before movement, so it locks even with no steps, motion
                // or surge.
                if (in.signalLost) {
                    return new Decision(Action.LOCK, "멀어짐+신호소실 → 잠금 시도(미확인 시 다운스트림 프롬프트)");
                }
                if (movementConfident(in)) {
                    return new Decision(Action.LOCK, "이동확신+멀어짐 → 잠금");
                }
                // This is the fallback: a held RSSI decline locks even when no movement was
                // detected.
                if (in.weakeningHeld) {
                    return new Decision(Action.LOCK, "RSSI 하락 지속(폴백) → 잠금");
                }
                return new Decision(Action.SKIP, "이동확신/지속하락 없음 → 대기");
            case STATIONARY:
            case UNKNOWN:
            default:
                return new Decision(Action.SKIP, "추세 없음");
        }
    }
}
