/*
 * Lets the user pick the target vehicle and the Bluetooth LE device that stands in for it. The VIN
 * spinner is filled from the comma-joined list in storage, and a change is saved at once. The scan
 * button checks permissions and then starts an unfiltered low-latency scan. Each result is moved
 * to the UI thread and merged into the devices list by MAC before the RecyclerView adapter shows
 * it. Tapping a row stores that device's MAC and name. Moving on requires a stored MAC and stops
 * any scan first, and onPause always stops it.
 */
package com.cyvovik.bydautolock.ui;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvovik.bydautolock.BydAutoLockApplication;
import com.cyvovik.bydautolock.R;
import com.cyvovik.bydautolock.databinding.ActivitySettingBluetoothBinding;
import com.cyvovik.bydautolock.databinding.ItemBluetoothDeviceBinding;
import com.cyvovik.bydautolock.log.LogManager;
import com.cyvovik.bydautolock.storage.StorageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 대상 기기 선택 화면. 차량(VIN)을 고르고, BLE 스캔으로 차 안의 기기를 찾아 저장한다.
 */
public class SettingBluetoothActivity extends AppCompatActivity {

    /**
     * onRequestPermissionsResult reacts only to this request code.
     */
    private static final int PERMISSION_REQUEST_CODE = 101;

    private ActivitySettingBluetoothBinding binding;
    private StorageManager storageManager;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * This is true only after startScan has succeeded, and it is changed only through setScanning.
     * stopScan relies on it to decide whether there is anything to stop.
     */
    private boolean scanning = false;

    /** Devices in first-seen order; the list only ever grows while the screen lives. */
    private final List<BleDevice> devices = new ArrayList<>();
    private DeviceAdapter deviceAdapter;

