/*
 * Robolectric tests that drive the app's start, routing and main screen against a CloudStub server
 * started on a free port for each test. setUp clears static leftovers through
 * TestCloud.freshProcess and the service's static status cache, then starts the server for one
 * VIN. tearDown stops the server and clears the byd.cloud.url property that TestCloud.start set.
 * Most tests sign in through TestCloud.signIn, which stores the account and reruns the
 * application's onCreate, then open MainActivity and wait on view texts. Retry delays are advanced
 * with idle, which moves the looper's clock, while the server's busy windows still need a real
 * Thread.sleep.
 */
package com.cyvovik.bydautolock;

import static com.cyvovik.bydautolock.TestCloud.PIN;
import static com.cyvovik.bydautolock.TestCloud.VIN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvovik.bydautolock.bydapi.BydApiCallback;
import com.cyvovik.bydautolock.bydapi.BydConfig;
import com.cyvovik.bydautolock.bydapi.BydServiceHolder;
import com.cyvovik.bydautolock.bydapi.BydVehicleService;
import com.cyvovik.bydautolock.databinding.ActivityMainBinding;
import com.cyvovik.bydautolock.model.VehicleStatus;
import com.cyvovik.bydautolock.model.VehicleStatus.LockState;
import com.cyvovik.bydautolock.service.AutoLockForegroundService;
import com.cyvovik.bydautolock.storage.StorageManager;
import com.cyvovik.bydautolock.ui.SettingAuthActivity;
import com.cyvovik.bydautolock.ui.SettingBluetoothActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import stubs.CloudStub;

