/*
 * Checks the pure decision policies of the auto-lock logic with plain inputs and no Android
 * runtime. The policies cover when to lock or unlock, when to prefetch status, how a status read
 * is classified and retried, which badge and meta line to show, when the notification counts as
 * stale, and when the climate cache may be overwritten. The builder-style Input objects start with
 * every signal off, and each chained setter adds one signal. This lets each assertion show which
 * single signal produces the outcome. Actions are compared by enum name.
 */
package com.cyvovik.bydautolock.decision;

import static org.junit.Assert.*;

import com.cyvovik.bydautolock.decision.LockDecisionEngine.Activity;
import com.cyvovik.bydautolock.decision.LockDecisionEngine.Direction;
import com.cyvovik.bydautolock.decision.LockDecisionEngine.LockState;
import com.cyvovik.bydautolock.decision.PrefetchDecision.Event;
import com.cyvovik.bydautolock.decision.StatusBadgePolicy.Badge;
import com.cyvovik.bydautolock.decision.StatusBadgePolicy.Meta;
import com.cyvovik.bydautolock.decision.StatusFetchPolicy.Lock;
import com.cyvovik.bydautolock.decision.StatusFetchPolicy.Outcome;

import org.junit.Test;

public class DecisionRulesTest {
    /**
     * This is the base input for the lock rule: only the leaving direction is set, with every
     * trigger off.
     */
    private static LockDecisionEngine.Input leave() {
        return new LockDecisionEngine.Input().direction(Direction.LEAVING);
    }

    /**
     * decide returns a Decision, and only its action's name is compared here.
     */
    private static String lock(LockDecisionEngine.Input in) {
        return LockDecisionEngine.decide(in).action.name();
    }

    private static String pre(PrefetchDecision.Input in) {
        return PrefetchDecision.decide(in).action.name();
    }

    @Test
    public void lockEngine_onlyLeavingLocks_alreadyLockedFirst_thenSignalLoss_movement_fallback() {
        // A null input is a valid call and must give SKIP rather than throw.
        assertEquals("SKIP", lock(null));
        // approach unlocks whatever the car or cache says
        assertEquals("UNLOCK", lock(new LockDecisionEngine.Input().direction(Direction.APPROACHING)
                .lock(LockState.LOCKED).cacheFreshLocked(true)));
        // no trend never acts, even with every lock trigger set
        for (Direction d : new Direction[] {Direction.STATIONARY, Direction.UNKNOWN}) {
            // Stationary and unknown directions skip even with signal loss, steps and held
            // weakening all set at once.
            assertEquals("SKIP", lock(new LockDecisionEngine.Input().direction(d)
                    .signalLost(true).steps(true).weakeningHeld(true)));
        }
        // already locked is checked before every trigger
        assertEquals("SKIP", lock(leave().lock(LockState.LOCKED).signalLost(true).steps(true)));
        // When the car's own lock state is not given, a fresh cached LOCKED counts as already
        // locked.
        assertEquals("SKIP", lock(leave().cacheFreshLocked(true).signalLost(true)));
        // an explicit UNLOCKED overrides a fresh locked cache
        assertEquals("LOCK", lock(leave().cacheFreshLocked(true).lock(LockState.UNLOCKED).signalLost(true)));
        // signal loss alone locks, and is checked before movement
        LockDecisionEngine.Decision lost = LockDecisionEngine.decide(leave().signalLost(true).steps(true));
        assertEquals("LOCK", lost.action.name());
        assertTrue(lost.reason, lost.reason.contains("신호소실"));
        // each movement source alone locks; non-walking activities do not
        assertEquals("LOCK", lock(leave().steps(true)));
        assertEquals("LOCK", lock(leave().motion(true)));
        assertEquals("LOCK", lock(leave().activity(Activity.WALKING)));
        assertEquals("LOCK", lock(leave().surge(true)));
        // movementConfident is the movement check on its own. In-vehicle and still activities do
        // not count as movement.
        assertFalse(LockDecisionEngine.movementConfident(leave().activity(Activity.IN_VEHICLE)));
        assertFalse(LockDecisionEngine.movementConfident(leave().activity(Activity.STILL)));
        // held decline is the fallback without movement; nothing at all waits
        assertEquals("LOCK", lock(leave().activity(Activity.STILL).weakeningHeld(true)));
        assertEquals("SKIP", lock(leave().activity(Activity.IN_VEHICLE)));
    }

