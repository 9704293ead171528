/*
 * Sets up process-wide state when the app starts. Logging is initialised first. The stored region
 * then picks the config that the shared vehicle service holder is built with. If credentials are
 * stored, the saved user, password, PIN and tokens are pushed into the holder's service, so later
 * code can call it without signing in again.
 */
package com.cyvovik.bydautolock;

import android.app.Application;
import android.util.Log;

import com.cyvovik.bydautolock.bydapi.BydConfig;
import com.cyvovik.bydautolock.bydapi.BydServiceHolder;
import com.cyvovik.bydautolock.bydapi.BydVehicleService;
import com.cyvovik.bydautolock.log.LogManager;
import com.cyvovik.bydautolock.storage.StorageManager;

public class BydAutoLockApplication extends Application {

    private static final String TAG = "BydAutoLockApp";
    private StorageManager storageManager;

    public StorageManager getStorageManager() {
        return storageManager;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogManager.init(this);
        storageManager = new StorageManager(this);

        // Restore region configuration
        String region = storageManager.getRegion();
        // Any stored region other than exactly "EU", including null, falls back to the Korea
        // config.
        BydConfig config = "EU".equals(region) ? BydConfig.europe() : BydConfig.korea();
        BydServiceHolder.init(config);

        // Restore stored credentials and authentication tokens
        if (storageManager.hasCredentials()) {
            String user = storageManager.getUsername();
            String pwd = storageManager.getPassword();
            String pin = storageManager.getPin();
            // hasCredentials is not relied on alone: all three values must be non-null before any
            // is applied, so a partial set leaves the service without credentials or tokens.
            if (user != null && pwd != null && pin != null) {
                BydServiceHolder.setCredentials(user, pwd);
                BydServiceHolder.setControlPin(pin);

                BydVehicleService service = BydServiceHolder.getInstance();
                // Tokens are copied as stored, with no null check.
                service.setUserId(storageManager.getUserId());
                service.setSignToken(storageManager.getSignToken());
                service.setEncryToken(storageManager.getEncryToken());

                Log.d(TAG, "Restored BYD service tokens on startup.");
            }
        }
    }
}