/** The main screen and app start against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityCloudTest {
    private static final String MAC = "AA:BB:CC:DD:EE:FF";
    /**
     * Meta text expected while a status read is being retried after a busy reply; the status card
     * test waits for it twice.
     */
    private static final String BUSY = "네트워크 혼잡 · 자동 재시도 중…";
    private CloudStub cloud;
    private BydAutoLockApplication app;

    @Before
    public void setUp() throws Exception {
        // Runs before the server starts, so no log database helper or AppCompat activity list from
        // an earlier test reaches this one.
        TestCloud.freshProcess();
        cloud = TestCloud.start(VIN);
        app = (BydAutoLockApplication) RuntimeEnvironment.getApplication();
        // Cleared on both sides of each test, so every test starts from UNKNOWN and zeros whatever
        // ran before it.
        clearStatusCache();
    }

    @After
    public void tearDown() {
        cloud.stop();
        // TestCloud.start set this to the server's URL; clearing it keeps a later BydConfig from
        // pointing at this test's stopped server.
        System.clearProperty("byd.cloud.url");
        clearStatusCache();
    }

    /** The service's status cache is static and would outlive the test's app. */
    private static void clearStatusCache() {
        // Because of this reset, the LOCKED or UNLOCKED values asserted later can only come from
        // calls made in that same test.
        AutoLockForegroundService.sLastKnownLock = LockState.UNKNOWN;
        AutoLockForegroundService.sLastKnownStatusMs = 0;
        AutoLockForegroundService.sLastKnownBattery = 0;
    }

    @Test
    public void appStartRestoresSessionAndRegion() throws Exception {
        TestCloud.signIn(VIN, MAC); // stores the account and runs the application's onCreate again
        StorageManager sm = app.getStorageManager();
        BydVehicleService svc = BydServiceHolder.getInstance();
        assertEquals(TestCloud.USER, BydServiceHolder.getUsername());
        assertEquals(TestCloud.PASSWORD, BydServiceHolder.getPassword());
        assertEquals(PIN, BydServiceHolder.getControlPin());
        // Reads status through the restored singleton service, proving the restored session works
        // against the server, which reports LOCKED at this point.
        assertEquals(LockState.LOCKED, call((BydApiCallback<VehicleStatus> cb) -> svc.fetchVehicleStatus(VIN, cb)).getLockState());
        assertEquals(sm.getSignToken(), svc.getSignToken()); // read with the stored session, no new login

        // Without the override property the base URL comes from the stored region, which the two
        // checks below exercise.
        System.clearProperty("byd.cloud.url");
        sm.setRegion("EU");
        // onCreate is rerun so the application rebuilds the service from the newly stored region.
        app.onCreate();
        assertTrue(baseUrl(), baseUrl().startsWith("https://eu."));
        // The test expects region DE to give the kr. host rather than an EU one.
        sm.setRegion("DE");
        app.onCreate();
        assertTrue(baseUrl(), baseUrl().startsWith("https://kr."));
    }

    @Test
    public void routesToAccountThenDeviceElseStays() {
        // Before sign-in MainActivity finishes and starts the account screen; with an account but
        // no device MAC it starts the Bluetooth screen; with both it stays open, so routedTo
        // returns null.
        assertEquals(SettingAuthActivity.class.getName(), routedTo());
        TestCloud.signIn(VIN, null);
        assertEquals(SettingBluetoothActivity.class.getName(), routedTo());
        TestCloud.signIn(VIN, MAC);
        assertEquals(null, routedTo());
    }

    @Test
    public void statusCardShowsCarRetriesBusyAndAsksForLogin() {
        ActivityMainBinding b = main();
        // The first status read in main() fills in battery and time; the regex accepts any
        // HH:mm:ss, so the test does not depend on the clock.
        assertTrue(text(b.tvVehicleMeta), text(b.tvVehicleMeta).matches("배터리 80% · 마지막 확인 \\d\\d:\\d\\d:\\d\\d"));
        // Unlocks directly through the service, bypassing the screen, so the next refresh must
        // report the changed state.
        call((BydApiCallback<Boolean> cb) -> BydServiceHolder.getInstance().unlock(VIN, PIN, cb));
        cloud.rateLimit(1, 60); // the next request passes, every later one answers 1033
        b.ivVehicleRefresh.performClick();
        awaitText(b.tvVehicleState, "열림");

        // This refresh is the first of the throttled requests, so it gets 1033 and the screen
        // enters its retry path.
        b.ivVehicleRefresh.performClick();
        awaitText(b.tvVehicleMeta, BUSY);
        idle(9); // attempt 1 shows "(1)" until its 1033 reply arrives
        awaitText(b.tvVehicleMeta, BUSY);
        idle(9); // attempt 2 is busy too: one re-login, which the still busy cloud refuses
        awaitText(b.tvVehicleMeta, "세션 재연결 실패 · 잠시 후 다시 시도");
        // After the failed re-login the lock state shows as unconfirmed instead of keeping the
        // last value.
        assertEquals("확인 안 됨", text(b.tvVehicleState));

        // With throttling off, a bad sign token makes the cloud reject the session, and the screen
        // must ask for a new login.
        cloud.rateLimit(0, 0);
        BydServiceHolder.getInstance().setSignToken("expired");
        b.ivVehicleRefresh.performClick();
        awaitText(b.tvVehicleMeta, "로그인 필요 · 메뉴 > BYD 계정에서 재로그인");
    }

    @Test
    public void manualUnlockBySlideLockAndUnlockRetryBusyCloud() throws Exception {
        ActivityMainBinding b = main();
        // Sets the server's 2-second busy window after each command, which the lock step below
        // runs into.
        cloud.busySeconds(2);
        // A full drag of the knob is the unlock gesture; it succeeds because no command came
        // before it.
        slide(b.slideKnob);
        awaitText(b.tvLastApiCall, "잠금을 해제했습니다");
        assertEquals("UNLOCKED", cloud.lockState(VIN));
        assertEquals(LockState.UNLOCKED, AutoLockForegroundService.sLastKnownLock);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // get(0) relies on the unlock's notification being the only one posted so far.
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("AutoLockAlertChannel", n.getChannelId());
        assertEquals("잠금해제 성공!", n.extras.getString(Notification.EXTRA_TITLE));
        assertTrue("alert channel exists", nm.getNotificationChannel("AutoLockAlertChannel") != null);

        b.btnManualLock.performClick(); // within 2 s of the unlock: 6024, retried after 6 s
        awaitText(b.tvLastApiCall, "BYD가 직전 명령 처리 중(6024) · 잠시 후 자동 재시도…");
        // From here one request per 2 s passes, and later requests inside that window get 1033.
        cloud.rateLimit(1, 2);
        // A real sleep is needed because the server's busy and rate windows run on wall time,
        // while idle only moves the looper's clock; 2100 ms just clears the 2 s window.
        Thread.sleep(2100);
        // Advances the looper by the 6 s retry delay so the queued retry runs now.
        idle(6);
        awaitText(b.tvLastApiCall, "차량을 잠갔습니다");
        assertEquals("LOCKED", cloud.lockState(VIN));
        assertEquals(LockState.LOCKED, AutoLockForegroundService.sLastKnownLock);

        b.btnManualUnlock.performClick(); // second request within 2 s: 1033, retried after 10 s
        awaitText(b.tvLastApiCall, "BYD 서버 혼잡(1033) · 잠시 후 자동 재시도…");
        // Again waits out the server's 2 s window in real time, then advances the 10 s retry delay
        // used for 1033.
        Thread.sleep(2100);
        idle(10);
        awaitText(b.tvLastApiCall, "잠금을 해제했습니다");
        assertEquals("UNLOCKED", cloud.lockState(VIN));
    }

    @Test
    public void manualAcStartsWithStoredSettingsAndStops() {
        // Stored before main() so the screen uses these values when the AC button is pressed.
        StorageManager sm = new StorageManager(app);
        sm.setAcTargetTemp(24.5f);
        sm.setAcWindLevel(3);
        sm.setAcCycleMode(1);
        ActivityMainBinding b = main();
        b.btnAcToggle.performClick();
        awaitText(b.tvAcStatus, "에어컨 작동 중 · 24.5°C");
        assertTrue(cloud.climateOn(VIN));
        assertEquals(24.5, cloud.climateTemp(VIN), 0.01);
        // Wind level and cycle mode must be unchanged in storage after the AC is started.
        assertEquals(3, sm.getAcWindLevel());
        assertEquals(1, sm.getAcCycleMode());
        b.btnAcToggle.performClick();
        awaitText(b.tvAcStatus, "에어컨이 꺼져 있습니다");
        assertFalse(cloud.climateOn(VIN));
    }

    /** Signs in with a device, opens the main screen and waits for its first status read. */
    private static ActivityMainBinding main() {
        // Signing in with a MAC keeps MainActivity open instead of routing away.
        TestCloud.signIn(VIN, MAC);
        Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Binds to the content root's first child, so the binding refers to the views the activity
        // actually inflated.
        ActivityMainBinding b = ActivityMainBinding.bind(((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0));
        awaitText(b.tvVehicleState, "잠김");
        return b;
    }

    private static String routedTo() {
        Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A finishing activity means MainActivity routed away; the next started activity's class
        // names the target, and null means it stayed.
        return a.isFinishing() ? shadowOf(a).getNextStartedActivity().getComponent().getClassName() : null;
    }

    /** Drags the knob to the track's end and releases it. */
    private static void slide(View knob) {
        View track = (View) knob.getParent();
        // The track must be wider than the knob after layout, or a drag could not move the knob.
        assertTrue("track laid out", track.getWidth() > knob.getWidth());
        long t = SystemClock.uptimeMillis();
        // Down at x 10, then move and release at x 5000, far past any track width, so the knob
        // reaches the end whatever the screen size.
        for (int[] e : new int[][] {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 5000}, {MotionEvent.ACTION_UP, 5000}}) {
            MotionEvent ev = MotionEvent.obtain(t, t, e[0], e[1], 10, 0);
            // Each event must return true, showing the knob consumed the whole gesture.
            assertTrue(knob.dispatchTouchEvent(ev));
            ev.recycle();
        }
    }

    /**
     * Turns a callback request into a blocking call: it stores the result or an AssertionError
     * carrying the error message, pumps the looper until one arrives, and rethrows an error on the
     * test thread.
     */
    private static <T> T call(Consumer<BydApiCallback<T>> request) {
        AtomicReference<Object> out = new AtomicReference<>();
        request.accept(new BydApiCallback<T>() {
            @Override public void onSuccess(T r) { out.set(r); }
            @Override public void onError(String msg, Exception ex) { out.set(new AssertionError(msg)); }
        });
        TestCloud.await(() -> out.get() != null);
        if (out.get() instanceof AssertionError) throw (AssertionError) out.get();
        @SuppressWarnings("unchecked") T r = (T) out.get();
        return r;
    }

    /**
     * Reads the singleton service's private config field through reflection, because the test
     * needs the base URL the application chose.
     */
    private static String baseUrl() throws Exception {
        Field f = BydVehicleService.class.getDeclaredField("config");
        f.setAccessible(true);
        return ((BydConfig) f.get(BydServiceHolder.getInstance())).getBaseUrl();
    }

    private static String text(TextView v) { return v.getText().toString(); }

    /**
     * Waits up to 10 s for the exact text; on timeout it repeats the check with assertEquals, so
     * the failure shows the expected and actual text instead of a bare timeout.
     */
    private static void awaitText(TextView v, String s) {
        try {
            TestCloud.await(() -> s.contentEquals(v.getText()));
        } catch (AssertionError e) {
            assertEquals(s, text(v));
        }
    }

    /**
     * Advances the main looper's clock by s seconds and runs whatever falls due, without real
     * waiting.
     */
    private static void idle(int s) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s)); }
}
