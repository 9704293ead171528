/*
 * Runs the foreground auto-lock service under Robolectric against a cloud stub that is signed in
 * with one VIN and one device address. Scan results and step events are pushed through the shadow
 * Bluetooth scanner and sensor manager. Results are read back from the stub's lock and climate
 * state, the service's static cache, and the rendered notification. Commands reach the cloud
 * asynchronously, so positive checks wait with TestCloud.await. Checks that nothing happened run
 * settle first, so that a wrongly sent command has time to land before the assertion.
 */
package com.cyvovik.bydautolock.service;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cyvovik.bydautolock.R;
import com.cyvovik.bydautolock.TestCloud;
import com.cyvovik.bydautolock.bydapi.BydApiCallback;
import com.cyvovik.bydautolock.bydapi.BydServiceHolder;
import com.cyvovik.bydautolock.model.VehicleStatus.LockState;
import com.cyvovik.bydautolock.storage.StorageManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import stubs.CloudStub;

import static com.cyvovik.bydautolock.service.AutoLockForegroundService.getCurrentState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AutoLockForegroundServiceTest {
    private static final String MAC = "AA:BB:CC:DD:EE:FF";
    private static final String VIN = TestCloud.VIN;

    private Application app;
    private CloudStub cloud;
    private StorageManager storage;
    private Sensor stepSensor;
    private ServiceController<AutoLockForegroundService> service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        cloud = TestCloud.start(VIN);
        TestCloud.signIn(VIN, MAC);
        storage = new StorageManager(app);
        // The feeds below use -55, above the unlock level, and -95, below the lock level.
        storage.setUnlockRssi(-70);
        storage.setLockRssi(-85);
        // The cache is static and outlives a test.
        AutoLockForegroundService.sLastKnownLock = LockState.UNKNOWN;
        AutoLockForegroundService.sLastKnownStatusMs = 0;
        AutoLockForegroundService.sLastKnownClimate = false;
        // Grants the Bluetooth, location and activity-recognition permissions to the shadow
        // application before the service starts.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Registers a shadow step detector, so the service can find one and step() can reach its
        // listeners.
        stepSensor = ShadowSensor.newInstance(Sensor.TYPE_STEP_DETECTOR);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(stepSensor);
    }

    @After
    public void tearDown() {
        // Only a test that called start() has a controller to destroy.
        if (service != null) service.destroy();
        cloud.stop();
    }

    private AutoLockForegroundService start() {
        // Runs create and then onStartCommand with flags 0 and start id 1. Later manual calls in
        // the tests use ids 2 and 3.
        service = Robolectric.buildService(AutoLockForegroundService.class).create().startCommand(0, 1);
        return service.get();
    }

    /** n scan results of the target device at this RSSI. */
    private void feed(int rssi, int n) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // One ScanResult is built and reused for every delivery, so all n results carry the same
        // RSSI and timestamp.
        ScanResult r = new ScanResult(adapter.getRemoteDevice(MAC), null, rssi, System.nanoTime());
        for (int i = 0; i < n; i++) {
            // Every callback registered on the shadow scanner gets the result n times, with
            // callback type 1.
            for (ScanCallback cb : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) cb.onScanResult(1, r);
        }
        // Runs any main-looper work the callbacks posted before the test continues.
        ShadowLooper.idleMainLooper();
    }

    private void step() {
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(stepSensor).setValues(new float[]{1f}).setTimestamp(1).build());
    }

    /** Runs the main looper for a while in real time, so a wrongly sent command would land. */
    private static void settle() throws InterruptedException {
        // 30 rounds of 20 ms give about 600 ms of real time, and the main looper is drained each
        // round.
        for (int i = 0; i < 30; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /** With auto-unlock on, the phone comes from far to near and the car is unlocked. */
    private void walkUpAndUnlock(boolean autoLock) {
        storage.setAutoUnlockOnApproach(true);
        storage.setAutoLockOnDeparture(autoLock);
        start();
        // The far batch only sets the starting side. The near batch is the crossing that unlocks.
        feed(-95, 5);
        feed(-55, 5);
        TestCloud.await(() -> "UNLOCKED".equals(cloud.lockState(VIN)));
    }

    private View notificationView() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(AutoLockForegroundService.NOTIF_ID);
        // Inflates the notification's RemoteViews into a throwaway parent so its text can be read
        // and its buttons clicked.
        return n.contentView.apply(app, new FrameLayout(app));
    }

    private String statusLine() {
        return ((TextView) notificationView().findViewById(R.id.notif_status_line)).getText().toString();
    }

    /** Taps a notification button and returns the Intent its PendingIntent started. */
    private Intent tap(int buttonId) {
        notificationView().findViewById(buttonId).performClick();
        // A button's PendingIntent starts the service. The test takes that Intent and passes it to
        // onStartCommand itself.
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void notificationShowsCacheAndItsButtonsCommandTheCar() {
        // Sets the cache two hours old before start, so the first notification shows locked and
        // marked as stale.
        AutoLockForegroundService.sLastKnownLock = LockState.LOCKED;
        AutoLockForegroundService.sLastKnownStatusMs = System.currentTimeMillis() - 2 * 3600_000L;
        AutoLockForegroundService svc = start();
        assertTrue(shadowOf(svc).getLastForegroundNotification() != null);
        assertTrue(statusLine(), statusLine().contains("잠김") && statusLine().contains("오래됨"));

        svc.onStartCommand(tap(R.id.btn_unlock), 0, 2);
        // Completion is detected through the service's last API result text, not the cloud, so the
        // check waits until the service has handled the answer.
        TestCloud.await(() -> "알림 해제 성공".equals(getCurrentState().lastApiCallResult));
        assertEquals("UNLOCKED", cloud.lockState(VIN));
        // A successful command updates the static cache and clears the stale mark, as the status
        // line then shows.
        assertEquals(LockState.UNLOCKED, AutoLockForegroundService.sLastKnownLock);
        assertTrue(statusLine(), statusLine().contains("열림") && !statusLine().contains("오래됨"));

        svc.onStartCommand(tap(R.id.btn_lock), 0, 3);
        TestCloud.await(() -> "알림 잠금 성공".equals(getCurrentState().lastApiCallResult));
        assertEquals("LOCKED", cloud.lockState(VIN));
        assertEquals(LockState.LOCKED, AutoLockForegroundService.sLastKnownLock);
        assertTrue(getCurrentState().lastApiCallTime > 0);
        assertTrue(statusLine(), statusLine().contains("잠김"));

        // MainActivity changes the cache, then asks for a redraw.
        AutoLockForegroundService.sLastKnownLock = LockState.UNLOCKED;
        // The broadcast is addressed to this app's package. Idling the main looper lets the
        // service redraw from the changed cache before the status line is read.
        app.sendBroadcast(new Intent(AutoLockForegroundService.ACTION_REFRESH_NOTIF).setPackage(app.getPackageName()));
        ShadowLooper.idleMainLooper();
        assertTrue(statusLine(), statusLine().contains("열림"));
    }

    @Test
    public void approachingUnlocksWithAcAndLeavingWithStepsLocks() {
        storage.setAutoUnlockOnApproach(true);
        storage.setAutoLockOnDeparture(true);
        storage.setAutoAcOnUnlock(true);
        storage.setAcTargetTemp(24.5f);
        start();
        feed(-95, 5);   // far: the first side seen, not a crossing
        feed(-55, 5);   // far to near
        // Waits on climate being switched on, after which the unlock and the 24.5 target are
        // checked.
        TestCloud.await(() -> cloud.climateOn(VIN));
        assertEquals("UNLOCKED", cloud.lockState(VIN));
        assertEquals(24.5, cloud.climateTemp(VIN), 0.01);
        assertEquals("NEAR", getCurrentState().proximityState);

        // The step comes before the far feed, so the leaving crossing has movement behind it.
        step();
        feed(-95, 5);   // near to far, walking
        TestCloud.await(() -> "LOCKED".equals(cloud.lockState(VIN)));
        // The cache is awaited separately, since it can change after the cloud does.
        TestCloud.await(() -> AutoLockForegroundService.sLastKnownLock == LockState.LOCKED);
        assertEquals("FAR", getCurrentState().proximityState);
    }

    @Test
    public void leavingDoesNotLockWithAutoLockOff() throws Exception {
        walkUpAndUnlock(false);
        step();
        feed(-95, 5);
        // Uses settle rather than await, because the expected outcome is that no command arrives.
        settle();
        assertEquals("UNLOCKED", cloud.lockState(VIN));
    }

    @Test
    public void signalLossAfterNearLocksOncePerCrossing() throws Exception {
        walkUpAndUnlock(true);
        // No steps, the signal just stops: locked on loss, even if the unlock's answer is still out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AutoLockForegroundService.SIGNAL_LOSS_MS + 1000));
        TestCloud.await(() -> "LOCKED".equals(cloud.lockState(VIN)));

        // The user opens the car from the app while still away: the same crossing must not relock it.
        AtomicBoolean done = new AtomicBoolean();
        // Unlocks through the shared client directly. Either callback ends the wait, because only
        // the later relock check matters.
        BydServiceHolder.getInstance().unlock(VIN, TestCloud.PIN, new BydApiCallback<Boolean>() {
            @Override public void onSuccess(Boolean r) { done.set(true); }
            @Override public void onError(String msg, Exception ex) { done.set(true); }
        });
        TestCloud.await(done::get);
        // Sets the cache to a fresh UNLOCKED, so the lock rule cannot treat the car as already
        // locked.
        AutoLockForegroundService.sLastKnownLock = LockState.UNLOCKED;
        AutoLockForegroundService.sLastKnownStatusMs = System.currentTimeMillis();
        // Steps plus a far feed would lock the car on a new crossing. Here the crossing already
        // locked once, so the car must stay unlocked.
        step();
        feed(-95, 5);
        settle();
        assertEquals("UNLOCKED", cloud.lockState(VIN));
    }
}
