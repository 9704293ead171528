package com.cyvovik.bydautolock;

import android.content.Context;

import com.cyvovik.bydautolock.bydapi.BydApiCallback;
import com.cyvovik.bydautolock.bydapi.BydConfig;
import com.cyvovik.bydautolock.bydapi.BydVehicleService;
import com.cyvovik.bydautolock.storage.StorageManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import stubs.CloudStub;

/** Test helper: a fresh cloud stand-in per test, and a signed-in app pointed at it. */
public final class TestCloud {
    public static final String USER = "driver@example.com";
    public static final String PASSWORD = "pw-1234";
    public static final String PIN = "1234";
    public static final String VIN = "VIN0001";

    private TestCloud() {}

    /** Starts the stand-in on a free port and points BydConfig at it. vins: "A" or "A,B". */
    public static CloudStub start(String vins) throws Exception {
        CloudStub stub = new CloudStub(USER, PASSWORD, PIN, Arrays.asList(vins.split(","))).start(0);
        System.setProperty("byd.cloud.url", stub.baseUrl());
        return stub;
    }

    /**
     * Stores what the account and device screens store (region, account, tokens, VINs, device),
     * then runs the application's start again so it restores them, as a new process would.
     */
    public static void signIn(String vins, String deviceMac) {
        Context ctx = RuntimeEnvironment.getApplication();
        BydVehicleService svc = new BydVehicleService(BydConfig.korea());
        AtomicReference<String> userId = new AtomicReference<>();
        svc.login(USER, PASSWORD, new BydApiCallback<String>() {
            @Override public void onSuccess(String id) { userId.set(id); }
            @Override public void onError(String msg, Exception ex) { userId.set("ERR " + msg); }
        });
        await(() -> userId.get() != null);
        StorageManager sm = new StorageManager(ctx);
        sm.setRegion("KR");
        sm.setUsername(USER);
        sm.setPassword(PASSWORD);
        sm.setPin(PIN);
        sm.setUserId(userId.get());
        sm.setSignToken(svc.getSignToken());
        sm.setEncryToken(svc.getEncryToken());
        sm.setVins(vins);
        sm.setSelectedVin(vins.split(",")[0]);
        sm.setDeviceMac(deviceMac);
        sm.setDeviceName(deviceMac == null ? null : "CarTag");
        ((BydAutoLockApplication) ctx).onCreate();
    }

    /**
     * Drops what earlier tests left in static fields, as a new process starts without it: the log
     * database helper, and AppCompat's list of live activities (a night-mode change recreates them).
     */
    public static void freshProcess() throws Exception {
        java.lang.reflect.Field f = com.cyvovik.bydautolock.log.LogDatabaseHelper.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        f = androidx.appcompat.app.AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        f.setAccessible(true);
        ((java.util.Collection<?>) f.get(null)).clear();
    }

    /** Runs the main looper until cond holds; fails after 10 s. */
    public static void await(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10_000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper();
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        ShadowLooper.idleMainLooper();
    }
}
