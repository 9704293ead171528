/*
 * Keeps one shared BydVehicleService, plus a control PIN and login credentials, in static fields.
 * getInstance builds a service from BydConfig.korea() when none exists yet. init replaces the
 * current service outright. Only these two methods are synchronized.
 */
package com.cyvovik.bydautolock.bydapi;

public class BydServiceHolder {
    private static BydVehicleService instance;
    private static String controlPin;
    private static String username;
    private static String password;

    public static synchronized BydVehicleService getInstance() {
        if (instance == null) {
            // Defaults to the Korean region
            instance = new BydVehicleService(BydConfig.korea()); 
        }
        return instance;
    }

    public static synchronized void init(BydConfig config) {
        instance = new BydVehicleService(config);
    }

    public static void setControlPin(String pin) { controlPin = pin; }
    public static String getControlPin() { return controlPin; }
    public static void setCredentials(String user, String pwd) { username = user; password = pwd; }
    public static String getUsername() { return username; }
    public static String getPassword() { return password; }
}
