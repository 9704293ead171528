package com.cyvovik.bydautolock.service;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import com.cyvovik.bydautolock.R;
import com.cyvovik.bydautolock.bydapi.BydApiCallback;
import com.cyvovik.bydautolock.bydapi.BydServiceHolder;
import com.cyvovik.bydautolock.bydapi.BydVehicleService;
import com.cyvovik.bydautolock.decision.ClimateCachePolicy;
import com.cyvovik.bydautolock.decision.LockDecisionEngine;
import com.cyvovik.bydautolock.decision.NotificationStatusPolicy;
import com.cyvovik.bydautolock.decision.PrefetchDecision;
import com.cyvovik.bydautolock.decision.StatusBadgePolicy;
import com.cyvovik.bydautolock.decision.StatusFetchPolicy;
import com.cyvovik.bydautolock.log.LogManager;
import com.cyvovik.bydautolock.model.VehicleStatus;
import com.cyvovik.bydautolock.storage.StorageManager;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Foreground service that watches the target device over BLE and locks the car when the phone
 * walks away, unlocks it when the phone comes back, and offers lock / unlock / AC buttons in its
 * ongoing notification.
 *
 * Everything runs on the main thread: scan results, sensor events and the cloud callbacks (which
 * arrive on the client's worker thread) are all posted to one main-looper Handler, so the fields
 * below need no locking. Only the static snapshot is guarded, as MainActivity reads it from its
 * own thread.
 */
public class AutoLockForegroundService extends Service {

    /** Shared status cache, read and written by MainActivity too. */
    public static volatile VehicleStatus.LockState sLastKnownLock = VehicleStatus.LockState.UNKNOWN;
    public static volatile long sLastKnownStatusMs = 0L;
    public static volatile int sLastKnownBattery = 0;
    public static volatile boolean sLastKnownClimate = false;

    public static final String ACTION_LOCK = "com.cyvovik.bydautolock.action.LOCK";
    public static final String ACTION_UNLOCK = "com.cyvovik.bydautolock.action.UNLOCK";
    /** Starts the AC, or stops it when the cache says it is running. */
    public static final String ACTION_AC = "com.cyvovik.bydautolock.action.AC";
    /** Broadcast by MainActivity after it changes the cache; redraws the notification. */
    public static final String ACTION_REFRESH_NOTIF = "com.cyvovik.bydautolock.action.REFRESH_NOTIF";

    /** MainActivity posts its command results here. */
    public static final String ALERT_CHANNEL = "AutoLockAlertChannel";
    public static final String SERVICE_CHANNEL = "AutoLockServiceChannel";
    /** The ongoing notification. MainActivity uses +1 / +2 for its results and cancels +3 / +4. */
    public static final int NOTIF_ID = 48545;
    /** Failed automatic unlock / lock. */
    public static final int FAIL_UNLOCK_ID = NOTIF_ID + 3;
    public static final int FAIL_LOCK_ID = NOTIF_ID + 4;

    /** Readings averaged into smoothedRssi (a moving average of the last N results). */
    public static final int SMOOTHING_WINDOW = 5;
    /** No scan result for this long counts as signal loss. */
    public static final long SIGNAL_LOSS_MS = 20_000L;
    /** Smoothed RSSI kept in the lock zone this long counts as a held decline. */
    public static final long WEAKENING_HOLD_MS = 15_000L;
    /** A step or a motion within this window counts as recent. */
    public static final long MOVEMENT_WINDOW_MS = 30_000L;
    /** Acceleration departing from gravity by more than this (m/s²) counts as motion. */
    public static final float MOTION_THRESHOLD = 1.5f;
    /** A cached lock state younger than this is trusted by the lock decision. */
    public static final long CACHE_FRESH_MS = 5 * 60_000L;
    /** An automatic status read started within this window is reused rather than repeated. */
    public static final long AUTO_FETCH_REUSE_MS = 60_000L;
    /** Delay of a plain retry after a busy (1033) answer. */
    public static final long RATE_RETRY_MS = 9_000L;
    /** Delay of a repoll after a read without a lock state. */
    public static final long REPOLL_MS = 5_000L;
    /** Minimum gap between re-logins started by status reads. */
    public static final long RELOGIN_COOLDOWN_MS = 3 * 60_000L;
    /** Climate run time sent with an AC start, as MainActivity sends it. */
    public static final int AC_MINUTES = 15;
    /** Raw RSSI lines go to the log at most this often. */
    public static final long RAW_LOG_INTERVAL_MS = 10_000L;

    private static final String TAG = "AutoLockService";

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

    private interface Change {
        void apply(ServiceStateSnapshot s);
    }

    /** Applies a change under the snapshot's lock, then hands every listener a fresh copy. */
    private static void update(Change change) {
        synchronized (AutoLockForegroundService.class) {
            change.apply(currentState);
        }
        ServiceStateSnapshot s = getCurrentState();
        for (StateListener l : listeners) l.onStateChanged(s);
    }

    /**
     * The zone the phone was last definitely in: NEAR at or above the unlock threshold, FAR at or
     * below the lock threshold or after signal loss. The band between them keeps the last side.
     */
    private enum Side { NONE, NEAR, FAR }

    private enum Cmd { LOCK, UNLOCK, AC_ON, AC_OFF }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private StorageManager storage;
    private NotificationManager nm;
    private BluetoothLeScanner scanner;
    private SensorManager sensorManager;
    private boolean running;

    private final ArrayDeque<Integer> window = new ArrayDeque<>();
    private Double smoothed;
    private Side side = Side.NONE;
    /**
     * True once the current crossing (a change of side) has given its one LOCK or UNLOCK. The
     * first side seen after start is no crossing, so it starts true.
     */
    private boolean acted = true;
    /** No signal yet counts as lost, so the first result is a reacquisition. */
    private boolean lost = true;
    /** Elapsed time when smoothed RSSI entered the lock zone, 0 while outside it. */
    private long lockZoneSinceMs;
    private boolean weakeningFetched;
    private long lastStepMs, lastMotionMs, lastRawLogMs;
    private long lastAutoFetchMs, lastReloginMs;
    private boolean fetchInFlight;
    private String lastDecisionLine;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            int rssi = result.getRssi();
            handler.post(() -> onReading(rssi));
        }

        @Override
        public void onScanFailed(int errorCode) {
            handler.post(() -> LogManager.log(TAG, "BLE 스캔 실패 · 코드 " + errorCode));
        }
    };

    private final SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent e) {
            long now = SystemClock.elapsedRealtime();
            if (e.sensor.getType() == Sensor.TYPE_STEP_DETECTOR) {
                lastStepMs = now;
            } else if (e.values.length >= 3) {
                double g = Math.sqrt(e.values[0] * e.values[0] + e.values[1] * e.values[1] + e.values[2] * e.values[2]);
                if (Math.abs(g - SensorManager.GRAVITY_EARTH) > MOTION_THRESHOLD) lastMotionMs = now;
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshNotification();
        }
    };

    /** Runs SIGNAL_LOSS_MS after the last result: the target device is out of reach. */
    private final Runnable lossCheck = () -> {
        lost = true;
        window.clear();
        smoothed = null;
        lockZoneSinceMs = 0;
        update(s -> { s.rawRssi = null; s.smoothedRssi = null; s.proximityState = "FAR"; });
        LogManager.log(TAG, "신호 소실 · " + SIGNAL_LOSS_MS / 1000 + "초간 수신 없음");
        enterSide(Side.FAR);
        evaluate();
    };

    /** MainActivity posts to this channel too, also while the service has never run. */
    public static void createAlertChannel(NotificationManager nm) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(ALERT_CHANNEL, "잠금 결과 알림", NotificationManager.IMPORTANCE_HIGH));
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        storage = new StorageManager(this);
        nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(SERVICE_CHANNEL, "자동 잠금 서비스", NotificationManager.IMPORTANCE_LOW));
        }
        createAlertChannel(nm);
        running = true;
        String name = storage.getDeviceName();
        update(s -> { s.isRunning = true; s.targetDeviceName = name; s.rawRssi = null; s.smoothedRssi = null; s.proximityState = "FAR"; });
        ContextCompat.registerReceiver(this, refreshReceiver, new IntentFilter(ACTION_REFRESH_NOTIF), ContextCompat.RECEIVER_NOT_EXPORTED);
        LogManager.log(TAG, "서비스 시작 · 대상 " + name + " (" + storage.getDeviceMac() + ")");
        startScan();
        startSensors();
        handler.postDelayed(lossCheck, SIGNAL_LOSS_MS);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForegroundService requires this promptly on every start.
        Notification n = buildNotification();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
        } else {
            startForeground(NOTIF_ID, n);
        }
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_LOCK.equals(action)) send(Cmd.LOCK, false);
        else if (ACTION_UNLOCK.equals(action)) send(Cmd.UNLOCK, false);
        else if (ACTION_AC.equals(action)) send(sLastKnownClimate ? Cmd.AC_OFF : Cmd.AC_ON, false);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        running = false;
        handler.removeCallbacksAndMessages(null);
        if (scanner != null) {
            try {
                scanner.stopScan(scanCallback);
            } catch (SecurityException | IllegalStateException ignored) {
                // Bluetooth already off or permission withdrawn: the scan is gone either way.
            }
        }
        if (sensorManager != null) sensorManager.unregisterListener(sensorListener);
        unregisterReceiver(refreshReceiver);
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        update(s -> { s.isRunning = false; s.rawRssi = null; s.smoothedRssi = null; s.proximityState = "FAR"; });
        LogManager.log(TAG, "서비스 종료");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // ---- Watching: BLE scan and motion sensors ----

    private void startScan() {
        String mac = storage.getDeviceMac();
        BluetoothManager bm = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = bm != null ? bm.getAdapter() : null;
        if (mac == null || mac.isEmpty() || adapter == null || !adapter.isEnabled()) {
            LogManager.log(TAG, "BLE 스캔 안 함 · 블루투스 꺼짐 또는 대상 기기 없음");
            return;
        }
        try {
            scanner = adapter.getBluetoothLeScanner();
            if (scanner == null) return;
            scanner.startScan(Collections.singletonList(new ScanFilter.Builder().setDeviceAddress(mac).build()),
                    new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback);
            LogManager.log(TAG, "BLE 스캔 시작 · " + mac);
        } catch (SecurityException | IllegalArgumentException e) {
            scanner = null;
            LogManager.log(TAG, "BLE 스캔 시작 실패 · " + e.getMessage());
        }
    }

    /** Steps need the activity-recognition permission on API 29+; the accelerometer needs none. */
    private void startSensors() {
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager == null) return;
        boolean stepsAllowed = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED;
        Sensor step = stepsAllowed ? sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR) : null;
        Sensor accel = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (step != null) sensorManager.registerListener(sensorListener, step, SensorManager.SENSOR_DELAY_NORMAL);
        if (accel != null) sensorManager.registerListener(sensorListener, accel, SensorManager.SENSOR_DELAY_NORMAL);
        LogManager.log(TAG, "걸음 센서 " + (step != null ? "사용" : "없음/권한 없음") + " · 모션 센서 " + (accel != null ? "사용" : "없음"));
    }

    private boolean recent(long eventMs) {
        return eventMs > 0 && SystemClock.elapsedRealtime() - eventMs < MOVEMENT_WINDOW_MS;
    }

    private boolean weakeningHeld() {
        return lockZoneSinceMs > 0 && SystemClock.elapsedRealtime() - lockZoneSinceMs >= WEAKENING_HOLD_MS;
    }

    /** One scan result: smooth it, publish it, track the zones, then prefetch and decide. */
    private void onReading(int rssi) {
        if (!running) return;
        long now = SystemClock.elapsedRealtime();
        boolean reacquired = lost;
        lost = false;
        handler.removeCallbacks(lossCheck);
        handler.postDelayed(lossCheck, SIGNAL_LOSS_MS);

        window.addLast(rssi);
        if (window.size() > SMOOTHING_WINDOW) window.removeFirst();
        double sum = 0;
        for (int r : window) sum += r;
        Double prev = smoothed;
        double avg = sum / window.size();
        smoothed = avg;
        int unlockThr = storage.getUnlockRssi();
        int lockThr = storage.getLockRssi();
        update(s -> { s.rawRssi = rssi; s.smoothedRssi = avg; s.proximityState = avg >= unlockThr ? "NEAR" : "FAR"; });
        if (reacquired) LogManager.log(TAG, "신호 재포착 · RSSI " + rssi);
        if (now - lastRawLogMs >= RAW_LOG_INTERVAL_MS) {
            lastRawLogMs = now;
            LogManager.log(TAG, String.format(Locale.US, "RSSI raw %d · 평균 %.1f", rssi, avg));
        }

        if (avg <= lockThr) {
            if (lockZoneSinceMs == 0) lockZoneSinceMs = now;
        } else {
            lockZoneSinceMs = 0;
            weakeningFetched = false;
        }
        if (avg >= unlockThr) enterSide(Side.NEAR);
        else if (avg <= lockThr) enterSide(Side.FAR);

        PrefetchDecision.Event ev = PrefetchDecision.Event.NONE;
        if (reacquired) {
            ev = PrefetchDecision.Event.REACQUIRED;
        } else if (weakeningHeld() && !weakeningFetched) {
            weakeningFetched = true;
            ev = PrefetchDecision.Event.WEAKENING_HELD;
        } else if (side == Side.FAR && prev != null && avg > prev && avg > lockThr) {
            // Rising out of the lock zone towards the unlock zone.
            ev = PrefetchDecision.Event.STRENGTHENING;
        }
        prefetch(ev);
        evaluate();
    }

    /** A change of side opens a new crossing, unless it is the first side seen. */
    private void enterSide(Side s) {
        if (side == s) return;
        acted = side == Side.NONE;
        side = s;
        LogManager.log(TAG, (s == Side.NEAR ? "가까워짐" : "멀어짐") + (lost ? " · 신호 소실" : String.format(Locale.US, " · 평균 %.1f", smoothed)));
    }

    // ---- Deciding ----

    /**
     * APPROACHING after reaching NEAR from FAR or loss; LEAVING after falling from NEAR into the lock
     * zone or losing the signal; STATIONARY in between. Once the crossing acted, nothing until the
     * next one.
     */
    private void evaluate() {
        if (acted || !running) return;
        boolean inLockZone = smoothed != null && smoothed <= storage.getLockRssi();
        LockDecisionEngine.Direction dir = side == Side.NEAR ? LockDecisionEngine.Direction.APPROACHING
                : (lost || inLockZone) ? LockDecisionEngine.Direction.LEAVING : LockDecisionEngine.Direction.STATIONARY;
        // Only a fresh cache counts: an old LOCKED must not block locking a car opened since.
        boolean fresh = sLastKnownStatusMs > 0 && System.currentTimeMillis() - sLastKnownStatusMs < CACHE_FRESH_MS;
        VehicleStatus.LockState cached = fresh ? sLastKnownLock : VehicleStatus.LockState.UNKNOWN;
        LockDecisionEngine.Decision d = LockDecisionEngine.decide(new LockDecisionEngine.Input()
                .direction(dir)
                .steps(recent(lastStepMs))
                .motion(recent(lastMotionMs))
                .signalLost(lost)
                .weakeningHeld(weakeningHeld())
                .lock(LockDecisionEngine.LockState.valueOf(cached.name()))
                .cacheFreshLocked(cached == VehicleStatus.LockState.LOCKED));
        String line = "잠금 판단 · " + dir + " · " + d;
        if (!line.equals(lastDecisionLine)) {
            lastDecisionLine = line;
            LogManager.log(TAG, line);
        }
        if (d.action != LockDecisionEngine.Action.LOCK && d.action != LockDecisionEngine.Action.UNLOCK) return;
        acted = true;
        boolean unlock = d.action == LockDecisionEngine.Action.UNLOCK;
        if (unlock ? storage.isAutoUnlockOnApproach() : storage.isAutoLockOnDeparture()) {
            send(unlock ? Cmd.UNLOCK : Cmd.LOCK, true);
        } else {
            LogManager.log(TAG, (unlock ? "자동 해제" : "자동 잠금") + " 꺼짐 · 건너뜀");
        }
    }

    // ---- Acting ----

    private String targetVin() {
        String vin = storage.getSelectedVin();
        String vins = storage.getVins();
        if ((vin == null || vin.isEmpty()) && vins != null && !vins.isEmpty()) vin = vins.split(",")[0];
        return vin == null || vin.isEmpty() ? null : vin;
    }

    private static String label(Cmd cmd, boolean auto) {
        String what = cmd == Cmd.LOCK ? "잠금" : cmd == Cmd.UNLOCK ? "해제" : cmd == Cmd.AC_ON ? "에어컨 켜기" : "에어컨 끄기";
        return (auto ? "자동 " : "알림 ") + what;
    }

    /** Sends one command to the selected VIN with the stored PIN; the result comes back on the handler. */
    private void send(Cmd cmd, boolean auto) {
        String vin = targetVin();
        String pin = storage.getPin();
        if (vin == null || pin == null) {
            onResult(cmd, auto, false, "차량 또는 PIN 설정 없음");
            return;
        }
        LogManager.log(TAG, label(cmd, auto) + " · 명령 전송");
        BydApiCallback<Boolean> cb = new BydApiCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                handler.post(() -> onResult(cmd, auto, Boolean.TRUE.equals(result), null));
            }

            @Override
            public void onError(String msg, Exception ex) {
                handler.post(() -> onResult(cmd, auto, false, msg));
            }
        };
        BydVehicleService svc = BydServiceHolder.getInstance();
        switch (cmd) {
            case LOCK: svc.lock(vin, pin, cb); break;
            case UNLOCK: svc.unlock(vin, pin, cb); break;
            case AC_ON:
                int wind = storage.getAcWindLevel();
                // Level 0 leaves the fan to the car, as MainActivity sends it.
                svc.startClimate(vin, storage.getAcTargetTemp(), AC_MINUTES, storage.getAcCycleMode(),
                        wind > 0 ? wind : null, pin, cb);
                break;
            default: svc.stopClimate(vin, pin, cb);
        }
    }

    /**
     * A success updates the cache (lock state command-derived, stamped now), a failure only says so.
     * Both go to lastApiCallResult, the log and the notification. A failed automatic lock or unlock
     * also posts an alert; an automatic success chains the auto AC start or stop.
     */
    private void onResult(Cmd cmd, boolean auto, boolean ok, String msg) {
        boolean doors = cmd == Cmd.LOCK || cmd == Cmd.UNLOCK;
        boolean unlock = cmd == Cmd.UNLOCK;
        String text = label(cmd, auto) + (ok ? " 성공" : " 실패" + (msg != null ? " · " + msg : ""));
        long now = System.currentTimeMillis();
        if (ok && doors) {
            sLastKnownLock = VehicleStatus.LockState.valueOf(StatusBadgePolicy.commandDerived(unlock).name());
            sLastKnownStatusMs = now;
            nm.cancel(unlock ? FAIL_UNLOCK_ID : FAIL_LOCK_ID);
        } else if (ok) {
            sLastKnownClimate = cmd == Cmd.AC_ON;
        }
        LogManager.log(TAG, text);
        update(s -> { s.lastApiCallResult = text; s.lastApiCallTime = now; });
        refreshNotification();
        // The new lock state may settle a crossing decided while the command was out.
        if (ok && doors) evaluate();
        if (!auto || !doors) return;
        if (!ok) {
            alert(unlock, msg);
        } else if (running && (unlock ? storage.isAutoAcOnUnlock() : storage.isAutoAcOffOnLock())) {
            send(unlock ? Cmd.AC_ON : Cmd.AC_OFF, true);
        }
    }

    private void alert(boolean unlock, String msg) {
        String title = unlock ? "자동 잠금해제 실패" : "자동 잠금 실패";
        String text = (unlock ? "접근했지만 문을 열지 못했습니다." : "멀어졌지만 문을 잠그지 못했습니다.")
                + (msg != null && !msg.isEmpty() ? " (" + msg + ")" : "");
        nm.notify(unlock ? FAIL_UNLOCK_ID : FAIL_LOCK_ID, new NotificationCompat.Builder(this, ALERT_CHANNEL)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_ERROR)
                .setAutoCancel(true)
                .build());
    }

    // ---- Reading status ----

    private void prefetch(PrefetchDecision.Event ev) {
        if (ev == PrefetchDecision.Event.NONE) return;
        long now = SystemClock.elapsedRealtime();
        boolean recentFetch = fetchInFlight || (lastAutoFetchMs > 0 && now - lastAutoFetchMs < AUTO_FETCH_REUSE_MS);
        PrefetchDecision.Decision d = PrefetchDecision.decide(new PrefetchDecision.Input()
                .event(ev).steps(recent(lastStepMs)).motion(recent(lastMotionMs)).recentAutoFetch(recentFetch));
        if (d.action == PrefetchDecision.Action.SKIP) return;
        LogManager.log(TAG, "프리페치 · " + d.reason);
        lastAutoFetchMs = now;
        fetchInFlight = true;
        readStatus(0, 0);
    }

    /** attempt counts retries after errors, poll counts repolls after reads without a lock state. */
    private void readStatus(int attempt, int poll) {
        String vin = targetVin();
        if (!running || vin == null) {
            fetchInFlight = false;
            return;
        }
        // Stamped at the request, so a command that succeeds while the read is out stays newer.
        long readMs = System.currentTimeMillis();
        BydServiceHolder.getInstance().fetchVehicleStatus(vin, new BydApiCallback<VehicleStatus>() {
            @Override
            public void onSuccess(VehicleStatus st) {
                handler.post(() -> onRead(st, null, readMs, attempt, poll));
            }

            @Override
            public void onError(String msg, Exception ex) {
                handler.post(() -> onRead(null, msg, readMs, attempt, poll));
            }
        });
    }

    private void onRead(VehicleStatus st, String msg, long readMs, int attempt, int poll) {
        boolean known = st != null && st.isLockKnown();
        StatusFetchPolicy.Outcome outcome = StatusFetchPolicy.classify(st != null, known, msg);
        long now = SystemClock.elapsedRealtime();
        boolean cooled = lastReloginMs == 0 || now - lastReloginMs >= RELOGIN_COOLDOWN_MS;
        StatusFetchPolicy.Action next = StatusFetchPolicy.decide(outcome, attempt, cooled);
        LogManager.log(TAG, "상태 조회 · " + outcome + " → " + next + (msg != null ? " · " + msg : ""));
        if (st != null) adopt(st, readMs);
        switch (next) {
            case REPOLL:
                StatusFetchPolicy.Lock lock = StatusFetchPolicy.Lock.valueOf(st.getLockState().name());
                if (!StatusFetchPolicy.shouldRepoll(lock, poll)) break;
                handler.postDelayed(() -> readStatus(attempt, poll + 1), REPOLL_MS);
                return;
            case PLAIN_RETRY:
                handler.postDelayed(() -> readStatus(attempt + 1, poll), RATE_RETRY_MS);
                return;
            case RELOGIN_RETRY:
                lastReloginMs = now;
                reloginThenRead(attempt + 1, poll);
                return;
            default:
                break;
        }
        fetchInFlight = false;
    }

    /** A read's lock state replaces the cache only when newer; battery and climate as the policy says. */
    private void adopt(VehicleStatus st, long readMs) {
        boolean known = st.isLockKnown();
        if (ClimateCachePolicy.shouldUpdateLockBattery(known)) {
            if (StatusBadgePolicy.shouldAdoptRead(readMs, sLastKnownStatusMs,
                    StatusBadgePolicy.LockState.valueOf(st.getLockState().name()))) {
                sLastKnownLock = st.getLockState();
                sLastKnownStatusMs = readMs;
            }
            // As in MainActivity, an unknown (0) battery never overwrites a known one.
            if (st.getBatteryPercentage() > 0) sLastKnownBattery = st.getBatteryPercentage();
        }
        if (ClimateCachePolicy.shouldUpdateClimate(known, st.hasClimateInfo())) sLastKnownClimate = st.isClimateOn();
        refreshNotification();
        update(s -> { }); // the cache changed: listeners repaint from it
        evaluate();
    }

    private void reloginThenRead(int attempt, int poll) {
        String u = storage.getUsername();
        String p = storage.getPassword();
        if (u == null || p == null) {
            fetchInFlight = false;
            return;
        }
        LogManager.log(TAG, "상태 조회 · 1033 지속 · 세션 재로그인");
        BydVehicleService svc = BydServiceHolder.getInstance();
        svc.login(u, p, new BydApiCallback<String>() {
            @Override
            public void onSuccess(String userId) {
                handler.post(() -> {
                    storage.setUserId(userId);
                    storage.setSignToken(svc.getSignToken());
                    storage.setEncryToken(svc.getEncryToken());
                    readStatus(attempt, poll);
                });
            }

            @Override
            public void onError(String msg, Exception ex) {
                handler.post(() -> {
                    LogManager.log(TAG, "상태 조회 · 세션 재로그인 실패 · " + msg);
                    fetchInFlight = false;
                });
            }
        });
    }

    // ---- Notification ----

    /** The cached state in Korean: locked / unlocked / unknown, the time of the status, a stale mark. */
    private static String statusLine() {
        VehicleStatus.LockState ls = sLastKnownLock;
        Boolean locked = ls == VehicleStatus.LockState.LOCKED ? Boolean.TRUE
                : ls == VehicleStatus.LockState.UNLOCKED ? Boolean.FALSE : null;
        NotificationStatusPolicy.Display d = NotificationStatusPolicy.resolve(locked, sLastKnownStatusMs, System.currentTimeMillis());
        String s = d.badge == NotificationStatusPolicy.Badge.LOCKED ? "차량 잠김"
                : d.badge == NotificationStatusPolicy.Badge.UNLOCKED ? "차량 열림" : "차량 상태 확인 안 됨";
        if (d.hasTimestamp) s += " · " + new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(d.timestampMs)) + " 확인";
        if (d.stale) s += " · 오래됨";
        return s;
    }

    private PendingIntent commandIntent(String action, int requestCode) {
        Intent i = new Intent(this, AutoLockForegroundService.class).setAction(action);
        return PendingIntent.getService(this, requestCode, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private Notification buildNotification() {
        RemoteViews rv = new RemoteViews(getPackageName(), R.layout.notification_control);
        rv.setTextViewText(R.id.notif_status_line, statusLine());
        rv.setTextViewText(R.id.btn_ac, sLastKnownClimate ? "에어컨 끄기" : "에어컨 켜기");
        rv.setOnClickPendingIntent(R.id.btn_lock, commandIntent(ACTION_LOCK, 1));
        rv.setOnClickPendingIntent(R.id.btn_unlock, commandIntent(ACTION_UNLOCK, 2));
        rv.setOnClickPendingIntent(R.id.btn_ac, commandIntent(ACTION_AC, 3));
        return new NotificationCompat.Builder(this, SERVICE_CHANNEL)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setCustomContentView(rv)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .build();
    }

    private void refreshNotification() {
        if (running) nm.notify(NOTIF_ID, buildNotification());
    }
}
