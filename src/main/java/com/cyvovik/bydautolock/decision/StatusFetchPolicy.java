package com.cyvovik.bydautolock.decision;

/**
 * 차량 상태조회 결과 분류·재시도 판정 (순수 로직 — 안드로이드 의존 없음).
 */
public final class StatusFetchPolicy {
    private StatusFetchPolicy() {}

    /** 개별 조회의 분류 결과. */
    public enum Outcome {
        /** 성공, 락 상태를 읽음. */
        SUCCESS_KNOWN,
        /** 성공했으나 락 상태를 읽지 못함. */
        SUCCESS_UNKNOWN,
        /** "1033" 또는 "네트워크가 사용 중" 오류. */
        ERROR_RATE_1033,
        /** 세션 코드 또는 세션/로그인 메시지 오류. */
        ERROR_SESSION_EXPIRED,
        /** 그 외 실패. */
        ERROR_OTHER,
    }

    /** 다음 동작. */
    public enum Action {
        /** 종료: 락 상태 확인됨. */
        DONE_KNOWN,
        /** 재조회. */
        REPOLL,
        /** 재로그인 없이 재시도. */
        PLAIN_RETRY,
        /** 재로그인 후 재시도. */
        RELOGIN_RETRY,
        /** 레이트 제한 종료. */
        TERMINAL_RATE,
        /** 세션 만료 종료. */
        TERMINAL_SESSION,
        /** 기타 오류 종료. */
        TERMINAL_ASLEEP,
    }

    /** 조회에서 읽은 차량 락 상태. */
    public enum Lock { LOCKED, UNLOCKED, UNKNOWN }

    /**
     * 락 상태를 읽지 못했고 재조회 횟수가 남아 있으면 재조회.
     */
    public static boolean shouldRepoll(Lock lock, int pollAttempt, int pollMax) {
        // The limit is checked first. With the default pollMax of 4, attempts 0 to 3 may repoll,
        // and attempt 4 stops even if the lock is still UNKNOWN.
        if (pollAttempt >= pollMax) return false;
        return lock == Lock.UNKNOWN;
    }

    /** 기본 재조회 한도 오버로드. */
    public static boolean shouldRepoll(Lock lock, int pollAttempt) {
        return shouldRepoll(lock, pollAttempt, DEFAULT_REPOLL_MAX);
    }

    /**
     * 조회 결과를 분류.
     * @param success 조회 성공 여부
     * @param hasLock 응답에서 차량 락 상태를 읽었는지
     * @param msg 에러 문자열(실패 시)
     */
    public static Outcome classify(boolean success, boolean hasLock, String msg) {
        if (success) return hasLock ? Outcome.SUCCESS_KNOWN : Outcome.SUCCESS_UNKNOWN;
        // A null message becomes empty and falls through to ERROR_OTHER.
        String m = msg == null ? "" : msg;
        // The rate-limit text is checked before the session codes, so a message containing both
        // "1033" and a session code counts as rate limiting.
        if (m.contains("1033") || m.contains("네트워크가 사용 중")) return Outcome.ERROR_RATE_1033;
        for (String c : SESSION_CODES) {
            if (m.contains(c)) return Outcome.ERROR_SESSION_EXPIRED;
        }
        // This is substring matching: any message containing these words counts as session expiry,
        // even without a code.
        if (m.contains("세션") || m.contains("로그인")) return Outcome.ERROR_SESSION_EXPIRED;
        return Outcome.ERROR_OTHER;
    }

    /**
     * 다음 동작 결정.
     * @param plainRetryMax PLAIN_RETRY 허용 횟수 (기본 {@code DEFAULT_PLAIN_RETRY_MAX})
     * @param reloginCooldownElapsed 재로그인 쿨다운이 경과했는지
     */
    public static Action decide(Outcome outcome, int attempt, int plainRetryMax, boolean reloginCooldownElapsed) {
        switch (outcome) {
            case SUCCESS_KNOWN:
                return Action.DONE_KNOWN;
            case SUCCESS_UNKNOWN:
                // SUCCESS_UNKNOWN always asks for a repoll. The repoll limit is enforced
                // separately by shouldRepoll.
                return Action.REPOLL;
            case ERROR_RATE_1033:
                // With the default max of 2, attempts 0 and 1 retry plainly. From attempt 2 on, a
                // relogin is tried only if the cooldown has elapsed.
                if (attempt < plainRetryMax)  return Action.PLAIN_RETRY;
                return reloginCooldownElapsed ? Action.RELOGIN_RETRY : Action.TERMINAL_RATE;
            case ERROR_SESSION_EXPIRED:
                // Session expiry ends here without a relogin retry.
                return Action.TERMINAL_SESSION;
            case ERROR_OTHER:
            default:
                return Action.TERMINAL_ASLEEP;
        }
    }

    /** 기본 plainRetryMax 오버로드. */
    public static Action decide(Outcome outcome, int attempt, boolean reloginCooldownElapsed) {
        return decide(outcome, attempt, DEFAULT_PLAIN_RETRY_MAX, reloginCooldownElapsed);
    }

    /** 기본 PLAIN_RETRY 허용 횟수. */
    public static final int DEFAULT_PLAIN_RETRY_MAX = 2;

    /** 기본 재조회 한도. */
    public static final int DEFAULT_REPOLL_MAX = 4;

    /** 세션 만료로 취급하는 에러 코드. */
    private static final String[] SESSION_CODES = {"1002", "1005", "1010"};
}
