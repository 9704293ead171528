/*
 * Keeps every app setting and the cloud session in one private SharedPreferences file, with a
 * typed getter and setter for each key. The setters write through apply(), so a getter sees the
 * new value at once while the disk write runs in the background. Missing strings read back as
 * null, and numbers and flags fall back to fixed defaults. The account and device setup screens
 * write through these setters, and the device screen reads the results back the same way.
 */
package com.cyvovik.bydautolock.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App settings and the cloud session, kept in one SharedPreferences file.
 */
public class StorageManager {
    /**
     * This file name and the key strings below locate the stored data, so renaming either makes
     * existing installs read back defaults and null.
     */
    private static final String PREFS_NAME = "byd_autolock_prefs";

    private static final String KEY_REGION = "region";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_PIN = "pin";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_SIGN_TOKEN = "sign_token";
    private static final String KEY_ENCRY_TOKEN = "encry_token";
    /** Comma-separated, e.g. "VIN1,VIN2". */
    private static final String KEY_VINS = "vins";
    private static final String KEY_SELECTED_VIN = "selected_vin";
    private static final String KEY_DEVICE_MAC = "device_mac";
    private static final String KEY_DEVICE_NAME = "device_name";
    private static final String KEY_UNLOCK_RSSI = "unlock_rssi";
    private static final String KEY_LOCK_RSSI = "lock_rssi";
    private static final String KEY_SERVICE_ENABLED = "service_enabled";
    private static final String KEY_AUTO_UNLOCK = "auto_unlock_on_approach";
    private static final String KEY_AUTO_LOCK = "auto_lock_on_departure";
    private static final String KEY_AUTO_AC_ON_UNLOCK = "auto_ac_on_unlock";
    private static final String KEY_AUTO_AC_OFF_ON_LOCK = "auto_ac_off_on_lock";
    private static final String KEY_AC_TEMP = "ac_target_temp";
    private static final String KEY_AC_WIND = "ac_wind_level";
    private static final String KEY_AC_CYCLE = "ac_cycle_mode";
    private static final String KEY_DEBUG_LOGGING = "debug_logging";

    /**
     * The application context is used so that this manager, which outlives screens, holds no
     * reference to an activity.
     */
    private final SharedPreferences prefs;

