package com.cyvovik.bydautolock.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.cyvovik.bydautolock.model.VehicleStatus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Foreground service that watches the target device and locks / unlocks the car.
 * (Being written: issues 6 and 7.)
 */
public class AutoLockForegroundService extends Service {

    /** Shared status cache, read and written by MainActivity too. */
    public static volatile VehicleStatus.LockState sLastKnownLock = VehicleStatus.LockState.UNKNOWN;
    public static volatile long sLastKnownStatusMs = 0L;
    public static volatile int sLastKnownBattery = 0;
    public static volatile boolean sLastKnownClimate = false;

    public interface StateListener {
        void onStateChanged(ServiceStateSnapshot state);
    }

    /** What the service last saw and did. */
    public static class ServiceStateSnapshot {
        public boolean isRunning;
        public String targetDeviceName;
        public Integer rawRssi;
        public Double smoothedRssi;
        /** "NEAR" or "FAR". */
        public String proximityState = "FAR";
        public String lastApiCallResult;
        public long lastApiCallTime;
    }

    private static final List<StateListener> listeners = new CopyOnWriteArrayList<>();
    private static final ServiceStateSnapshot currentState = new ServiceStateSnapshot();

    public static void registerListener(StateListener l) {
        if (!listeners.contains(l)) listeners.add(l);
        l.onStateChanged(getCurrentState());
    }

    public static void unregisterListener(StateListener l) {
        listeners.remove(l);
    }

    /** A copy, so callers never see a half-written update. */
    public static synchronized ServiceStateSnapshot getCurrentState() {
        ServiceStateSnapshot s = new ServiceStateSnapshot();
        s.isRunning = currentState.isRunning;
        s.targetDeviceName = currentState.targetDeviceName;
        s.rawRssi = currentState.rawRssi;
        s.smoothedRssi = currentState.smoothedRssi;
        s.proximityState = currentState.proximityState;
        s.lastApiCallResult = currentState.lastApiCallResult;
        s.lastApiCallTime = currentState.lastApiCallTime;
        return s;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