    @Test
    public void prefetch_recentFetchSkipsAll_reacquireImmediate_strengtheningNeedsMovement() {
        // A null input skips, and a recent automatic fetch suppresses every event, even
        // reacquisition and held weakening.
        assertEquals("SKIP", pre(null));
        assertEquals("SKIP", pre(new PrefetchDecision.Input().event(Event.REACQUIRED).recentAutoFetch(true)));
        assertEquals("SKIP", pre(new PrefetchDecision.Input().event(Event.WEAKENING_HELD).recentAutoFetch(true)));
        assertEquals("PREFETCH_APPROACH", pre(new PrefetchDecision.Input().event(Event.REACQUIRED)));
        // Strengthening alone does not prefetch. Steps or motion must confirm the approach first.
        assertEquals("SKIP", pre(new PrefetchDecision.Input().event(Event.STRENGTHENING)));
        assertEquals("PREFETCH_APPROACH", pre(new PrefetchDecision.Input().event(Event.STRENGTHENING).steps(true)));
        assertEquals("PREFETCH_APPROACH", pre(new PrefetchDecision.Input().event(Event.STRENGTHENING).motion(true)));
        // Held weakening prefetches for leaving without needing any movement.
        assertEquals("PREFETCH_LEAVE", pre(new PrefetchDecision.Input().event(Event.WEAKENING_HELD)));
        // STATIONARY and NONE never prefetch, whatever movement is present.
        assertEquals("SKIP", pre(new PrefetchDecision.Input().event(Event.STATIONARY).steps(true).motion(true)));
        assertEquals("SKIP", pre(new PrefetchDecision.Input().event(Event.NONE).steps(true)));
    }

    @Test
    public void statusFetch_classifyOrder_retryLimits_repollLimitFirst() {
        // On success the message is ignored, and the second flag alone picks known or unknown. So
        // "1033" still gives SUCCESS_KNOWN here.
        assertEquals(Outcome.SUCCESS_KNOWN, StatusFetchPolicy.classify(true, true, "1033"));
        assertEquals(Outcome.SUCCESS_UNKNOWN, StatusFetchPolicy.classify(true, false, "세션"));
        // rate text wins over session codes and words
        assertEquals(Outcome.ERROR_RATE_1033, StatusFetchPolicy.classify(false, true, "1033 1002 세션"));
        assertEquals(Outcome.ERROR_RATE_1033, StatusFetchPolicy.classify(false, false, "네트워크가 사용 중입니다"));
        // Codes 1002, 1005 and 1010, and the session or login wording, each mean an expired
        // session.
        for (String m : new String[] {"code 1002", "code 1005", "code 1010", "세션 만료", "로그인 필요"}) {
            assertEquals(m, Outcome.ERROR_SESSION_EXPIRED, StatusFetchPolicy.classify(false, false, m));
        }
        assertEquals(Outcome.ERROR_OTHER, StatusFetchPolicy.classify(false, false, null));
        // 1001 is not a session code, and a null message falls through to ERROR_OTHER without
        // failing.
        assertEquals(Outcome.ERROR_OTHER, StatusFetchPolicy.classify(false, false, "code 1001"));

        // decide takes the outcome, the attempt number and the cooldown flag. A known success
        // ignores the attempt count, even at 9.
        assertEquals(StatusFetchPolicy.Action.DONE_KNOWN, StatusFetchPolicy.decide(Outcome.SUCCESS_KNOWN, 9, false));
        // Success with an unknown lock asks for another poll, not a retry.
        assertEquals(StatusFetchPolicy.Action.REPOLL, StatusFetchPolicy.decide(Outcome.SUCCESS_UNKNOWN, 9, false));
        // default plain max 2: attempt 1 plain, attempt 2 relogin only after cooldown
        assertEquals(StatusFetchPolicy.Action.PLAIN_RETRY, StatusFetchPolicy.decide(Outcome.ERROR_RATE_1033, 1, true));
        assertEquals(StatusFetchPolicy.Action.RELOGIN_RETRY, StatusFetchPolicy.decide(Outcome.ERROR_RATE_1033, 2, true));
        // At attempt 2 without the cooldown, the rate error becomes terminal instead of a relogin.
        assertEquals(StatusFetchPolicy.Action.TERMINAL_RATE, StatusFetchPolicy.decide(Outcome.ERROR_RATE_1033, 2, false));
        // This four-argument overload adds a second number. With both numbers 0 and no cooldown,
        // the rate error is terminal at once.
        assertEquals(StatusFetchPolicy.Action.TERMINAL_RATE, StatusFetchPolicy.decide(Outcome.ERROR_RATE_1033, 0, 0, false));
        // A session expiry and any other error never retry, even with the cooldown passed. Other
        // errors are reported as the car being asleep.
        assertEquals(StatusFetchPolicy.Action.TERMINAL_SESSION, StatusFetchPolicy.decide(Outcome.ERROR_SESSION_EXPIRED, 0, true));
        assertEquals(StatusFetchPolicy.Action.TERMINAL_ASLEEP, StatusFetchPolicy.decide(Outcome.ERROR_OTHER, 0, true));

        // An unknown lock repolls at count 3 but not at 4, and a known lock never repolls. With
        // the explicit third argument, (1, 1) already stops.
        assertTrue(StatusFetchPolicy.shouldRepoll(Lock.UNKNOWN, 3));
        assertFalse(StatusFetchPolicy.shouldRepoll(Lock.UNKNOWN, 4));
        assertFalse(StatusFetchPolicy.shouldRepoll(Lock.LOCKED, 0));
        assertFalse(StatusFetchPolicy.shouldRepoll(Lock.UNKNOWN, 1, 1));
    }

