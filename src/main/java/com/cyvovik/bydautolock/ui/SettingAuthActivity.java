package com.cyvovik.bydautolock.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.cyvovik.bydautolock.BydAutoLockApplication;
import com.cyvovik.bydautolock.MainActivity;
import com.cyvovik.bydautolock.R;
import com.cyvovik.bydautolock.bydapi.BydApiCallback;
import com.cyvovik.bydautolock.bydapi.BydConfig;
import com.cyvovik.bydautolock.bydapi.BydServiceHolder;
import com.cyvovik.bydautolock.bydapi.BydVehicleService;
import com.cyvovik.bydautolock.databinding.ActivitySettingAuthBinding;
import com.cyvovik.bydautolock.log.LogManager;
import com.cyvovik.bydautolock.storage.StorageManager;

import java.util.List;

/**
 * 클라우드 계정 설정 화면. 지역·아이디·비밀번호·PIN으로 로그인하고 차량 VIN 목록을 받아 저장한다.
 */
public class SettingAuthActivity extends AppCompatActivity {

    private static final String TAG = "AutoLockService";

    /** Spinner positions map one to one onto the stored region codes. */
    private static final String[] REGION_LABELS = {"한국", "유럽"};
    private static final String[] REGION_CODES = {"KR", "EU"};

    private ActivitySettingAuthBinding binding;
    private StorageManager storageManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivitySettingAuthBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        storageManager = ((BydAutoLockApplication) getApplication()).getStorageManager();

