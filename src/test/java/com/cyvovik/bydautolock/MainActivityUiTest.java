/*
 * Robolectric tests of MainActivity's controls, settings and shortcuts for an account with two
 * VINs. setUp clears static leftovers, starts a CloudStub server for VIN0001 and VIN0002, and
 * signs in with a device MAC so the screen stays open. Each test calls open(), which builds the
 * activity through an ActivityController kept in ctl, binds the views and waits until the first
 * status read shows a lock state. tearDown pauses, stops and destroys that controller. Settings
 * are checked through StorageManager, and service starts and stops through the shadow
 * application's started and stopped service queues.
 */
package com.cyvovik.bydautolock;

import static androidx.appcompat.app.AppCompatDelegate.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.*;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.*;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatDelegate;
import com.cyvovik.bydautolock.databinding.ActivityMainBinding;
import com.cyvovik.bydautolock.log.LogDatabaseHelper;
import com.cyvovik.bydautolock.service.AutoLockForegroundService;
import com.cyvovik.bydautolock.storage.StorageManager;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import stubs.CloudStub;

/** Settings, controls and shortcuts on the main screen of a two-car account. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityUiTest {
    private static final String MAC = "AA:BB:CC:DD:EE:FF";
    private final Application app = RuntimeEnvironment.getApplication();
    private CloudStub cloud;
    private StorageManager sm;
    private ActivityController<MainActivity> ctl;
    private ActivityMainBinding b;

    @Before
    public void setUp() throws Exception {
        TestCloud.freshProcess();
        cloud = TestCloud.start("VIN0001,VIN0002");
        TestCloud.signIn("VIN0001,VIN0002", MAC);
        sm = new StorageManager(app);
        // Turns the shadow adapter on; feed() later relies on scan callbacks registered on this
        // adapter's LE scanner.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void tearDown() {
        if (ctl != null) ctl.pause().stop().destroy(); // unregisters its service listener
        cloud.stop();
    }

    /** Opens the main screen and waits for onResume's status fetch. */
    private MainActivity open() {
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        b = ActivityMainBinding.bind(((ViewGroup) ctl.get().findViewById(android.R.id.content)).getChildAt(0));
        // Either lock text counts, since the tests only need the first read to have finished, not
        // which state it reported.
        TestCloud.await(() -> text(b.tvVehicleState).matches("잠김|열림"));
        return ctl.get();
    }

    private static String text(TextView t) {
        return t.getText().toString();
    }

    /**
     * Checks only the target class, so it accepts any start or stop intent for the foreground
     * service.
     */
    private static void assertService(Intent i) {
        assertEquals(AutoLockForegroundService.class.getName(), i.getComponent().getClassName());
    }

    @Test
    public void settingsAreStoredAndMasterSwitchRunsService() {
        open();
        // Calls the seek bar's onKeyDown directly, so no focus handling is needed.
        b.seekAcTemp.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(22.5f, sm.getAcTargetTemp(), 0.01f); // one step up from 22.0
        b.spAcTemp.setSelection(18); // 25.0
        b.spAcWind.setSelection(2);
        b.spAcCycleMode.setSelection(1);
        // Each click toggles its stored flag: the expected string below shows auto AC on and off
        // becoming true and debug logging becoming false.
        b.cbAutoAc.performClick();
        b.cbAutoAcOff.performClick();
        b.cbDebugLogging.performClick();
        // Spinner selections reach their listeners only when the main looper runs, so this idle
        // must come before storage is read.
        ShadowLooper.idleMainLooper();
        assertEquals("25.0 2 1 true true false", sm.getAcTargetTemp() + " " + sm.getAcWindLevel() + " "
                + sm.getAcCycleMode() + " " + sm.isAutoAcOnUnlock() + " " + sm.isAutoAcOffOnLock() + " " + sm.isDebugLoggingEnabled());
        // With debug logging off, the log button stays hidden.
        assertEquals(View.GONE, b.btnViewLogs.getVisibility());

        // Switching on also turns on auto unlock and auto lock in storage and in their checkboxes,
        // and starts the service; switching off clears them and stops it.
        b.switchService.performClick();
        assertTrue(sm.isServiceEnabled() && sm.isAutoUnlockOnApproach() && sm.isAutoLockOnDeparture()
                && b.cbAutoUnlock.isChecked() && b.cbAutoLock.isChecked());
        assertService(shadowOf(app).getNextStartedService());
        b.switchService.performClick();
        assertFalse(sm.isServiceEnabled() || sm.isAutoLockOnDeparture() || b.cbAutoUnlock.isChecked());
        assertService(shadowOf(app).getNextStoppedService());
    }

    @Test
    public void temperatureChoiceIsStoredWhereTheDecimalMarkIsAComma() {
        java.util.Locale.setDefault(java.util.Locale.GERMANY); // labels read "25,0°C"; Robolectric restores the locale
        open();
        b.spAcTemp.setSelection(18);
        ShadowLooper.idleMainLooper();
        // Position 18 must still store 25.0 even though the labels use a comma.
        assertEquals(25.0f, sm.getAcTargetTemp(), 0.01f);
    }

    /** n scan results through the service's own scan. */
    private void feed(int rssi, int n) {
        var a = BluetoothAdapter.getDefaultAdapter();
        for (int i = 0; i < n; i++) {
            // Every callback the shadow scanner has registered receives each result, carrying the
            // device for MAC and the given RSSI.
            for (ScanCallback cb : shadowOf(a.getBluetoothLeScanner()).getScanCallbacks()) {
                cb.onScanResult(1, new ScanResult(a.getRemoteDevice(MAC), null, rssi, 0));
            }
        }
        // Results reach the screen only after the main looper runs.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void telemetryFollowsTheRunningService() {
        // Enabled before opening, so the screen shows its sensor rows once the service exists.
        sm.setServiceEnabled(true);
        open();
        // Built here, not by the screen, so the test holds the instance it later calls
        // onStartCommand on and destroys.
        var svc = Robolectric.buildService(AutoLockForegroundService.class).create();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, b.layoutSensorRows.getVisibility());
        feed(-60, 1);
        assertEquals("원시 RSSI: -60 dBm", text(b.tvRawRssi));
        assertEquals("평균 RSSI: -60.0 dBm", text(b.tvSmoothedRssi));
        // -60 dBm shows as 40 on the strength bar.
        assertEquals(40, b.pbRssiStrength.getProgress());
        assertEquals("가까워짐", text(b.tvProximityState)); // >= unlock -70
        feed(-95, 4); // mean -88
        assertEquals("멀어짐", text(b.tvProximityState)); // <= lock -85
        // Five samples at -78 move the average into the neutral band between the -85 lock and -70
        // unlock thresholds.
        feed(-78, 5);
        assertEquals("중립", text(b.tvProximityState));
        // Drives the service's lock action directly; the prefix match below ignores the time
        // suffix of the result line.
        svc.get().onStartCommand(new Intent(AutoLockForegroundService.ACTION_LOCK), 0, 2);
        TestCloud.await(() -> text(b.tvLastApiCall).startsWith("마지막 명령: 알림 잠금 성공 at "));
        svc.destroy();
        // Destroying the service hides the sensor rows again.
        assertEquals(View.GONE, b.layoutSensorRows.getVisibility());
    }

    @Test
    public void consoleLeavesOutRawRssiAndRepeats() throws Exception {
        var db = LogDatabaseHelper.getInstance(app);
        // The duplicates and the RSSI raw line are there on purpose: the console must drop the raw
        // line and collapse repeats to one each.
        for (String m : new String[]{"콘솔 A", "RSSI raw -60", "콘솔 A", "콘솔 B", "콘솔 B"}) {
            db.insertLog("T", m);
            Thread.sleep(2); // distinct timestamps keep the order
        }
        open();
        TestCloud.await(() -> text(b.tvConsoleText).contains("콘솔 B"));
        // Strips the bracketed timestamps so lines compare by text alone.
        String c = text(b.tvConsoleText).replaceAll("\\[[0-9:]+] ", "");
        // Splitting on the marker into 3 parts means exactly two console lines are left.
        assertTrue(c, c.contains("콘솔 A\n콘솔 B\n") && c.split("콘솔").length == 3 && !c.contains("RSSI raw"));
    }

    @Test
    public void themeChoiceIsKeptAndApplied() {
        open();
        // The three arrays are aligned by index: button, stored key and night mode.
        int[] ids = {R.id.theme_light, R.id.theme_sys, R.id.theme_dark};
        String[] keys = {"light", "system", "dark"};
        int[] modes = {MODE_NIGHT_NO, MODE_NIGHT_FOLLOW_SYSTEM, MODE_NIGHT_YES};
        for (int i = 0; i < 3; i++) {
            ctl.get().findViewById(ids[i]).performClick();
            ShadowLooper.idleMainLooper(); // re-created: the new screen highlights the choice
            assertEquals(Typeface.BOLD, ((TextView) ctl.get().findViewById(ids[i])).getTypeface().getStyle());
            // The choice is stored under theme in the byd_ui preferences.
            assertEquals(keys[i], app.getSharedPreferences("byd_ui", 0).getString("theme", null));
            assertEquals(modes[i], getDefaultNightMode());
        }
    }

    /** Taps the fix, grants what it asked for, comes back. */
    private void fix(String permission) {
        b.btnFixBattery.performClick();
        if (permission != null) {
            assertEquals(permission, shadowOf(ctl.get()).getLastRequestedPermission().requestedPermissions[0]);
            shadowOf(app).grantPermissions(permission);
        }
        // Pausing and resuming makes the activity recheck its health, as returning from a
        // permission dialog would.
        ctl.pause().resume();
    }

    @Test
    public void healthBannerWalksItsFixes() {
        MainActivity a = open();
        // The first banner is the one fixed by granting fine location, shown in the danger colour;
        // each fix then moves on to the next problem in a fixed order.
        assertTrue(text(b.tvBanner).startsWith("위치 권한"));
        assertEquals(a.getColor(R.color.byd_danger), b.tvBanner.getCurrentTextColor());
        fix(Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(text(b.tvBanner).startsWith("걸음 권한"));
        fix(Manifest.permission.ACTIVITY_RECOGNITION);
        assertTrue(text(b.tvBanner).startsWith("배터리 최적화"));
        // The battery fix opens system settings instead of requesting a permission, so the
        // exemption is set on the shadow PowerManager before returning.
        shadowOf(a.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(a.getPackageName(), true);
        fix(null);
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        assertEquals(View.GONE, b.layoutBatteryWarning.getVisibility());
    }

    @Test
    public void secondVehicleIsStoredAndServiceRestarted() {
        sm.setServiceEnabled(true);
        open();
        assertEquals(View.VISIBLE, b.layoutVehicleCard.getVisibility());
        // Cleared so the stop and start checked below can only come from the VIN change.
        shadowOf(app).clearStartedServices();
        // Choosing the second VIN stores it and restarts the running service, stop first and then
        // start.
        b.spSelectedVin.setSelection(1);
        ShadowLooper.idleMainLooper();
        assertEquals("VIN0002", sm.getSelectedVin());
        assertService(shadowOf(app).getNextStoppedService());
        assertService(shadowOf(app).getNextStartedService());
    }

    @Test
    public void feedbackRowOpensTheAddress() {
        MainActivity a = open();
        b.rowFeedback.performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        // Only the scheme is checked, not the full address.
        assertEquals("https", i.getData().getScheme());
    }
}
