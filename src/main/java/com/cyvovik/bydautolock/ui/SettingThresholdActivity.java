/*
 * Lets the user pick the signal-strength thresholds for unlocking and locking with two sliders,
 * while a live Bluetooth LE scan moves a needle and prints the current RSSI so the sliders can be
 * set against a real reading. The slider listeners write into the unlockRssi and lockRssi fields,
 * and renderValues redraws from those same fields. Scanning starts in onResume only once the
 * permissions are granted, and stops in onPause. Save and Back both check that the two thresholds
 * are far enough apart, store the values, restart the lock service if it is enabled, and return to
 * the main screen.
 */
package com.cyvovik.bydautolock.ui;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.cyvovik.bydautolock.BydAutoLockApplication;
import com.cyvovik.bydautolock.MainActivity;
import com.cyvovik.bydautolock.databinding.ActivitySettingThresholdBinding;
import com.cyvovik.bydautolock.log.LogManager;
import com.cyvovik.bydautolock.service.AutoLockForegroundService;
import com.cyvovik.bydautolock.storage.StorageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * RSSI 임계값 설정 화면. 해제/잠금 두 RSSI 슬라이더와 실시간 스캔 신호 표시자.
 */
public class SettingThresholdActivity extends AppCompatActivity {

    private static final int PERMISSION_REQUEST_CODE = 102;

    private ActivitySettingThresholdBinding binding;
    private StorageManager storageManager;
    private BluetoothAdapter bluetoothAdapter;

    /**
     * Each slider's progress is its RSSI minus its minimum, so the lock slider starts at -110 and
     * the unlock slider starts at -95.
     */
    private static final int LOCK_MIN = -110;
    private static final int UNLOCK_MIN = -95;
    /**
     * DISP_MIN and DISP_MAX set the scale of the needle bar, so a reading of -110 dBm or weaker
     * sits at its left end and -45 dBm or stronger sits at its right end.
     */
    private static final int DISP_MIN = -110;
    private static final int DISP_MAX = -45;

    /**
     * These defaults are replaced in onCreate by the stored values after clamping.
     */
    private int unlockRssi = -70;
    private int lockRssi = -85;
    /** Set once the user denies the scan permissions, so onResume does not ask again on this screen. */
    private boolean permissionDenied = false;