    /**
     * The same callback instance has to be passed to stopScan, so it is kept in a field rather
     * than created for each scan.
     */
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            onResult(result);
        }

        @Override
        public void onScanFailed(int errorCode) {
            // After a failed scan, the flag and the button label go back to the idle state, so the
            // next tap tries again.
            runOnUiThread(() -> {
                setScanning(false);
                toast(R.string.toast_scanner_unavailable);
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivitySettingBluetoothBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        storageManager = ((BydAutoLockApplication) getApplication()).getStorageManager();
        BluetoothManager bm = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // With no Bluetooth service the adapter stays null, and startScan then shows the
        // enable-Bluetooth toast.
        if (bm != null) bluetoothAdapter = bm.getAdapter();

        setupVinSelector();

        deviceAdapter = new DeviceAdapter();
        binding.rvBleDevices.setLayoutManager(new LinearLayoutManager(this));
        binding.rvBleDevices.setAdapter(deviceAdapter);
        // The list sits inside the screen's ScrollView, which does the scrolling.
        binding.rvBleDevices.setNestedScrollingEnabled(false);

        setScanning(false);
        renderActiveDevice();

        binding.btnScanToggle.setOnClickListener(v -> {
            // The scan starts only when the permission check passes. Otherwise a granted request
            // can still start it later through onRequestPermissionsResult.
            if (scanning) stopScan();
            else if (SettingThresholdActivity.checkPermissions(this, PERMISSION_REQUEST_CODE)) startScan();
        });
        binding.btnNextThreshold.setOnClickListener(v -> next());
    }

    @Override
    protected void onPause() {
        // Scanning never outlives the visible screen.
        stopScan();
        super.onPause();
    }

    private void setupVinSelector() {
        String vins = storageManager.getVins();
        // The empty check matters because splitting "" gives one empty entry. With null or empty,
        // the spinner has no items and its listener never fires.
        String[] vinArray = (vins == null || vins.isEmpty()) ? new String[0] : vins.split(",");
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, vinArray);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        binding.spVinSelector.setAdapter(adapter);

        // A null or unknown stored VIN falls back to the first entry.
        String current = storageManager.getSelectedVin();
        // There is no break, so if a VIN appears twice the last match is selected.
        for (int i = 0; i < vinArray.length; i++) {
            if (vinArray[i].equals(current)) binding.spVinSelector.setSelection(i);
        }
        binding.spVinSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The initial selection also arrives here; it only writes when it differs.
                String vin = vinArray[position];
                // When nothing is stored yet, the comparison fails and the first VIN is written.
                if (!vin.equals(storageManager.getSelectedVin())) {
                    storageManager.setSelectedVin(vin);
                    LogManager.log("AutoLockService", "온보딩 · 대상 차량 선택 · " + vin);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
    }

    private void renderActiveDevice() {
        String mac = storageManager.getDeviceMac();
        if (mac == null || mac.isEmpty()) {
            binding.tvActiveDeviceInfo.setText(getString(R.string.no_device_selected));
        } else {
            String name = storageManager.getDeviceName();
            // The label is the device name, or the unspecified-device text when none is stored,
            // followed by the MAC in parentheses.
            String label = (name == null || name.isEmpty() ? getString(R.string.unspecified_device) : name)
                    + " (" + mac + ")";
            binding.tvActiveDeviceInfo.setText(getString(R.string.connected_device_label, label));
        }
    }

    /** Keeps the button label in step with the scan state. */
    private void setScanning(boolean on) {
        scanning = on;
        binding.btnScanToggle.setText(getString(on ? R.string.btn_stop_scan_ble : R.string.btn_scan_ble));
    }

    private void startScan() {
        // When Bluetooth is absent or off, the flag stays false and nothing is started.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            toast(R.string.toast_enable_bluetooth);
            return;
        }
        BluetoothLeScanner sc = bluetoothAdapter.getBluetoothLeScanner();
        if (sc == null) {
            toast(R.string.toast_scanner_unavailable);
            return;
        }
        try {
            // No filter: every advertising device is listed so the user can pick one.
            sc.startScan(null, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback);
            setScanning(true);
        } catch (SecurityException e) {
            toast(R.string.toast_permissions_required);
        }
    }

    private void stopScan() {
        // The guard makes repeated calls harmless; onPause and next both call this method.
        if (!scanning) return;
        // The flag is cleared before the adapter check. If Bluetooth was switched off during a
        // scan, the button still returns to idle even though the scanner is not asked to stop.
        setScanning(false);
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) return;
        BluetoothLeScanner sc = bluetoothAdapter.getBluetoothLeScanner();
        if (sc != null) {
            try {
                sc.stopScan(scanCallback);
            } catch (SecurityException ignored) {
            }
        }
    }

    /** Adds a device the first time it is seen; later results only refresh its RSSI and name. */
    private void onResult(ScanResult result) {
        // getDevice().getName() can throw SecurityException without the connect permission. In
        // that case the name stays null and falls through to the advertised name below.
        if (result == null || result.getDevice() == null) return;
        String mac = result.getDevice().getAddress();
        String name = null;
        try {
            name = result.getDevice().getName();
        } catch (SecurityException ignored) {
        }
        // Without a cached name, the name in the advertisement itself is used.
        if ((name == null || name.isEmpty()) && result.getScanRecord() != null) {
            name = result.getScanRecord().getDeviceName();
        }
        final String found = name;
        int rssi = result.getRssi();
        // The MAC, name and RSSI are read before posting, so the UI-thread block touches only the
        // list and the adapter. The devices list is therefore changed only on that thread.
        runOnUiThread(() -> {
            // A linear search by MAC means each device gets exactly one row, whatever its
            // position.
            for (int i = 0; i < devices.size(); i++) {
                BleDevice d = devices.get(i);
                if (d.mac.equals(mac)) {
                    d.rssi = rssi;
                    // A later result without a name keeps the name already seen.
                    if (found != null && !found.isEmpty()) d.name = found;
                    deviceAdapter.notifyItemChanged(i);
                    return;
                }
            }
            // A new device goes at the end, so existing row positions never shift.
            devices.add(new BleDevice(mac, found, rssi));
            deviceAdapter.notifyItemInserted(devices.size() - 1);
        });
    }

    /** Stores the tapped device as the target the service watches. */
    private void select(BleDevice d) {
        // When there is no name, the unspecified-device text itself is saved as the device name,
        // not null.
        String name = d.displayName();
        storageManager.setDeviceMac(d.mac);
        storageManager.setDeviceName(name);
        LogManager.log("AutoLockService", "온보딩 · 대상 기기 설정 · " + name + " (" + d.mac + ")");
        toast(R.string.toast_selected_device, name);
        renderActiveDevice();
    }

    private void next() {
        String mac = storageManager.getDeviceMac();
        if (mac == null || mac.isEmpty()) {
            toast(R.string.toast_select_device_required);
            return;
        }
        // The scan is stopped before leaving, and finish removes this screen from the back stack.
        stopScan();
        startActivity(new Intent(this, SettingThresholdActivity.class));
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // An empty result array, as from a cancelled request, counts as denied.
            boolean ok = grantResults.length > 0;
            for (int result : grantResults) if (result != PackageManager.PERMISSION_GRANTED) ok = false;
            if (ok) startScan();
            else toast(R.string.toast_permissions_required);
        }
    }

    private void toast(int res, Object... args) {
        Toast.makeText(this, getString(res, args), Toast.LENGTH_SHORT).show();
    }

    /** One scanned device; name is null when the device does not advertise one. */
    private final class BleDevice {
        /**
         * The MAC is the key for merging scan results, so it never changes.
         */
        final String mac;
        String name;
        int rssi;

        BleDevice(String mac, String name, int rssi) {
            this.mac = mac;
            this.name = name;
            this.rssi = rssi;
        }

        String displayName() {
            return name == null || name.isEmpty() ? getString(R.string.unspecified_device) : name;
        }
    }

    /**
     * The holder keeps the item binding so binding a row needs no view lookups.
     */
    private static class DeviceViewHolder extends RecyclerView.ViewHolder {
        final ItemBluetoothDeviceBinding itemBinding;

        DeviceViewHolder(ItemBluetoothDeviceBinding b) {
            super(b.getRoot());
            itemBinding = b;
        }
    }

    private class DeviceAdapter extends RecyclerView.Adapter<DeviceViewHolder> {
        @Override
        public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            DeviceViewHolder h = new DeviceViewHolder(
                    ItemBluetoothDeviceBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
            // The row is looked up at tap time, so a refreshed entry is stored as last seen.
            h.itemView.setOnClickListener(v -> {
                // NO_POSITION occurs while the row is being removed or laid out, and such a tap is
                // ignored.
                int pos = h.getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) select(devices.get(pos));
            });
            return h;
        }

        @Override
        public void onBindViewHolder(DeviceViewHolder holder, int position) {
            BleDevice d = devices.get(position);
            holder.itemBinding.tvDeviceName.setText(d.displayName());
            holder.itemBinding.tvDeviceMac.setText(d.mac);
            // The RSSI is the last value reported for this MAC, formatted through the dBm string
            // resource.
            holder.itemBinding.tvDeviceRssi.setText(getString(R.string.dbm_placeholder, d.rssi));
        }

        @Override
        public int getItemCount() {
            // The count always matches the devices list, because the list changes only on the UI
            // thread, together with its notify call.
            return devices.size();
        }
    }
}