    public StorageManager(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Each write opens its own editor and applies it. A run of setters, such as the account
     * screen's save, is therefore several separate commits rather than one atomic one.
     */
    private void put(String key, String v) { prefs.edit().putString(key, v).apply(); }
    private void put(String key, boolean v) { prefs.edit().putBoolean(key, v).apply(); }
    private void put(String key, int v) { prefs.edit().putInt(key, v).apply(); }

    /** True once both the user name and the password are stored. */
    public boolean hasCredentials() {
        String u = getUsername();
        String p = getPassword();
        // An empty string counts as missing, the same as null.
        return u != null && !u.isEmpty() && p != null && !p.isEmpty();
    }

    /** "EU" for Europe; anything else is Korea. */
    public String getRegion() { return prefs.getString(KEY_REGION, null); }
    public void setRegion(String region) { put(KEY_REGION, region); }

    public String getUsername() { return prefs.getString(KEY_USERNAME, null); }
    public void setUsername(String username) { put(KEY_USERNAME, username); }

    public String getPassword() { return prefs.getString(KEY_PASSWORD, null); }
    public void setPassword(String password) { put(KEY_PASSWORD, password); }

    public String getPin() { return prefs.getString(KEY_PIN, null); }
    public void setPin(String pin) { put(KEY_PIN, pin); }

    public String getUserId() { return prefs.getString(KEY_USER_ID, null); }
    public void setUserId(String userId) { put(KEY_USER_ID, userId); }

    public String getSignToken() { return prefs.getString(KEY_SIGN_TOKEN, null); }
    public void setSignToken(String token) { put(KEY_SIGN_TOKEN, token); }

    public String getEncryToken() { return prefs.getString(KEY_ENCRY_TOKEN, null); }
    public void setEncryToken(String token) { put(KEY_ENCRY_TOKEN, token); }

    public String getVins() { return prefs.getString(KEY_VINS, null); }
    public void setVins(String vins) { put(KEY_VINS, vins); }

    public String getSelectedVin() { return prefs.getString(KEY_SELECTED_VIN, null); }
    public void setSelectedVin(String vin) { put(KEY_SELECTED_VIN, vin); }

    public String getDeviceMac() { return prefs.getString(KEY_DEVICE_MAC, null); }
    public void setDeviceMac(String mac) { put(KEY_DEVICE_MAC, mac); }

    public String getDeviceName() { return prefs.getString(KEY_DEVICE_NAME, null); }
    public void setDeviceName(String name) { put(KEY_DEVICE_NAME, name); }

    /** dBm at or above which the phone counts as near. */
    public int getUnlockRssi() { return prefs.getInt(KEY_UNLOCK_RSSI, -70); }
    /**
     * With the defaults, a reading of -70 or stronger is near, -85 or weaker is far, and -84 to
     * -71 is neither. The setters do not check that the unlock value stays above the lock value.
     */
    public void setUnlockRssi(int rssi) { put(KEY_UNLOCK_RSSI, rssi); }

    /** dBm at or below which the phone counts as far. */
    public int getLockRssi() { return prefs.getInt(KEY_LOCK_RSSI, -85); }
    public void setLockRssi(int rssi) { put(KEY_LOCK_RSSI, rssi); }

    /**
     * The service flag and all the automation flags below default to off on a fresh install.
     */
    public boolean isServiceEnabled() { return prefs.getBoolean(KEY_SERVICE_ENABLED, false); }
    public void setServiceEnabled(boolean enabled) { put(KEY_SERVICE_ENABLED, enabled); }

    public boolean isAutoUnlockOnApproach() { return prefs.getBoolean(KEY_AUTO_UNLOCK, false); }
    public void setAutoUnlockOnApproach(boolean on) { put(KEY_AUTO_UNLOCK, on); }

    public boolean isAutoLockOnDeparture() { return prefs.getBoolean(KEY_AUTO_LOCK, false); }
    public void setAutoLockOnDeparture(boolean on) { put(KEY_AUTO_LOCK, on); }

    public boolean isAutoAcOnUnlock() { return prefs.getBoolean(KEY_AUTO_AC_ON_UNLOCK, false); }
    public void setAutoAcOnUnlock(boolean on) { put(KEY_AUTO_AC_ON_UNLOCK, on); }

    public boolean isAutoAcOffOnLock() { return prefs.getBoolean(KEY_AUTO_AC_OFF_ON_LOCK, false); }
    public void setAutoAcOffOnLock(boolean on) { put(KEY_AUTO_AC_OFF_ON_LOCK, on); }

    /** °C, 15.0 to 31.0 in 0.5 steps. */
    public float getAcTargetTemp() { return prefs.getFloat(KEY_AC_TEMP, 22.0f); }
    /**
     * There is no float overload of put, so this setter edits directly. It stores the value
     * without limiting it to the documented range.
     */
    public void setAcTargetTemp(float temp) { prefs.edit().putFloat(KEY_AC_TEMP, temp).apply(); }

    /** 0 leaves the fan to the car. */
    public int getAcWindLevel() { return prefs.getInt(KEY_AC_WIND, 0); }
    public void setAcWindLevel(int level) { put(KEY_AC_WIND, level); }

    /** Sent as the climate cycle mode: 2 (the default, spinner position 0) or 1. */
    public int getAcCycleMode() { return prefs.getInt(KEY_AC_CYCLE, 2); }
    /**
     * Any int is stored as given; only 2 and 1 are the documented values.
     */
    public void setAcCycleMode(int mode) { put(KEY_AC_CYCLE, mode); }

    /**
     * Unlike the other flags, this one defaults to true, so logging is on until it is switched
     * off.
     */
    public boolean isDebugLoggingEnabled() { return prefs.getBoolean(KEY_DEBUG_LOGGING, true); }
    public void setDebugLoggingEnabled(boolean enabled) { put(KEY_DEBUG_LOGGING, enabled); }
}