    @Test
    public void statusBadge_incomingWins_fallbackToLastKnown_strictlyLaterRead_metaPriority() {
        // The second argument is the incoming read and wins when it is known: incoming LOCKED
        // beats a last-known UNLOCKED. An UNKNOWN or null incoming read falls back to the first
        // argument.
        assertEquals(Badge.LOCKED, StatusBadgePolicy.resolveBadge(StatusBadgePolicy.LockState.UNLOCKED, StatusBadgePolicy.LockState.LOCKED));
        assertEquals(Badge.LOCKED, StatusBadgePolicy.resolveBadge(StatusBadgePolicy.LockState.LOCKED, StatusBadgePolicy.LockState.UNKNOWN));
        assertEquals(Badge.UNLOCKED, StatusBadgePolicy.resolveBadge(StatusBadgePolicy.LockState.UNLOCKED, null));
        assertEquals(Badge.UNCONFIRMED, StatusBadgePolicy.resolveBadge(null, null));
        assertEquals(Badge.UNCONFIRMED, StatusBadgePolicy.resolveBadge(StatusBadgePolicy.LockState.UNKNOWN, StatusBadgePolicy.LockState.UNKNOWN));
        // The flag maps true to UNLOCKED and false to LOCKED.
        assertEquals(StatusBadgePolicy.LockState.UNLOCKED, StatusBadgePolicy.commandDerived(true));
        assertEquals(StatusBadgePolicy.LockState.LOCKED, StatusBadgePolicy.commandDerived(false));

        // A read is adopted only when its time is strictly later and its lock is known. 101 over
        // 100 is adopted, equal times are not, and UNKNOWN or null never are.
        assertTrue(StatusBadgePolicy.shouldAdoptRead(101, 100, StatusBadgePolicy.LockState.UNLOCKED));
        assertFalse(StatusBadgePolicy.shouldAdoptRead(100, 100, StatusBadgePolicy.LockState.LOCKED));
        assertFalse(StatusBadgePolicy.shouldAdoptRead(200, 100, StatusBadgePolicy.LockState.UNKNOWN));
        assertFalse(StatusBadgePolicy.shouldAdoptRead(200, 100, null));

        // The asleep flag gives ASLEEP_NORESP only for an unconfirmed badge; a known badge with
        // the same flag is just STALE. Without the flag, a battery of 1 counts as known and 0 as
        // unknown.
        assertEquals(Meta.ASLEEP_NORESP, StatusBadgePolicy.resolveMeta(Badge.UNCONFIRMED, true, 80));
        assertEquals(Meta.STALE, StatusBadgePolicy.resolveMeta(Badge.LOCKED, true, 80));
        assertEquals(Meta.BATTERY_KNOWN, StatusBadgePolicy.resolveMeta(Badge.UNLOCKED, false, 1));
        assertEquals(Meta.BATTERY_UNKNOWN, StatusBadgePolicy.resolveMeta(Badge.LOCKED, false, 0));
    }

    @Test
    public void notification_staleInclusiveAtOneHour_noTimestampNeverStale_badgeOnlyFromCache() {
        // One hour is 3,600,000 ms. An age of exactly that is stale, while 3,599,999 ms, on the
        // next check, is not.
        long now = 10_000_000L;
        NotificationStatusPolicy.Display d = NotificationStatusPolicy.resolve(true, now - 3_600_000L, now);
        assertTrue(d.stale);
        assertEquals(NotificationStatusPolicy.Badge.LOCKED, d.badge);
        assertFalse(NotificationStatusPolicy.resolve(false, now - 3_599_999L, now).stale);
        // A zero timestamp means there is none, and no timestamp is never stale. A null lock gives
        // the UNKNOWN badge.
        d = NotificationStatusPolicy.resolve(null, 0, now);
        assertFalse(d.hasTimestamp);
        assertFalse(d.stale);
        assertEquals(NotificationStatusPolicy.Badge.UNKNOWN, d.badge);
        // A timestamp of 1 already counts as present. With the extra argument the read is still
        // stale, and false maps to UNLOCKED.
        d = NotificationStatusPolicy.resolve(false, 1, now, 10);
        assertTrue(d.hasTimestamp && d.stale);
        assertEquals(NotificationStatusPolicy.Badge.UNLOCKED, d.badge);
    }

    @Test
    public void climate_onlyKnownReadWithClimateOverwrites() {
        // The cache is overwritten only when both flags are true. Either one false keeps the
        // cached climate.
        assertTrue(ClimateCachePolicy.shouldUpdateClimate(true, true)
                && !ClimateCachePolicy.shouldUpdateClimate(true, false)
                && !ClimateCachePolicy.shouldUpdateClimate(false, true));
    }
}
