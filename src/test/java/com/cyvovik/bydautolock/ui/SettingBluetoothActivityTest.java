/*
 * Walks the device screen with permissions granted, Bluetooth enabled and two VINs stored. The
 * test first checks that Next is refused while no device is chosen. It then checks that the VIN
 * selector stores its choice and that scanning flips the toggle label. Scan results are fed by
 * hand into every callback the screen registered, and the list must hold one row per device with
 * its latest signal. Tapping a row stores that device, and Next opens the threshold screen with
 * the scan label reset.
 */
package com.cyvovik.bydautolock.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyvovik.bydautolock.R;
import com.cyvovik.bydautolock.databinding.ActivitySettingBluetoothBinding;
import com.cyvovik.bydautolock.storage.StorageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The device screen scans, lists, stores the tapped device and moves on to thresholds. */
@RunWith(RobolectricTestRunner.class)
public class SettingBluetoothActivityTest {

    @Test
    public void scanListsDevicesTapStoresNextOpensThresholds() {
        Application app = RuntimeEnvironment.getApplication();
        // The permissions are granted on the application before the activity exists, so setup runs
        // with them already held.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // The shadow adapter reports Bluetooth as on; the rest of the test runs with it enabled.
        shadowOf(adapter).setEnabled(true);
        StorageManager sm = new StorageManager(app);
        // Two stored VINs fill the VIN selector; moving it to position 1 should store the second
        // one.
        sm.setVins("VIN0001,VIN0002");
        sm.setSelectedVin("VIN0001");

        SettingBluetoothActivity a = Robolectric.buildActivity(SettingBluetoothActivity.class).setup().get();
        ActivitySettingBluetoothBinding b = ActivitySettingBluetoothBinding.bind(
                ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0));

        // Next without a device is refused.
        b.btnNextThreshold.performClick();
        assertEquals(a.getString(R.string.toast_select_device_required), ShadowToast.getTextOfLatestToast());
        // A refused Next shows a toast and starts no activity.
        assertNull(shadowOf(a).getNextStartedActivity());

        b.spVinSelector.setSelection(1);
        // A spinner reports a selection change through the main looper, so the looper is idled
        // before the stored value is read.
        ShadowLooper.idleMainLooper();
        assertEquals("VIN0002", sm.getSelectedVin());

        b.btnScanToggle.performClick();
        assertEquals(a.getString(R.string.btn_stop_scan_ble), b.btnScanToggle.getText().toString());
        // Extracting the shadow exposes the callbacks the screen registered with the LE scanner,
        // so results can be delivered without real radio traffic.
        ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
        BluetoothDevice tag = adapter.getRemoteDevice("AA:BB:CC:DD:EE:01");
        // Only the first device gets a name; the second stays unnamed, which exercises the
        // unnamed-device label.
        shadowOf(tag).setName("CarTag");
        BluetoothDevice other = adapter.getRemoteDevice("AA:BB:CC:DD:EE:02");
        int all = ScanSettings.CALLBACK_TYPE_ALL_MATCHES;
        // Each registered callback gets three results: the named device at -70, the other at -80,
        // then the named device again at -60.
        for (ScanCallback cb : scanner.getScanCallbacks()) {
            cb.onScanResult(all, new ScanResult(tag, null, -70, 0));
            cb.onScanResult(all, new ScanResult(other, null, -80, 0));
            cb.onScanResult(all, new ScanResult(tag, null, -60, 0));
        }
        // Idling runs any work the callbacks posted to the main thread before the list is
        // inspected.
        ShadowLooper.idleMainLooper();

        RecyclerView rv = b.rvBleDevices;
        // Three results from two addresses must give two rows, so a repeat sighting updates its
        // row instead of adding one.
        assertEquals(2, rv.getAdapter().getItemCount());
        rv.measure(0, 0);
        // A RecyclerView creates no view holders until it is measured and laid out, and
        // findViewHolderForAdapterPosition would return null without these two calls.
        rv.layout(0, 0, 1000, 2000);
        RecyclerView.ViewHolder row = rv.findViewHolderForAdapterPosition(0);
        assertEquals("CarTag", ((TextView) row.itemView.findViewById(R.id.tv_device_name)).getText().toString());
        // The row shows -60, the most recent reading, not the first reading of -70.
        assertEquals(a.getString(R.string.dbm_placeholder, -60),
                ((TextView) row.itemView.findViewById(R.id.tv_device_rssi)).getText().toString());
        assertEquals(a.getString(R.string.unspecified_device), ((TextView) rv.findViewHolderForAdapterPosition(1)
                .itemView.findViewById(R.id.tv_device_name)).getText().toString());

        // Tapping the named device's row must store both its MAC and its name and show the MAC as
        // the active device.
        row.itemView.performClick();
        assertEquals("AA:BB:CC:DD:EE:01", sm.getDeviceMac());
        assertEquals("CarTag", sm.getDeviceName());
        assertTrue(b.tvActiveDeviceInfo.getText().toString().contains("AA:BB:CC:DD:EE:01"));

        b.btnNextThreshold.performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(SettingThresholdActivity.class.getName(), next.getComponent().getClassName());
        // After Next, the toggle is expected to read the start label again, that is, the screen is
        // no longer scanning.
        assertEquals(a.getString(R.string.btn_scan_ble), b.btnScanToggle.getText().toString());
    }
}
