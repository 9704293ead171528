package com.cyvovik.bydautolock.decision;

/**
 * 앱 UI 상태 뱃지/부가정보 판정 (순수 로직 — 안드로이드 의존 없음).
 * 이번 갱신에서 락 상태를 얻지 못하면 마지막으로 알려진(명령-파생 포함) 상태를 유지한다.
 */
public final class StatusBadgePolicy {
    private StatusBadgePolicy() {}

    public enum LockState { LOCKED, UNLOCKED, UNKNOWN }

    /** UI 락 뱃지. */
    public enum Badge { LOCKED, UNLOCKED, UNCONFIRMED }

    /** UI 부가 라벨(사유). */
    public enum Meta { ASLEEP_NORESP, STALE, BATTERY_KNOWN, BATTERY_UNKNOWN }

    /**
     * 락 뱃지 결정.
     * @param lastKnown 마지막으로 "알려진" 락 상태(명령-파생 포함, 없으면 UNKNOWN)
     * @param incoming  이번 갱신에서 실제로 얻은 락 상태(없으면 UNKNOWN)
     *   - incoming이 명확한 값이면 그것을 반영
     *   - incoming 미확인이면 lastKnown으로 폴백
     *   - 둘 다 미확인이면 UNCONFIRMED
     */
    public static Badge resolveBadge(LockState lastKnown, LockState incoming) {
        // A definite incoming state always wins. Null and UNKNOWN both fall back to lastKnown, and
        // a null lastKnown is treated as UNKNOWN.
        LockState eff = (incoming != null && incoming != LockState.UNKNOWN)
                ? incoming : (lastKnown != null ? lastKnown : LockState.UNKNOWN);
        switch (eff) {
            case LOCKED: return Badge.LOCKED;
            case UNLOCKED: return Badge.UNLOCKED;
            default: return Badge.UNCONFIRMED;
        }
    }

    /** 잠금/해제 명령 "성공" 시 저장할 보존 락 상태. */
    public static LockState commandDerived(boolean unlock) {
        return unlock ? LockState.UNLOCKED : LockState.LOCKED;
    }

    /**
     * 새 읽기를 보존 상태에 채용할지.
     *
     * <p>읽기가 명확한 락 상태를 줬고, 그 읽기 시각이 보존 상태 기록 시각보다 엄격히 늦을 때만 채용한다.
     *
     * @param readMs      이번 읽기 시각
     * @param lockTimeMs  보존 락 상태가 기록된 시각
     * @param incoming    읽기가 준 락 상태(UNKNOWN/null이면 false)
     */
    public static boolean shouldAdoptRead(long readMs, long lockTimeMs, LockState incoming) {
        if (incoming == null || incoming == LockState.UNKNOWN) return false;
        // The read must be strictly later. A read with the same timestamp as the stored state does
        // not replace it, so a command-derived state survives a read stamped at the same moment.
        return readMs > lockTimeMs;
    }

    /**
     * 라벨 뒤에 붙일 부가 사유 결정(순수).
     * - 뱃지 UNCONFIRMED → ASLEEP_NORESP
     * - stale → STALE
     * - 그 외 → 배터리를 알 때만 BATTERY_KNOWN, 모르면 BATTERY_UNKNOWN
     * 우선순위: UNCONFIRMED > STALE > 배터리.
     */
    public static Meta resolveMeta(Badge badge, boolean stale, int batteryPct) {
        if (badge == Badge.UNCONFIRMED) return Meta.ASLEEP_NORESP;
        if (stale) return Meta.STALE;
        // A battery percentage of zero or below counts as unknown.
        return batteryPct > 0 ? Meta.BATTERY_KNOWN : Meta.BATTERY_UNKNOWN;
    }
}
