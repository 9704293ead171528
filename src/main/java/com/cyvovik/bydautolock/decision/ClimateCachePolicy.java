/*
 * Pure boolean gates for one status read: whether HVAC is requested, and whether the lock/battery
 * and climate caches are updated from the result.
 */
package com.cyvovik.bydautolock.decision;

public final class ClimateCachePolicy {
    private ClimateCachePolicy() {}

    public static boolean includeHvacForRead(boolean allowHvac) {
        return allowHvac;
    }

    public static boolean shouldUpdateLockBattery(boolean readKnown) {
        return readKnown;
    }

    public static boolean shouldUpdateClimate(boolean readKnown, boolean climatePresent) {
        return readKnown && climatePresent;
    }
}