    private final ScanCallback liveScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            int rssi = result.getRssi();
            // Scan results may arrive off the main thread, so the view updates are posted to the
            // UI thread.
            runOnUiThread(() -> {
                binding.tvLiveRssiBig.setText(String.valueOf(rssi));
                binding.tvLiveRssi.setText(String.format(Locale.getDefault(),
                        "현재 신호 기준으로 위 슬라이더를 맞추세요 (%d dBm)", rssi));
                moveNeedle(rssi);
            });
        }

        @Override
        public void onScanFailed(int errorCode) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivitySettingThresholdBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        storageManager = ((BydAutoLockApplication) getApplication()).getStorageManager();
        BluetoothManager bm = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bm != null) bluetoothAdapter = bm.getAdapter();

        // Clamping keeps each stored value inside its slider's range. For example, a stored unlock
        // value of -40 becomes -45, and a stored lock value of -50 becomes -60.
        unlockRssi = clamp(storageManager.getUnlockRssi(), UNLOCK_MIN, DISP_MAX);
        lockRssi = clamp(storageManager.getLockRssi(), LOCK_MIN, -60);

        binding.sbUnlock.setProgress(unlockRssi - UNLOCK_MIN);
        binding.sbLock.setProgress(lockRssi - LOCK_MIN);
        // The listeners are attached only after the initial setProgress calls, so renderValues is
        // called here directly to show the starting values.
        renderValues();

        binding.sbUnlock.setOnSeekBarChangeListener(new SimpleSeek() {
            @Override
            public void onProgressChanged(SeekBar s, int p, boolean fromUser) {
                // fromUser is not checked, so a change made by code also updates the field.
                unlockRssi = p + UNLOCK_MIN;
                renderValues();
            }
        });
        binding.sbLock.setOnSeekBarChangeListener(new SimpleSeek() {
            @Override
            public void onProgressChanged(SeekBar s, int p, boolean fromUser) {
                lockRssi = p + LOCK_MIN;
                renderValues();
            }
        });

        binding.btnCancel.setOnClickListener(v -> goMain());
        binding.btnSave.setOnClickListener(v -> save());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Once the permissions are denied, the scan is not attempted again, and the permission
        // prompt is not shown again, until the activity is recreated.
        if (!permissionDenied && checkPermissions(this, PERMISSION_REQUEST_CODE)) startLiveScan();
    }

    @Override
    protected void onPause() {
        stopLiveScan();
        super.onPause();
    }

    private void renderValues() {
        binding.tvUnlockVal.setText(String.valueOf(unlockRssi));
        binding.tvLockVal.setText(String.valueOf(lockRssi));
        // This uses the inverse of valid(), so the warning shows exactly when saving would be
        // refused. For example, unlock -80 with lock -85 gives -80 <= -80, so the warning is
        // visible.
        binding.tvHysteresisWarning.setVisibility((unlockRssi <= lockRssi + 5) ? View.VISIBLE : View.GONE);
    }

    /** zoneBar 위에서 최근 RSSI 위치로 바늘(zoneNeedle)을 이동. */
    private void moveNeedle(int rssi) {
        int barW = binding.zoneBar.getWidth();
        // The width is 0 before the first layout pass, and any reading that arrives then is
        // dropped.
        if (barW <= 0) return;
        // For example, rssi -71 gives (−71+110)/65 = 0.6, which puts the needle 60% of the way
        // along the space left after subtracting the needle's own width.
        float frac = (rssi - DISP_MIN) / (float) (DISP_MAX - DISP_MIN);
        if (frac < 0f) frac = 0f;
        if (frac > 1f) frac = 1f;
        int needleW = binding.zoneNeedle.getWidth();
        binding.zoneNeedle.setTranslationX((barW - needleW) * frac);
    }

    private boolean valid() {
        // The unlock threshold must exceed the lock threshold by at least 6 dB. The defaults of
        // -70 and -85 pass, because -70 > -80.
        return unlockRssi > lockRssi + 5;
    }

    private void persist() {
        storageManager.setUnlockRssi(unlockRssi);
        storageManager.setLockRssi(lockRssi);
        LogManager.log("AutoLockService", "온보딩 · 작동거리 저장 · 해제 " + unlockRssi + " / 잠금 " + lockRssi);
        if (storageManager.isServiceEnabled()) {
            Intent serviceIntent = new Intent(this, AutoLockForegroundService.class);
            // A running service is stopped and then started again, so it is launched afresh after
            // the new values are stored.
            stopService(serviceIntent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From Android O on, the service is started with startForegroundService so it can
                // be started as a foreground service.
                startForegroundService(serviceIntent);
            } else {
                startService(serviceIntent);
            }
        }
    }

    private void goMain() {
        Intent i = new Intent(this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity and removes any activities
        // above it, instead of stacking a new copy.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
        finish();
    }

    private void save() {
        if (!valid()) {
            Toast.makeText(this, "해제 임계값이 잠금보다 충분히 커야 합니다.", Toast.LENGTH_LONG).show();
            return;
        }
        persist();
        Toast.makeText(this, "저장되었습니다.", Toast.LENGTH_SHORT).show();
        goMain();
    }

    @Override
    public void onBackPressed() {
        // Back never calls super. It saves only when the gap is valid, otherwise it discards the
        // changes, and in both cases it leaves through goMain.
        if (valid()) {
            persist();
            Toast.makeText(this, "저장되었습니다.", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "해제/잠금 간격이 좁아 저장하지 않았습니다.", Toast.LENGTH_SHORT).show();
        }
        goMain();
    }

    /** Also asks for the device screen, which scans the same way. */
    static boolean checkPermissions(android.app.Activity activity, int requestCode) {
        List<String> req = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            req.add(Manifest.permission.BLUETOOTH_SCAN);
            req.add(Manifest.permission.BLUETOOTH_CONNECT);
        } else {
            req.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        List<String> miss = new ArrayList<>();
        for (String p : req) {
            if (ContextCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED) miss.add(p);
        }
        if (!miss.isEmpty()) {
            // Only the permissions still missing are requested. A false return means the answer
            // will come later through onRequestPermissionsResult.
            ActivityCompat.requestPermissions(activity, miss.toArray(new String[0]), requestCode);
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_CODE) {
            boolean ok = true;
            // If grantResults is empty, ok stays true and a scan is attempted anyway.
            // startLiveScan catches a SecurityException.
            for (int result : grantResults) if (result != PackageManager.PERMISSION_GRANTED) ok = false;
            if (ok) startLiveScan();
            else permissionDenied = true;
        }
    }

    private void startLiveScan() {
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) return;
        BluetoothLeScanner sc = bluetoothAdapter.getBluetoothLeScanner();
        if (sc == null) return;
        String mac = storageManager.getDeviceMac();
        try {
            List<ScanFilter> f = null;
            // With a saved device address, the scan is limited to that device. Without one, the
            // filter list is null, and results from any advertiser move the needle.
            if (mac != null && !mac.isEmpty()) {
                f = Collections.singletonList(new ScanFilter.Builder().setDeviceAddress(mac).build());
            }
            // LOW_LATENCY scanning is used so the readings update quickly while this screen is
            // visible.
            sc.startScan(f, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), liveScanCallback);
        } catch (SecurityException ignored) {
        }
    }

    private void stopLiveScan() {
        // The same guards as in startLiveScan apply, so no stop is attempted while the adapter is
        // off.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) return;
        BluetoothLeScanner sc = bluetoothAdapter.getBluetoothLeScanner();
        if (sc != null) {
            try {
                sc.stopScan(liveScanCallback);
            } catch (SecurityException ignored) {
            }
        }
    }

    private static int clamp(int v, int lo, int hi) {
        // lo must not exceed hi. Values outside the range are pinned to the nearer bound, so
        // clamp(-120, -110, -60) returns -110.
        return v < lo ? lo : (v > hi ? hi : v);
    }

    /**
     * The touch callbacks are left empty, so each subclass only needs to supply onProgressChanged.
     */
    private abstract static class SimpleSeek implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onStartTrackingTouch(SeekBar s) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar s) {
        }
    }
}