        ArrayAdapter<String> regions = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, REGION_LABELS);
        regions.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        binding.spRegion.setAdapter(regions);
        // Only an exact "EU" selects Europe, the same rule the application start applies.
        binding.spRegion.setSelection("EU".equals(storageManager.getRegion()) ? 1 : 0);

        // A missing stored value leaves its field empty.
        binding.etUsername.setText(orEmpty(storageManager.getUsername()));
        binding.etPassword.setText(orEmpty(storageManager.getPassword()));
        binding.etPin.setText(orEmpty(storageManager.getPin()));

        binding.layoutProgressOverlay.setVisibility(View.GONE);
        binding.btnTestConnection.setOnClickListener(v -> testConnection());
    }

    /** Validates the fields, then logs in and fetches the VINs; saving happens only if both work. */
    private void testConnection() {
        binding.tilUsername.setError(null);
        binding.tilPassword.setError(null);
        binding.tilPin.setError(null);

        String user = text(binding.etUsername.getText()).trim();
        // The password is taken exactly as typed; spaces may be part of it.
        String pwd = text(binding.etPassword.getText());
        String pin = text(binding.etPin.getText()).trim();

        // Each empty field is marked on its own input, and the first one stops the attempt.
        if (user.isEmpty()) {
            binding.tilUsername.setError(getString(R.string.hint_username));
            binding.etUsername.requestFocus();
            return;
        }
        if (pwd.isEmpty()) {
            binding.tilPassword.setError(getString(R.string.hint_password));
            binding.etPassword.requestFocus();
            return;
        }
        if (pin.isEmpty()) {
            binding.tilPin.setError(getString(R.string.toast_pin_required));
            binding.etPin.requestFocus();
            Toast.makeText(this, getString(R.string.toast_pin_required), Toast.LENGTH_SHORT).show();
            return;
        }

        int pos = binding.spRegion.getSelectedItemPosition();
        String region = REGION_CODES[pos == 1 ? 1 : 0];

        binding.layoutProgressOverlay.setVisibility(View.VISIBLE);
        binding.btnTestConnection.setEnabled(false);
        binding.tvConsoleText.setText("");
        console(getString(R.string.status_starting_test));
        console(getString(R.string.log_configuring_region) + " " + REGION_LABELS[pos == 1 ? 1 : 0]);

        // The shared service is rebuilt for the chosen region, so later calls go to that cloud.
        BydServiceHolder.init("EU".equals(region) ? BydConfig.europe() : BydConfig.korea());
        BydVehicleService svc = BydServiceHolder.getInstance();

        console(getString(R.string.log_authenticating));
        svc.login(user, pwd, new BydApiCallback<String>() {
            @Override
            public void onSuccess(String userId) {
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    console(getString(R.string.log_login_success));
                    Toast.makeText(SettingAuthActivity.this,
                            getString(R.string.toast_connection_verified), Toast.LENGTH_SHORT).show();
                    fetchVins(svc, region, user, pwd, pin, userId);
                });
            }

            @Override
            public void onError(String msg, Exception ex) {
                runOnUiThread(() -> fail(getString(R.string.log_auth_failed, msg), R.string.toast_auth_failed));
            }
        });
    }

    private void fetchVins(BydVehicleService svc, String region, String user, String pwd, String pin, String userId) {
        console(getString(R.string.log_fetching_vins));
        svc.fetchVins(new BydApiCallback<List<String>>() {
            @Override
            public void onSuccess(List<String> vins) {
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    int n = vins == null ? 0 : vins.size();
                    console(getString(R.string.log_vins_found, n));
                    // An account without vehicles has nothing to lock, so nothing is saved.
                    if (n == 0) {
                        fail(getString(R.string.log_no_vehicles_warning), R.string.toast_no_vehicles);
                        return;
                    }
                    save(svc, region, user, pwd, pin, userId, vins);
                });
            }

            @Override
            public void onError(String msg, Exception ex) {
                runOnUiThread(() -> fail(getString(R.string.log_fetch_failed, msg), R.string.toast_fetch_vins_failed));
            }
        });
    }

    /** Stores everything the application start and the main screen read back, then moves on. */
    private void save(BydVehicleService svc, String region, String user, String pwd, String pin,
                      String userId, List<String> vins) {
        storageManager.setRegion(region);
        storageManager.setUsername(user);
        storageManager.setPassword(pwd);
        storageManager.setPin(pin);
        storageManager.setUserId(userId);
        storageManager.setSignToken(svc.getSignToken());
        storageManager.setEncryToken(svc.getEncryToken());
        storageManager.setVins(String.join(",", vins));
        // The first vehicle becomes the selected one when none is selected yet.
        String selected = storageManager.getSelectedVin();
        if (selected == null || selected.isEmpty()) {
            storageManager.setSelectedVin(vins.get(0));
        }

        BydServiceHolder.setCredentials(user, pwd);
        BydServiceHolder.setControlPin(pin);
        svc.setUserId(userId);

        console(getString(R.string.log_save_success));
        Toast.makeText(this, getString(R.string.toast_save_success), Toast.LENGTH_SHORT).show();
        binding.layoutProgressOverlay.setVisibility(View.GONE);
        binding.btnTestConnection.setEnabled(true);

        // A first run continues to the device screen; an account change returns to the main screen.
        String mac = storageManager.getDeviceMac();
        Intent next;
        if (mac == null || mac.isEmpty()) {
            next = new Intent(this, SettingBluetoothActivity.class);
        } else {
            next = new Intent(this, MainActivity.class);
            next.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        startActivity(next);
        finish();
    }

    /** Ends an attempt: the overlay goes, the inputs stay, and the reason is shown twice. */
    private void fail(String consoleLine, int toastRes) {
        if (isDestroyed()) return;
        console(consoleLine);
        binding.layoutProgressOverlay.setVisibility(View.GONE);
        binding.btnTestConnection.setEnabled(true);
        Toast.makeText(this, getString(toastRes), Toast.LENGTH_LONG).show();
    }

    /** Appends one console line and mirrors it to the log. Runs on the UI thread only. */
    private void console(String line) {
        LogManager.log(TAG, "온보딩 · 계정 · " + line);
        CharSequence cur = binding.tvConsoleText.getText();
        binding.tvConsoleText.setText(cur == null || cur.length() == 0 ? line : cur + "\n" + line);
        binding.svConsole.post(() -> binding.svConsole.fullScroll(View.FOCUS_DOWN));
    }

    private static String text(Editable e) {
        return e == null ? "" : e.toString();
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }
}
