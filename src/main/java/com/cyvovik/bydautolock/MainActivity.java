/*
 * Runs the app's main screen. It first sends the user to the account or Bluetooth setup screen
 * when no stored credentials or device address exist. It then wires the master and sub auto-lock
 * toggles, climate settings, manual lock/unlock/AC commands, the theme picker and the vehicle
 * switcher. Live proximity data comes from AutoLockForegroundService through a registered state
 * listener. The vehicle card is painted from static fields that both the service and this activity
 * read and write, and each write here is followed by a broadcast asking the service to refresh its
 * notification. Remote calls return on callback threads, so UI work is posted with runOnUiThread,
 * and in-flight flags with bounded retry counters keep status fetches and manual commands from
 * overlapping.
 */
package com.cyvovik.bydautolock;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.cyvovik.bydautolock.bydapi.BydApiCallback;
import com.cyvovik.bydautolock.bydapi.BydServiceHolder;
import com.cyvovik.bydautolock.bydapi.BydVehicleService;
import com.cyvovik.bydautolock.databinding.ActivityMainBinding;
import com.cyvovik.bydautolock.log.LogManager;
import com.cyvovik.bydautolock.model.VehicleStatus;
import com.cyvovik.bydautolock.service.AutoLockForegroundService;
import com.cyvovik.bydautolock.storage.StorageManager;
import com.cyvovik.bydautolock.ui.SettingAuthActivity;
import com.cyvovik.bydautolock.ui.SettingBluetoothActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Listeners, the Bluetooth receiver and the 20-second refresh tick are attached in onResume and
 * detached in onPause, so those two methods must stay paired.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Request code for the fine and coarse location request started from the health banner. The
     * startup batch uses 9930 and the activity-recognition banner uses 9931, and
     * onRequestPermissionsResult checks none of them.
     */
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 9928;
    /**
     * 3 * 60 * 1000 = 180,000 ms is the minimum gap between two automatic re-logins that a
     * still-busy status fetch can trigger.
     */
    private static final long STATUS_RELOGIN_COOLDOWN_MS = 3 * 60 * 1000L;
    /**
     * 5 * 60 * 1000 = 300,000 ms. renderVehicleMeta adds the stale marker once the card's status
     * is older than this.
     */
    private static final long VEH_STALE_MS = 5 * 60 * 1000L;
    /**
     * Static, so the re-login cooldown carries across recreate() and any new instance of this
     * activity in the same process. At 0 the elapsed time is far above 180,000 ms, so the first
     * re-login is never blocked.
     */
    private static long sLastStatusReloginMs = 0L;

    /**
     * Inflated in onCreate before the setup redirects, so it exists even when the activity
     * finishes at once. Every UI helper below reads views through it.
     */
    private ActivityMainBinding binding;
    /**
     * Taken from the application object in onCreate and shared with the rest of the app. The
     * toggles, AC settings, thresholds and VIN selection all persist through it.
     */
    private StorageManager storageManager;

    private final StringBuilder logHistory = new StringBuilder();
    private int logLineCount = 0;
    private String lastLoggedScanMode = null;
    private String lastLoggedReason = null;

    /**
     * Decides whether the AC button sends start or stop. A successful manual start or stop sets
     * it, and so does a fetched status that carries climate info.
     */
    private boolean isAcRunning = false;

    /**
     * Follows the system Bluetooth on/off switch only while the activity is resumed, since it is
     * registered in onResume and unregistered in onPause.
     */
    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                // A missing extra falls back to ERROR, which is not STATE_ON, so the screen then
                // shows the Bluetooth-off warning whenever the service is enabled.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                updateBluetoothWarningUI(state == BluetoothAdapter.STATE_ON);
            }
        }
    };

    // Updates the UI when the service state changes
    private final AutoLockForegroundService.StateListener stateListener = state -> runOnUiThread(() -> {
        // The listener body is wrapped in runOnUiThread, so the service may call it from any
        // thread. Bluetooth is re-read here rather than taken from the snapshot.
        BluetoothAdapter bAdapter = BluetoothAdapter.getDefaultAdapter();
        boolean isBtOn = bAdapter != null && bAdapter.isEnabled();
        
        // Running service: the description line shows either the Bluetooth-off warning or the
        // monitored device name, with "Unknown" as the fallback when the snapshot has no name.
        if (state.isRunning) {
            if (!isBtOn) {
                binding.tvServiceDesc.setText(getString(R.string.bt_disabled_warning));
                binding.tvServiceDesc.setTextColor(ContextCompat.getColor(this, R.color.byd_warn));
            } else {
                binding.tvServiceDesc.setTextColor(ContextCompat.getColor(this, R.color.byd_t2));
                binding.tvServiceDesc.setText(getString(R.string.service_monitoring, state.targetDeviceName != null ? state.targetDeviceName : "Unknown"));
            }
            // The RSSI, proximity and last-command rows are shown only while the service runs.
            // Every path that stops or disables it hides them again.
            binding.layoutSensorRows.setVisibility(View.VISIBLE);

            // Raw RSSI
            if (state.rawRssi != null) {
                binding.tvRawRssi.setText(getString(R.string.raw_rssi_label, String.valueOf(state.rawRssi)));
            } else {
                binding.tvRawRssi.setText(getString(R.string.raw_rssi_placeholder));
            }

            // Smoothed RSSI & progress bar (RSSI shifted by +100, clamped to [0, 60])
            if (state.smoothedRssi != null) {
                binding.tvSmoothedRssi.setText(getString(R.string.smoothed_rssi_label,
                        String.format(Locale.getDefault(), "%.1f", state.smoothedRssi)));
                // The bar maps smoothed RSSI plus 100 into 0..60. For example, -72.4 becomes 27.6,
                // truncates to 27 and stays; -30 gives 70 and is clamped to 60; -105 gives -5 and
                // is clamped to 0.
                int progress = (int) (state.smoothedRssi + 100.0);
                progress = Math.max(0, Math.min(60, progress));
                binding.pbRssiStrength.setProgress(progress);
                // The needle moves only when a smoothed value exists. With no signal it keeps its
                // last position while the bar drops to 0.
                updateZoneNeedle(state.smoothedRssi);
            } else {
                binding.tvSmoothedRssi.setText(getString(R.string.smoothed_rssi_placeholder));
                binding.pbRssiStrength.setProgress(0);
            }

            // Proximity state, derived from the current thresholds
            if (state.smoothedRssi != null) {
                // The label is recomputed from the stored thresholds rather than taken from the
                // service's own state. With unlock -60 and lock -80, a value of -55 reads near,
                // -85 reads far and -70 reads neutral.
                double s = state.smoothedRssi;
                int unlockThr = storageManager.getUnlockRssi();
                int lockThr   = storageManager.getLockRssi();
                // The unlock threshold is tested first, so if the stored thresholds ever overlap,
                // a value that meets both shows as near.
                if (s >= unlockThr) {
                    binding.tvProximityState.setText("가까워짐");
                    binding.tvProximityState.setTextColor(ContextCompat.getColor(this, R.color.byd_ok));
                } else if (s <= lockThr) {
                    binding.tvProximityState.setText("멀어짐");
                    binding.tvProximityState.setTextColor(ContextCompat.getColor(this, R.color.byd_warn));
                } else {
                    binding.tvProximityState.setText("중립");
                    binding.tvProximityState.setTextColor(ContextCompat.getColor(this, R.color.byd_t2));
                }
            } else {
                // no signal yet — fall back to whatever the service last reported
                if ("NEAR".equals(state.proximityState)) {
                    // Only while no smoothed RSSI exists does the service's own proximityState
                    // decide the label. Any value other than "NEAR", including null, shows far.
                    binding.tvProximityState.setText(getString(R.string.zone_state_near));
                    binding.tvProximityState.setTextColor(ContextCompat.getColor(this, R.color.byd_ok));
                } else {
                    binding.tvProximityState.setText(getString(R.string.zone_state_far));
                    binding.tvProximityState.setTextColor(ContextCompat.getColor(this, R.color.byd_warn));
                }
            }

            // Last Command
            if (state.lastApiCallResult != null) {
                java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("HH:mm:ss", Locale.getDefault());
                // A lastApiCallTime of 0 or less leaves out the time suffix, so only the result
                // text is shown.
                String timeStr = state.lastApiCallTime > 0 ? " at " + sdf.format(new java.util.Date(state.lastApiCallTime)) : "";
                binding.tvLastApiCall.setText(getString(R.string.last_command_label, state.lastApiCallResult + timeStr));
            } else {
                binding.tvLastApiCall.setText(getString(R.string.last_command_placeholder));
            }

            // Each state update also re-checks the shared vehicle cache, so a lock change recorded
            // by the service reaches the card without waiting for the 20-second tick.
            pullServiceStatus(); // status panel

        } else {
            // Stopped service: the Bluetooth warning wins only when Bluetooth is off and the user
            // has the service enabled. Otherwise the plain inactive text is shown.
            if (!isBtOn && storageManager.isServiceEnabled()) {
                 binding.tvServiceDesc.setText(getString(R.string.bt_disabled_warning));
                 binding.tvServiceDesc.setTextColor(ContextCompat.getColor(this, R.color.byd_warn));
            } else {
                binding.tvServiceDesc.setTextColor(ContextCompat.getColor(this, R.color.byd_t2));
                binding.tvServiceDesc.setText(getString(R.string.service_inactive));
            }
            binding.layoutSensorRows.setVisibility(View.GONE);

            pullServiceStatus(); // status panel
            // Only the stopped branch reloads the console here. While the service runs, the log
            // view is refreshed by the periodic tick and by command callbacks.
            refreshActivityLog();
        }
    });

    /**
     * Timestamp in ms of the status painted on the card. 0 means nothing painted yet, which makes
     * renderVehicleMeta do nothing and onResume fetch. pullServiceStatus accepts only strictly
     * newer service timestamps.
     */
    private long vehicleStatusTime = 0;
    /**
     * Cached card values reused by renderVehicleMeta. A battery of 0 is shown as unconfirmed
     * rather than as 0%.
     */
    private boolean vehicleLocked = false;
    private boolean vehicleAc = false;
    private int vehicleBattery = 0;

    // 20 s refresh tick while foregrounded: re-pulls the cached service status, vehicle meta and activity log.
    private final android.os.Handler freshHandler = new android.os.Handler();
    /**
     * Reposts itself every 20,000 ms, forming a loop that runs until onPause removes it. onResume
     * removes any pending copy before posting, so two loops never run at once.
     */
    private final Runnable freshRunnable = new Runnable() {
        @Override public void run() {
            pullServiceStatus();
            renderVehicleMeta();
            refreshActivityLog();
            freshHandler.postDelayed(this, 20_000);
        }
    };

    /** Guards against overlapping vehicle status fetches. */
    private volatile boolean statusInFlight = false;

    /**
     * Runs the database read on a new thread and posts the result back to the UI. Any exception
     * from the query silently drops this refresh and leaves the console unchanged.
     */
    private void refreshActivityLog() {
        new Thread(() -> {
            List<com.cyvovik.bydautolock.log.LogEntry> logs;
            try {
                // Reads at most 400 recent rows. Filtering below keeps at most 120, so heavy RSSI
                // logging can leave fewer than 120 lines on screen.
                logs = com.cyvovik.bydautolock.log.LogDatabaseHelper.getInstance(this).getRecentLogs(400);
            } catch (Exception e) { return; }
            // The duplicate check compares only with the previous kept message. A sequence A, A,
            // B, A keeps A, B, A.
            List<com.cyvovik.bydautolock.log.LogEntry> keep = new ArrayList<>();
            String prevMsg = null;
            for (com.cyvovik.bydautolock.log.LogEntry le : logs) {
                String m = le.getMessage();
                if (m == null) {
                    continue;
                }
                if (!m.contains("RSSI raw") && !m.equals(prevMsg)) { // skip RSSI noise and consecutive duplicates
                    prevMsg = m;
                    keep.add(le);
                    // Stops at 120 kept entries even if more of the 400 rows would pass the
                    // filter.
                    if (keep.size() >= 120) {
                        break;
                    }
                }
            }
            // Reverses the kept entries before printing, so the first rows returned by the query
            // end up at the bottom of the console.
            java.util.Collections.reverse(keep);
            StringBuilder sb = new StringBuilder();
            java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("HH:mm:ss", Locale.getDefault());
            for (com.cyvovik.bydautolock.log.LogEntry le : keep) {
                sb.append('[').append(sdf.format(new java.util.Date(le.getTimestamp()))).append("] ")
                        .append(le.getMessage()).append('\n');
            }
            // With nothing kept, the console shows a Korean note saying there is no activity and
            // asking the user to turn on debug logging.
            String consoleText = sb.length() == 0 ? "활동 기록 없음 (디버그 로깅을 켜주세요)" : sb.toString();
            runOnUiThread(() -> {
                // Whether the view is already at the bottom is read before the text changes.
                // Auto-scroll happens only then, so a user reading older lines is not pulled down.
                boolean atBottom = !binding.svConsole.canScrollVertically(1);
                binding.tvConsoleText.setText(consoleText);
                if (atBottom) {
                    binding.svConsole.post(() -> binding.svConsole.fullScroll(View.FOCUS_DOWN));
                }
            });
        }).start();
    }

    /** Paint the vehicle card from the service's last known status when it is newer than ours. */
    private void pullServiceStatus() {
        // Copies the service's last known lock, battery and climate into the card, but only when
        // the service's timestamp is newer than the card's and the lock state is known. Otherwise
        // it does nothing.
        long svcMs = AutoLockForegroundService.sLastKnownStatusMs;
        // An UNKNOWN lock is ignored even when it is newer, so a known state already on the card
        // is not replaced by nothing.
        if (svcMs > vehicleStatusTime && AutoLockForegroundService.sLastKnownLock != VehicleStatus.LockState.UNKNOWN) {
            boolean locked = AutoLockForegroundService.sLastKnownLock == VehicleStatus.LockState.LOCKED;
            int col = ContextCompat.getColor(this, locked ? R.color.byd_ok : R.color.byd_warn);
            binding.tvVehicleState.setText(locked ? "잠김" : "열림");
            binding.tvVehicleState.setTextColor(col);
            binding.ivVehicleRing.setImageResource(locked ? R.drawable.ic_byd_lock_closed : R.drawable.ic_byd_lock_open);
            binding.ivVehicleRing.setColorFilter(col);
            vehicleLocked = locked;
            vehicleBattery = AutoLockForegroundService.sLastKnownBattery;
            vehicleAc = AutoLockForegroundService.sLastKnownClimate;
            // Taking the service's timestamp makes later calls no-ops until the service records a
            // newer status.
            vehicleStatusTime = svcMs;
            renderVehicleMeta();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        applySavedTheme(); // MUST run before super.onCreate so the first frame matches the saved mode
        super.onCreate(savedInstanceState);
        // The binding is created before the redirects below, so finish() can be called without any
        // view being wired.
        binding = ActivityMainBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // The StorageManager comes from the application, so this screen and the service read the
        // same stored settings.
        storageManager = ((BydAutoLockApplication) getApplication()).getStorageManager();

        // Redirect first-time user to Auth settings
        if (!storageManager.hasCredentials()) {
            // Missing credentials send the user to account setup, and this activity finishes
            // without wiring anything. The device-address check below is not reached.
            startActivity(new Intent(this, SettingAuthActivity.class));
            finish();
            return;
        }

        // Redirect User to Bluetooth configurations if MAC not set
        if (storageManager.getDeviceMac() == null || storageManager.getDeviceMac().isEmpty()) {
            // A missing or empty device address sends the user to Bluetooth setup, with the same
            // early finish.
            startActivity(new Intent(this, SettingBluetoothActivity.class));
            finish();
            return;
        }

        // Runs on every create and asks only for permissions not yet granted, so a user who
        // declined earlier is asked again on the next launch.
        ensureRuntimePermissions();
        setupAcSelectors();
        setupAcTempSeek();
        setupServiceSwitch();
        setupManualControls();
        setupSettingsShortcuts();
        setupBatteryWarning();
        setupVehicleSwitcher();
        setupVehicleStatusCard();
        setupSlideUnlock();
        // Let the diagnostic console scroll without the parent ScrollView intercepting the touch.
        binding.svConsole.setOnTouchListener((v, e) -> {
            // Requests no interception while the console is touched and releases the request on
            // ACTION_UP. Returning false lets the console's own scrolling handle the event.
            v.getParent().requestDisallowInterceptTouchEvent(true);
            if (e.getActionMasked() == android.view.MotionEvent.ACTION_UP) {
                v.getParent().requestDisallowInterceptTouchEvent(false);
            }
            return false;
        });

        setupThemeToggle();
        binding.btnSettingsThreshold.setOnClickListener(v ->
                startActivity(new Intent(this, com.cyvovik.bydautolock.ui.SettingThresholdActivity.class)));

        // Hamburger opens the drawer.
        binding.btnMenu.setOnClickListener(v -> binding.drawerLayout.openDrawer(androidx.core.view.GravityCompat.END));
    }

    /** Apply the persisted light/dark/system mode. */
    private void applySavedTheme() {
        // Unknown stored values, and the default "dark", both fall through to MODE_NIGHT_YES.
        String t = getSharedPreferences("byd_ui", MODE_PRIVATE).getString("theme", "dark");
        int mode = "light".equals(t) ? AppCompatDelegate.MODE_NIGHT_NO
                : "system".equals(t) ? AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM : AppCompatDelegate.MODE_NIGHT_YES;
        AppCompatDelegate.setDefaultNightMode(mode);
    }

    private void setupThemeToggle() {
        binding.themeSys.setOnClickListener(v -> setUiTheme("system"));
        binding.themeLight.setOnClickListener(v -> setUiTheme("light"));
        binding.themeDark.setOnClickListener(v -> setUiTheme("dark"));
        highlightTheme();
    }

    private void highlightTheme() {
        String t = getSharedPreferences("byd_ui", MODE_PRIVATE).getString("theme", "dark");
        // The views array and the keys array are index-aligned. Reordering one without the other
        // would highlight the wrong segment.
        android.widget.TextView[] segs = {binding.themeSys, binding.themeLight, binding.themeDark};
        String[] keys = {"system", "light", "dark"};
        for (int i = 0; i < 3; i++) {
            boolean sel = keys[i].equals(t);
            // A background resource of 0 removes the background from unselected segments.
            segs[i].setBackgroundResource(sel ? R.drawable.bg_byd_card : 0);
            segs[i].setTextColor(ContextCompat.getColor(this, sel ? R.color.byd_t1 : R.color.byd_t2));
            segs[i].setTypeface(null, sel ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
        }
    }

    private void setUiTheme(String t) {
        // apply() writes asynchronously, but the same preferences object is re-read at once, so
        // applySavedTheme and the recreated activity see the new value.
        getSharedPreferences("byd_ui", MODE_PRIVATE).edit().putString("theme", t).apply();
        applySavedTheme();
        recreate(); // re-create to re-resolve all colors
    }

    /**
     * Multiplies by the display density. For example, 8 dp on a density of 2.75 gives 22 px.
     */
    private float dpToPx(float dp) {
        return dp * getResources().getDisplayMetrics().density;
    }

    /** Slide-to-unlock: drag the knob right; releasing it near the end fires the manual-unlock button. */
    private void setupSlideUnlock() {
        View knob = binding.slideKnob;
        View track = binding.slideUnlock;
        View label = binding.slideLabel;
        // Keeps the label's original text so it can be restored after the success text is shown.
        // It stays null if the label is not a TextView, and then no restore happens.
        final CharSequence labelOrig = (label instanceof android.widget.TextView)
                ? ((android.widget.TextView) label).getText() : null;
        knob.setOnTouchListener(new View.OnTouchListener() {
            float dx;
            @Override public boolean onTouch(View v, android.view.MotionEvent e) {
                // Travel is the track width minus the knob width minus 8 dp. With a 300 px track,
                // a 60 px knob and a density of 2, max = 300 - 60 - 16 = 224 px.
                float max = track.getWidth() - knob.getWidth() - dpToPx(8);
                // Before layout the widths are 0, so max is not positive. The touch is then
                // declined and no division by max can occur.
                if (max <= 0) {
                    return false;
                }
                switch (e.getActionMasked()) {
                    case android.view.MotionEvent.ACTION_DOWN:
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        // Stores the finger's offset from the knob's current translation, so the
                        // knob does not jump under the finger when dragging starts.
                        dx = e.getRawX() - knob.getTranslationX();
                        return true;
                    case android.view.MotionEvent.ACTION_MOVE:
                        // Clamps the knob to [0, max]. The label fades linearly: at nx = 112 of
                        // 224 px the alpha is 0.5, and at the end it is 0.
                        float nx = Math.max(0, Math.min(max, e.getRawX() - dx));
                        knob.setTranslationX(nx);
                        label.setAlpha(1f - nx / max);
                        return true;
                    case android.view.MotionEvent.ACTION_UP:
                    case android.view.MotionEvent.ACTION_CANCEL:
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        float nxf = knob.getTranslationX();
                        // Release within 6 dp of the end counts as a full slide. In the 224 px
                        // example with a density of 2, that is anything from 212 px on.
                        if (nxf >= max - dpToPx(6)) {
                            knob.setTranslationX(max);
                            if (label instanceof android.widget.TextView) {
                                ((android.widget.TextView) label).setText("✓ 해제 요청됨");
                            }
                            label.setAlpha(1f);
                            binding.btnManualUnlock.performClick(); // reuse the manual-unlock flow
                            // The knob and label reset after 800 ms whatever the command's result.
                            // The click handler re-checks the VIN and PIN and may only show a
                            // toast.
                            knob.postDelayed(() -> {
                                knob.animate().translationX(0).setDuration(200).start();
                                if (label instanceof android.widget.TextView && labelOrig != null) {
                                    ((android.widget.TextView) label).setText(labelOrig);
                                }
                                label.animate().alpha(1f).setDuration(200).start();
                            }, 800);
                        } else {
                            // A short slide springs back in 150 ms without sending anything.
                            knob.animate().translationX(0).setDuration(150).start();
                            label.animate().alpha(1f).setDuration(150).start();
                        }
                        return true;
                }
                return false;
            }
        });
    }

    /** Show the warning banner with the given text, severity and fix action. */
    private void showBanner(String text, boolean crit, Runnable action) {
        // Swaps the background and text colour by severity and stores the action the fix button
        // will run.
        binding.layoutBatteryWarning.setVisibility(View.VISIBLE);
        binding.layoutBatteryWarning.setBackgroundResource(
                crit ? R.drawable.bg_byd_banner_crit : R.drawable.bg_byd_banner);
        binding.tvBanner.setText(text);
        binding.tvBanner.setTextColor(ContextCompat.getColor(this, crit ? R.color.byd_danger : R.color.byd_warn));
        // The button's listener reads bannerAction when clicked, so a later showBanner call
        // changes what an existing listener does.
        bannerAction = action;
        binding.btnFixBattery.setOnClickListener(v -> {
            if (bannerAction != null) {
                bannerAction.run();
            }
        });
    }

    /**
     * Action run by the banner's fix button. It stays null until showBanner is first called, and
     * the listener skips a null action.
     */
    private Runnable bannerAction;

    /** Health banner: shows the most critical missing permission or setting, or hides the banner. */
    private void renderHealthBanner() {
        // Shows one banner at a time in priority order: missing location (critical), then missing
        // activity recognition, then missing battery-optimization exemption. With all three in
        // place the banner is hidden.
        boolean hasLocation = hasForegroundLocationPermission();
        // Below API 29 the activity-recognition permission is treated as granted, so that banner
        // can only appear on 29 and later.
        boolean hasActivityRecognition =
                Build.VERSION.SDK_INT < 29
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACTIVITY_RECOGNITION)
                   == PackageManager.PERMISSION_GRANTED;

        if (!hasLocation) {
            // Only the location case uses the critical style.
            showBanner("위치 권한이 꺼져 자동 잠금이 작동하지 않습니다", true, this::requestForegroundLocation);
        } else if (!hasActivityRecognition) {
            showBanner("걸음 권한이 꺼져 즉시 잠금이 제한됩니다", false,
                    () -> ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.ACTIVITY_RECOGNITION}, 9931));
        } else if (!isBatteryExcluded()) {
            showBanner("배터리 최적화 제외가 필요합니다", false, () -> {
                // Opens the system battery-optimization list. If no activity can handle the
                // intent, the failure is swallowed and nothing happens.
                Intent i = new Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                try { startActivity(i); } catch (Exception ignored) {}
            });
        } else {
            // Called from onResume, so granting a permission elsewhere and returning to this
            // screen clears or advances the banner.
            binding.layoutBatteryWarning.setVisibility(View.GONE);
        }
    }

    private boolean isBatteryExcluded() {
        // A null PowerManager is treated as exempt, which hides the battery banner rather than
        // showing one that cannot be resolved.
        android.os.PowerManager pm = (android.os.PowerManager) getSystemService(Context.POWER_SERVICE);
        return pm == null || pm.isIgnoringBatteryOptimizations(getPackageName());
    }

    private String absTime(long ms) {
        // A timestamp of 0 gives an empty string, so the meta line ends after "last check" with no
        // time.
        if (ms == 0) return "";
        return new java.text.SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new java.util.Date(ms));
    }

    /** Vehicle sub-line: battery + last-check time, marked stale after 5 minutes. */
    private void renderVehicleMeta() {
        // With no status yet, the line is left as it is, for example still showing a
        // fetch-in-progress text.
        if (vehicleStatusTime == 0) {
            return;
        }
        // The stale check runs on each call, including every 20-second tick, so a card can turn
        // stale while the screen is open.
        boolean stale = System.currentTimeMillis() - vehicleStatusTime > VEH_STALE_MS;
        // A battery of 0 or less is shown as unconfirmed.
        String batt = vehicleBattery > 0 ? "배터리 " + vehicleBattery + "% · " : "배터리 미확인 · ";
        binding.tvVehicleMeta.setText(stale
                ? batt + "마지막 확인 " + absTime(vehicleStatusTime) + " · 오래됨"
                : batt + "마지막 확인 " + absTime(vehicleStatusTime));
    }

    /** The refresh icon fetches the vehicle status on demand. */
    private void setupVehicleStatusCard() {
        // The refresh icon starts at attempt 0, so a tap while a fetch or its retries are running
        // is ignored.
        binding.ivVehicleRefresh.setOnClickListener(v -> fetchAndShowVehicleStatus());
    }

    /**
     * Attempt 0 marks a fresh user- or lifecycle-started fetch, the only one that checks and takes
     * the in-flight flag.
     */
    private void fetchAndShowVehicleStatus() { fetchAndShowVehicleStatus(0); }

    private void fetchAndShowVehicleStatus(int attempt) {
        // Uses the selected VIN, or the first stored one when none is selected.
        String vin = getTargetVin();
        BydVehicleService svc = BydServiceHolder.getInstance();
        // With no VIN or service the flag is cleared even during a retry. A later tap can then
        // start a new chain while a callback from the old one is still pending.
        if (vin == null || vin.isEmpty() || svc == null) {
            statusInFlight = false;
            return;
        }
        // Retries (attempt 1 to 3) skip this check because they already own the flag set by
        // attempt 0.
        if (attempt == 0) {
            if (statusInFlight) {
                return;
            }   // a retry loop owns the flag
            statusInFlight = true;
        }
        // Attempt 0 shows a checking text. A retry shows a network-busy text with its attempt
        // number.
        binding.tvVehicleMeta.setText(attempt > 0 ? "네트워크 혼잡 · 자동 재시도 중…(" + attempt + ")" : "차량 상태 확인 중…");

        svc.fetchVehicleStatus(vin, new BydApiCallback<VehicleStatus>() {
            @Override
            public void onSuccess(VehicleStatus status) {
                // The flag is cleared as soon as any attempt succeeds, so the next tap can start a
                // fresh chain.
                statusInFlight = false;
                VehicleStatus.LockState ls = status.getLockState();
                // The logged lock word is locked, unlocked or unconfirmed. Only the UI update is
                // posted to the main thread.
                String lk = ls == VehicleStatus.LockState.LOCKED ? "잠김" : (ls == VehicleStatus.LockState.UNLOCKED ? "열림" : "미확인");
                LogManager.log("AutoLockService", "상태 조회 · " + lk + (attempt > 0 ? " (재시도 " + attempt + ")" : ""));
                // Painting and console reload are posted together, so the console shows the status
                // log line just written.
                runOnUiThread(() -> { applyVehicleStatus(status); refreshActivityLog(); });
            }

            @Override
            public void onError(String msg, Exception ex) {
                // A null message becomes empty, so the contains checks below cannot throw.
                String m = msg == null ? "" : msg;
                // 1033 = BYD network busy: auto-retry twice, 9 s apart.
                boolean rate = m.contains("1033") || m.contains("네트워크가 사용 중");
                // A busy error retries on the main looper after 9 s. Attempt 0 fails, then 1 runs
                // at +9 s, then 2 at +18 s. The flag stays set throughout.
                if (rate && attempt < 2) {
                    LogManager.log("AutoLockService", "상태 조회 · 네트워크 혼잡(1033) · 9초 후 재시도(" + (attempt + 1) + ")");
                    runOnUiThread(() -> {
                        binding.tvVehicleMeta.setText("네트워크 혼잡 · 자동 재시도 중…");
                        refreshActivityLog();
                        new android.os.Handler(android.os.Looper.getMainLooper())
                                .postDelayed(() -> fetchAndShowVehicleStatus(attempt + 1), 9000L);
                    });
                    return;
                }
                // After attempt 2 is still busy, one re-login is tried if 3 minutes have passed
                // since the last one. The timestamp is set before the call, so a failed re-login
                // also starts the cooldown.
                if (rate && attempt == 2
                        && System.currentTimeMillis() - sLastStatusReloginMs > STATUS_RELOGIN_COOLDOWN_MS) {
                    // Still busy after the retries: re-login once per cooldown, then fetch again.
                    sLastStatusReloginMs = System.currentTimeMillis();
                    reloginThenRetryStatus();
                    return;
                }
                // Reached on any non-busy error, on a busy error inside the cooldown, or on any
                // failure of attempt 3. The chain ends here and releases the flag.
                statusInFlight = false;
                LogManager.log("AutoLockService", "상태 조회 · 실패(" + msg + ")");
                // A busy error keeps the network-busy hint. Messages containing 1002, 1005 or
                // 1010, or the Korean words for session or login, get the re-login hint.
                // Everything else gets a generic retry-near-the-vehicle hint.
                String reason = rate ? "네트워크 혼잡(계정 점유) · 잠시 후 다시 시도(로그인 정상)"
                        : (m.contains("1002") || m.contains("1005") || m.contains("1010") ||
                                m.contains("세션") || m.contains("로그인"))
                        ? "로그인 필요 · 메뉴 > BYD 계정에서 재로그인"
                        : "상태 조회 실패 · 차량 근처에서 다시 시도";
                // The card shows a question-mark icon and unconfirmed text, but vehicleStatusTime
                // is untouched, so the next pullServiceStatus may still repaint it from the cache.
                runOnUiThread(() -> {
                    binding.tvVehicleState.setText("확인 안 됨");
                    binding.tvVehicleState.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.byd_t2));
                    binding.ivVehicleRing.setImageResource(R.drawable.ic_byd_question);
                    binding.ivVehicleRing.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.byd_t3));
                    binding.tvVehicleMeta.setText(reason);
                    refreshActivityLog();
                });
            }
        });
    }

    // Re-login with the stored credentials, then retry the status fetch; on failure ask the user to retry later.
    private void reloginThenRetryStatus() {
        // Called from the status callback with the in-flight flag still set. Every path out must
        // either clear it or hand it to the attempt-3 fetch.
        String u = storageManager.getUsername();
        String p = storageManager.getPassword();
        BydVehicleService svc = BydServiceHolder.getInstance();
        // Without stored credentials or a service, the chain ends with the login-needed hint.
        if (u == null || p == null || u.isEmpty() || p.isEmpty() || svc == null) {
            statusInFlight = false;
            runOnUiThread(() -> binding.tvVehicleMeta.setText("로그인 필요 · 메뉴 > BYD 계정에서 재로그인"));
            return;
        }

        LogManager.log("AutoLockService", "상태 조회 · 1033 지속 · 세션 재로그인 시도(쿨다운 3분)");
        // UI text is posted because this method runs on the status callback's thread.
        runOnUiThread(() -> { binding.tvVehicleMeta.setText("세션 재연결 중…"); refreshActivityLog(); });

        svc.login(u, p, new BydApiCallback<String>() {
            @Override
            public void onSuccess(String userId) {
                // Saves the new user id and both tokens from the service so later sessions and the
                // background service can reuse them.
                storageManager.setUserId(userId);
                storageManager.setSignToken(svc.getSignToken());
                storageManager.setEncryToken(svc.getEncryToken());
                LogManager.log("AutoLockService", "상태 조회 · 세션 재로그인 성공 · 상태 재조회");
                // Waits 1.5 s, then fetches as attempt 3. That attempt is past both the retry and
                // the re-login conditions, so its failure always ends the chain.
                new android.os.Handler(android.os.Looper.getMainLooper())
                        .postDelayed(() -> fetchAndShowVehicleStatus(3), 1500);
            }

            @Override
            public void onError(String msg, Exception ex) {
                // A failed re-login ends the chain. The cooldown timestamp is already set, so the
                // next busy chain within 3 minutes will not try again.
                statusInFlight = false;
                LogManager.log("AutoLockService", "상태 조회 · 세션 재로그인 실패 · " + msg);
                runOnUiThread(() -> {
                    binding.tvVehicleState.setText("확인 안 됨");
                    binding.tvVehicleState.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.byd_t2));
                    binding.ivVehicleRing.setImageResource(R.drawable.ic_byd_question);
                    binding.ivVehicleRing.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.byd_t3));
                    binding.tvVehicleMeta.setText("세션 재연결 실패 · 잠시 후 다시 시도");
                    refreshActivityLog();
                });
            }
        });
    }

    /**
     * Paints a fetched status. On a known lock state it also publishes the result to the service's
     * shared cache.
     */
    private void applyVehicleStatus(VehicleStatus status) {
        // An UNKNOWN lock from the server falls back to the service's cached state. The fallback
        // leaves vehicleStatusTime unchanged.
        if (status.getLockState() == VehicleStatus.LockState.UNKNOWN) {
            // Unknown from the server: fall back to the service's last known state, if any.
            VehicleStatus.LockState last = AutoLockForegroundService.sLastKnownLock;
            if (last != VehicleStatus.LockState.UNKNOWN) {
                boolean locked = last == VehicleStatus.LockState.LOCKED;
                int col = ContextCompat.getColor(this, locked ? R.color.byd_ok : R.color.byd_warn);
                binding.tvVehicleState.setText(locked ? "잠김" : "열림");
                binding.tvVehicleState.setTextColor(col);
                binding.ivVehicleRing.setImageResource(locked ? R.drawable.ic_byd_lock_closed : R.drawable.ic_byd_lock_open);
                binding.ivVehicleRing.setColorFilter(col);
                vehicleLocked = locked;
                // Only the lock view is repainted from the cache here. The battery and time keep
                // their previous values, and with time 0 the meta line stays as it was.
                renderVehicleMeta();
            } else {
                binding.tvVehicleState.setText("확인 안 됨");
                binding.tvVehicleState.setTextColor(ContextCompat.getColor(this, R.color.byd_t2));
                binding.ivVehicleRing.setImageResource(R.drawable.ic_byd_question);
                binding.ivVehicleRing.setColorFilter(ContextCompat.getColor(this, R.color.byd_t3));
                // Neither this screen nor the service knows the lock state, so the user is told
                // the vehicle did not answer and pointed to the refresh icon.
                binding.tvVehicleMeta.setText("차량 무응답(절전 추정) · ↻ 새로고침으로 다시 시도");
            }
            return;
        }

        // Known state: everything after this point treats the fetched status as the newest truth.
        boolean locked = status.getLockState() == VehicleStatus.LockState.LOCKED;
        int col = ContextCompat.getColor(this, locked ? R.color.byd_ok : R.color.byd_warn);
        binding.tvVehicleState.setText(locked ? "잠김" : "열림");
        binding.tvVehicleState.setTextColor(col);
        binding.ivVehicleRing.setImageResource(locked ? R.drawable.ic_byd_lock_closed : R.drawable.ic_byd_lock_open);
        binding.ivVehicleRing.setColorFilter(col);
        vehicleLocked = locked;
        vehicleBattery = status.getBatteryPercentage();
        // The local clock stands in as the status time, so a fresh fetch always beats older cache
        // entries in pullServiceStatus.
        vehicleStatusTime = System.currentTimeMillis();
        // Publish so the background service notification tracks us.
        AutoLockForegroundService.sLastKnownLock = status.getLockState();
        AutoLockForegroundService.sLastKnownStatusMs = vehicleStatusTime;
        // A non-positive battery is not published, so a status without a battery reading keeps the
        // service's last good value.
        if (vehicleBattery > 0) {
            AutoLockForegroundService.sLastKnownBattery = vehicleBattery;
        }
        // Ask the running service to refresh its notification from the shared cache.
        sendBroadcast(new Intent(AutoLockForegroundService.ACTION_REFRESH_NOTIF).setPackage(getPackageName()));

        // Without climate info both AC flags keep their old values, so the button's start/stop
        // choice is not reset by a status that lacks AC data.
        if (status.hasClimateInfo()) {
            boolean ac = status.isClimateOn();
            isAcRunning = ac;
            vehicleAc = ac;
            binding.btnAcToggle.setText(ac ? "AC ON" : "AC OFF");
            binding.btnAcToggle.setTextColor(ContextCompat.getColor(this, ac ? R.color.byd_accent : R.color.byd_t2));
        }
        renderVehicleMeta();
    }

    /** Place the zone needle along the bar for RSSI in [-110, -45]. */
    private void updateZoneNeedle(double rssi) {
        // Moves the needle across the zone bar in proportion to RSSI.
        View bar = binding.zoneBar;
        View needle = binding.zoneNeedle;
        // Before layout the bar width is 0, so the needle is left in place rather than placed at
        // 0.
        if (bar.getWidth() == 0) {
            return;
        }
        double min = -110, max = -45;
        // The range -110..-45 is 65 dB wide. For example, -77.5 gives 32.5 / 65 = 0.5, so the
        // needle sits halfway; -120 clamps to 0 and -40 clamps to 1.
        double frac = Math.max(0, Math.min(1, (rssi - min) / (max - min)));
        needle.setTranslationX((float) (frac * (bar.getWidth() - needle.getWidth())));
    }

    @Override
    protected void onResume() {
        // Each resume re-syncs Bluetooth, the service, the vehicle card, the log console and the
        // banner, then restarts the refresh tick.
        super.onResume();

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        updateBluetoothWarningUI(adapter != null && adapter.isEnabled());
        // The state-change broadcast comes from the system, so the receiver is registered as
        // exported. It must be unregistered in onPause to avoid a second registration on the next
        // resume.
        ContextCompat.registerReceiver(this, bluetoothReceiver,
                new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED),
                ContextCompat.RECEIVER_EXPORTED);

        // Register live state listener
        if (storageManager.isServiceEnabled()) {
            // An enabled service is (re)started on every resume, using startForegroundService from
            // API 26 on.
            Intent serviceIntent = new Intent(this, AutoLockForegroundService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent);
            } else {
                startService(serviceIntent);
            }
            // The listener is registered only while the service is enabled and is removed in
            // onPause.
            AutoLockForegroundService.registerListener(stateListener);
        } else {
            // With the service disabled, no listener updates the sensor rows, so they are hidden
            // here.
            binding.layoutSensorRows.setVisibility(View.GONE);
        }
        // Paint from the shared cache; fetch only if it's cold or older than a minute.
        pullServiceStatus();
        // Fetches when the card is empty or its status is over 60,000 ms old. The cache is read
        // first, so a recent status from the service avoids the network call.
        if (vehicleStatusTime == 0
                || System.currentTimeMillis() - vehicleStatusTime > 60 * 1000) {
            fetchAndShowVehicleStatus();
        }
        refreshActivityLog();
        renderHealthBanner();
        // Removing first means repeated resumes leave exactly one pending tick.
        freshHandler.removeCallbacks(freshRunnable);
        freshHandler.postDelayed(freshRunnable, 20_000);   // first refresh tick in 20s
    }

    @Override
    protected void onPause() {
        // Unregisters the receiver and the listener and stops the tick, undoing everything
        // onResume attached.
        unregisterReceiver(bluetoothReceiver);
        AutoLockForegroundService.unregisterListener(stateListener);
        freshHandler.removeCallbacks(freshRunnable);
        super.onPause();
    }

    private void setupAcTempSeek() {
        // The seek bar maps 15.0..31.0 °C onto 0..32 in 0.5 °C steps. A stored 22.5 °C gives (22.5
        // - 15) / 0.5 = 15; 40 °C clamps to 32.
        int initialProgress = Math.round((storageManager.getAcTargetTemp() - 15f) / 0.5f);
        initialProgress = Math.max(0, Math.min(32, initialProgress));
        binding.seekAcTemp.setProgress(initialProgress);
        binding.tvAcTempVal.setText(String.format(Locale.getDefault(), "%.1f°C", 15.0 + initialProgress * 0.5f));

        binding.seekAcTemp.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                double temp = 15.0 + progress * 0.5f;
                binding.tvAcTempVal.setText(String.format(Locale.getDefault(), "%.1f°C", temp));
                // Only user drags are saved. The initial setProgress above fires with fromUser
                // false and writes nothing back.
                if (fromUser) storageManager.setAcTargetTemp((float) temp);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Logs once per drag, on release, instead of for every progress step.
                LogManager.log("AutoLockService", "AC 설정온도 변경 · " + String.format(Locale.getDefault(), "%.1f°C", 15.0 + seekBar.getProgress() * 0.5f));
            }
        });
    }

    private void setupAcSelectors() {
        // 1. Setup Temperature Spinner
        List<String> temps = new ArrayList<>();
        // Builds 29 entries, 16.0 to 30.0 °C in 0.5 °C steps. Stepping by 0.5 is exact in binary,
        // so the loop cannot skip 30.0.
        for (double t = 16.0; t <= 30.0; t += 0.5) {
            temps.add(String.format(Locale.getDefault(), "%.1f°C", t));
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                this, android.R.layout.simple_spinner_item, temps);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        binding.spAcTemp.setAdapter(adapter);

        float currentTemp = storageManager.getAcTargetTemp();
        for (int i = 0; i < temps.size(); i++) {
            try {
                // The labels are built with the default locale, which may use a decimal comma. The
                // comma is turned back into a dot before Float.parseFloat.
                float val = Float.parseFloat(temps.get(i).replace("°C", "").replace(',', '.'));
                // The stored temperature matches an entry within 0.1 °C. If none matches, such as
                // 15.0, the spinner stays at its first entry.
                if (Math.abs(val - currentTemp) < 0.1f) {
                    binding.spAcTemp.setSelection(i);
                    break;
                }
            } catch (NumberFormatException e) { e.printStackTrace(); }
        }

        binding.spAcTemp.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Every selection event, including ones not caused by a touch, writes the
                    // chosen entry as the target temperature.
                    float val = Float.parseFloat(temps.get(position).replace("°C", "").replace(',', '.'));
                    storageManager.setAcTargetTemp(val);
                } catch (NumberFormatException e) { e.printStackTrace(); }
            }
            @Override
            public void onNothingSelected(android.widget.AdapterView<?> parent) {}
        });

        // 2. Setup Wind Level Spinner
        String[] windOptions = getResources().getStringArray(R.array.ac_wind_options);
        ArrayAdapter<String> windAdapter = new ArrayAdapter<>(
                this, android.R.layout.simple_spinner_item, windOptions);
        windAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        binding.spAcWind.setAdapter(windAdapter);

        int currentWind = storageManager.getAcWindLevel();
        // The stored wind level is used directly as the list index, and out-of-range values leave
        // the default selection.
        if (currentWind >= 0 && currentWind < windOptions.length) {
            binding.spAcWind.setSelection(currentWind);
        }

        binding.spAcWind.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
                storageManager.setAcWindLevel(position);
            }
            @Override
            public void onNothingSelected(android.widget.AdapterView<?> parent) {}
        });

        // 3. Setup Climate Cycle Mode Spinner
        String[] cycleOptions = getResources().getStringArray(R.array.ac_cycle_mode_options);
        ArrayAdapter<String> cycleAdapter = new ArrayAdapter<>(
                this, android.R.layout.simple_spinner_item, cycleOptions);
        cycleAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        binding.spAcCycleMode.setAdapter(cycleAdapter);

        int currentMode = storageManager.getAcCycleMode();
        // mode 1 ↔ position 1, any other mode ↔ position 0
        binding.spAcCycleMode.setSelection(currentMode == 1 ? 1 : 0);

        binding.spAcCycleMode.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
                // Spinner position 1 stores mode 1 and position 0 stores mode 2. Together with the
                // initial selection, any stored mode other than 1 shows as position 0.
                int mode = (position == 1) ? 1 : 2; // position 0 -> 2, position 1 -> 1
                storageManager.setAcCycleMode(mode);
            }
            @Override
            public void onNothingSelected(android.widget.AdapterView<?> parent) {}
        });

        // 4. Setup Auto AC Checkboxes
        binding.cbAutoAc.setChecked(storageManager.isAutoAcOnUnlock());
        binding.cbAutoAc.setOnCheckedChangeListener((buttonView, isChecked) -> {
            storageManager.setAutoAcOnUnlock(isChecked);
        });

        binding.cbAutoAcOff.setChecked(storageManager.isAutoAcOffOnLock());
        binding.cbAutoAcOff.setOnCheckedChangeListener((buttonView, isChecked) -> {
            storageManager.setAutoAcOffOnLock(isChecked);
        });

        // 5. Setup Sub-switches (auto-unlock / auto-lock)
        binding.cbAutoUnlock.setChecked(storageManager.isAutoUnlockOnApproach());
        binding.cbAutoUnlock.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Skips persisting and logging while the master toggle is pushing its value into this
            // box, so a master tap produces one log line, not three.
            if (syncingToggles) return;
            storageManager.setAutoUnlockOnApproach(isChecked);
            LogManager.log("AutoLockService", "설정 · 자동 잠금해제(접근) " + (isChecked ? "켜기" : "끄기"));
            // After a user change, the master follows the rule that it is on when at least one
            // sub-toggle is on.
            recomputeMasterFromSubs();
        });
        binding.cbAutoLock.setChecked(storageManager.isAutoLockOnDeparture());
        binding.cbAutoLock.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (syncingToggles) return;
            storageManager.setAutoLockOnDeparture(isChecked);
            LogManager.log("AutoLockService", "설정 · 자동 잠금(이탈) " + (isChecked ? "켜기" : "끄기"));
            recomputeMasterFromSubs();
        });
        
        // 6. Setup Debug Logging Checkbox
        boolean isLogEnabled = storageManager.isDebugLoggingEnabled();
        binding.cbDebugLogging.setChecked(isLogEnabled);
        // The log-viewer button is visible only while debug logging is enabled.
        binding.btnViewLogs.setVisibility(isLogEnabled ? View.VISIBLE : View.GONE);
        
        binding.cbDebugLogging.setOnCheckedChangeListener((buttonView, isChecked) -> {
            storageManager.setDebugLoggingEnabled(isChecked);
            binding.btnViewLogs.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        });
    }

    private void setupServiceSwitch() {
        // The flag covers the initial setChecked. The listener is attached only after it, so this
        // is a guard against re-entry rather than a strict need.
        syncingToggles = true;
        binding.switchService.setChecked(storageManager.isServiceEnabled());
        syncingToggles = false;
        updateServiceLabel(storageManager.isServiceEnabled());

        // Master toggle sets both sub-toggles and the service in one tap.
        binding.switchService.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Ignores changes made by recomputeMasterFromSubs, which sets the flag and calls
            // applyMaster itself.
            if (syncingToggles) return;
            syncingToggles = true;
            storageManager.setAutoUnlockOnApproach(isChecked);
            storageManager.setAutoLockOnDeparture(isChecked);
            // Setting the boxes fires their listeners, which return at once because the flag is
            // still set.
            binding.cbAutoUnlock.setChecked(isChecked);
            binding.cbAutoLock.setChecked(isChecked);
            syncingToggles = false;
            LogManager.log("AutoLockService", "메인 토글 " + (isChecked
                    ? "켜기 · 자동해제+자동잠금 ON" : "끄기 · 자동해제+자동잠금 OFF"));
            // applyMaster runs after the flag is cleared and persists the master state and service
            // state.
            applyMaster(isChecked);
        });
    }

    /** Keep the master toggle in sync with the sub-toggles (derived: ON iff any sub is on). */
    private void recomputeMasterFromSubs() {
        // The master is on if either sub-toggle is stored on, and it is changed only when it
        // disagrees with that.
        boolean any = storageManager.isAutoUnlockOnApproach() || storageManager.isAutoLockOnDeparture();
        if (any != binding.switchService.isChecked()) {
            syncingToggles = true;
            binding.switchService.setChecked(any);
            syncingToggles = false;
            LogManager.log("AutoLockService", "메인 토글 " + (any ? "자동 ON(하위 토글 켜짐)" : "자동 OFF(하위 토글 모두 꺼짐)"));
            // Unchecking the last sub-toggle stops the service; checking one starts it.
            applyMaster(any);
        }
    }

    private void applyMaster(boolean on) {
        // Persists the flag that onResume, the Bluetooth warning and the status-listener logic all
        // read.
        storageManager.setServiceEnabled(on);
        updateServiceLabel(on);
        Intent serviceIntent = new Intent(this, AutoLockForegroundService.class);
        if (on) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(serviceIntent);
            else startService(serviceIntent);
            AutoLockForegroundService.registerListener(stateListener);
        } else {
            AutoLockForegroundService.unregisterListener(stateListener);
            // The listener is removed before the service is stopped, so no further state arrives,
            // and the sensor rows are hidden by hand.
            stopService(serviceIntent);
            binding.layoutSensorRows.setVisibility(View.GONE);
        }
    }

    private void updateServiceLabel(boolean isChecked) {
        // Shows plain active or inactive text. The next state callback or Bluetooth check may
        // replace it with monitoring or warning text.
        if (isChecked) binding.tvServiceDesc.setText(getString(R.string.service_active));
        else binding.tvServiceDesc.setText(getString(R.string.service_inactive));
    }

    private String getTargetVin() {
        // Returns the selected VIN, or the first entry of the comma-separated list, or null when
        // neither is stored.
        String vin = storageManager.getSelectedVin();
        if (vin == null || vin.isEmpty()) {
            String vins = storageManager.getVins();
            if (vins != null && !vins.isEmpty()) {
                String[] parts = vins.split(",");
                vin = parts[0];
            }
        }
        return vin;
    }

    /**
     * Shared by lock and unlock, so a lock tap is ignored while an unlock, including its retries,
     * is in progress, and the reverse.
     */
    private volatile boolean manualInFlight = false;

    /**
     * Sends one lock or unlock command and retries busy errors itself. The in-flight flag is
     * released only on success, on a final failure or when no service exists.
     */
    private void manualControl(boolean unlock, String vin, String pin, int attempt) {
        View btn = unlock ? binding.btnManualUnlock : binding.btnManualLock;
        String act = unlock ? "해제" : "잠금";
        // Serialize manual lock/unlock: only the user's tap (attempt 0) takes the in-flight flag;
        // automatic retries inherit it.
        if (attempt == 0) {
            if (manualInFlight) {
                LogManager.log("AutoLockService", "수동 " + act + " · 직전 명령 진행 중 · 무시");
                runOnUiThread(() -> btn.setEnabled(true));
                return;
            }
            // Only attempt 0 claims the flag, and retries inherit it.
            manualInFlight = true;
        }
        LogManager.log("AutoLockService", "수동 화면 · " + act + " 버튼" + (attempt > 0 ? " (재시도 " + attempt + ")" : ""));
        BydVehicleService svc = BydServiceHolder.getInstance();
        // Without a service, the flag is released and the button re-enabled, but no text or
        // notification explains why.
        if (svc == null) { manualInFlight = false; runOnUiThread(() -> btn.setEnabled(true)); return; }
        BydApiCallback<Boolean> cb = new BydApiCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                manualInFlight = false;
                // A null result counts as failure.
                boolean ok = Boolean.TRUE.equals(result);
                LogManager.log("AutoLockService", "수동 " + act + " · " + (ok ? "성공" : "실패"));
                if (ok) {
                    // Command accepted → show the new lock state right away and refresh the notification.
                    AutoLockForegroundService.sLastKnownLock = unlock
                            ? VehicleStatus.LockState.UNLOCKED : VehicleStatus.LockState.LOCKED;
                    // On success the cache is updated to the commanded state with the current time
                    // before any fetch, and the service is told to redraw its notification.
                    AutoLockForegroundService.sLastKnownStatusMs = System.currentTimeMillis();
                    sendBroadcast(new Intent(AutoLockForegroundService.ACTION_REFRESH_NOTIF)
                            .setPackage(getPackageName()));
                }
                runOnUiThread(() -> {
                    btn.setEnabled(true);
                    showActionNotification(unlock, ok, null);
                    binding.tvLastApiCall.setText(ok ? getString(unlock ? R.string.toast_unlock_success : R.string.toast_lock_success)
                            : getString(unlock ? R.string.toast_unlock_failed : R.string.toast_lock_failed));
                    if (ok) {
                        // Re-read the cache now and fetch the vehicle status again in 30 s.
                        pullServiceStatus();
                        // A full status fetch is scheduled 30 s later to confirm the assumed
                        // state. Its attempt 0 is dropped if another status fetch still holds the
                        // flag then.
                        LogManager.log("AutoLockService", "명령 직후 상태 확인 30초 예약");
                        new android.os.Handler(android.os.Looper.getMainLooper())
                                .postDelayed(() -> fetchAndShowVehicleStatus(), 30_000);
                    }
                });
            }
            @Override
            public void onError(String msg, Exception ex) {
                // 6024 = BYD still processing the previous command; 1033 = BYD server busy.
                // Both get up to three automatic retries.
                boolean rate = msg != null && (msg.contains("1033") || msg.contains("네트워크가 사용 중"));
                // Messages containing 6024 or a busy marker count as retryable, while any other
                // error, or a null message, fails at once.
                boolean busy = msg != null && (msg.contains("6024") || rate);
                if (busy && attempt < 3) {
                    // Busy-server errors wait 10 s and 6024 waits 6 s. Attempts 1, 2 and 3 are
                    // retries, so at most four calls are sent, and the button stays disabled until
                    // the last one ends.
                    long delay = rate ? 10_000 : 6_000;
                    String why = rate ? "BYD 서버 혼잡(1033)" : "BYD가 직전 명령 처리 중(6024)";
                    LogManager.log("AutoLockService", "수동 " + act + " · " + why + " · " + (delay / 1000) + "초 후 자동 재시도(" + (attempt + 1) + ")");
                    runOnUiThread(() -> binding.tvLastApiCall.setText(why + " · 잠시 후 자동 재시도…"));
                    new android.os.Handler(android.os.Looper.getMainLooper())
                            .postDelayed(() -> manualControl(unlock, vin, pin, attempt + 1), delay);
                    return;
                }
                // Final failure: the flag is released, the button re-enabled and a failure
                // notification shown with the server message.
                manualInFlight = false;
                LogManager.log("AutoLockService", "수동 " + act + " · 실패 · " + msg);
                runOnUiThread(() -> { btn.setEnabled(true); showActionNotification(unlock, false, msg);
                    binding.tvLastApiCall.setText(getString(unlock ? R.string.status_unlock_error : R.string.status_lock_error, msg)); });
            }
        };
        // The same callback, with its captured attempt number, serves both directions.
        if (unlock) {
            svc.unlock(vin, pin, cb);
        } else {
            svc.lock(vin, pin, cb);
        }
    }

    private void setupManualControls() {
        binding.btnManualUnlock.setOnClickListener(v -> {
            String vin = getTargetVin();
            String pin = storageManager.getPin();
            // A missing VIN or PIN only shows a toast. The button is never disabled, so nothing
            // needs re-enabling.
            if (vin == null || pin == null) { Toast.makeText(this, getString(R.string.toast_config_incomplete), Toast.LENGTH_SHORT).show(); return; }
            // The button stays disabled while the command is in flight.
            binding.btnManualUnlock.setEnabled(false);
            binding.tvLastApiCall.setText(getString(R.string.status_sending_unlock));
            manualControl(true, vin, pin, 0);
        });

        binding.btnManualLock.setOnClickListener(v -> {
            String vin = getTargetVin();
            String pin = storageManager.getPin();
            if (vin == null || pin == null) { Toast.makeText(this, getString(R.string.toast_config_incomplete), Toast.LENGTH_SHORT).show(); return; }
            // The button stays disabled while the command is in flight.
            binding.btnManualLock.setEnabled(false);
            binding.tvLastApiCall.setText(getString(R.string.status_sending_lock));
            manualControl(false, vin, pin, 0);
        });

        binding.btnAcToggle.setOnClickListener(v -> {
            String vin = getTargetVin();
            String pin = storageManager.getPin();
            if (vin == null || pin == null) { Toast.makeText(this, getString(R.string.toast_config_incomplete), Toast.LENGTH_SHORT).show(); return; }

            binding.btnAcToggle.setEnabled(false);
            LogManager.log("AutoLockService", "수동 화면 · 에어컨 " + (isAcRunning ? "끄기" : "켜기") + " 버튼");
            BydVehicleService service = BydServiceHolder.getInstance();
            if (service == null) { binding.btnAcToggle.setEnabled(true); return; }

            // The AC button's action depends on isAcRunning, which may lag behind the real vehicle
            // until a fetched status carries climate info.
            if (!isAcRunning) {
                double temp = storageManager.getAcTargetTemp();
                int windLvl = storageManager.getAcWindLevel();
                // A wind level of 0 is sent as null instead of 0.
                Integer windLvlObj = windLvl > 0 ? windLvl : null;
                int cycleMode = storageManager.getAcCycleMode();

                binding.tvAcStatus.setText(getString(R.string.status_sending_ac_start));
                // The run time comes from the service's AC_MINUTES constant, so manual and
                // automatic starts use the same length.
                service.startClimate(vin, temp, AutoLockForegroundService.AC_MINUTES, cycleMode, windLvlObj, pin, new BydApiCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean result) {
                        LogManager.log("AutoLockService", "수동 에어컨 켜기 · " + (Boolean.TRUE.equals(result) ? "성공" : "실패"));
                        runOnUiThread(() -> {
                            binding.btnAcToggle.setEnabled(true);
                            if (Boolean.TRUE.equals(result)) {
                                // A successful start updates only the button's state. The vehicle
                                // card's AC value changes only through a fetched status.
                                isAcRunning = true;
                                binding.btnAcToggle.setText(getString(R.string.btn_stop_ac));
                                binding.tvAcStatus.setText(getString(R.string.ac_status_running, String.format(Locale.getDefault(), "%.1f", temp)));
                                Toast.makeText(MainActivity.this, getString(R.string.toast_ac_start), Toast.LENGTH_SHORT).show();
                            } else {
                                binding.tvAcStatus.setText(getString(R.string.status_ac_start_failed));
                                Toast.makeText(MainActivity.this, getString(R.string.status_ac_start_failed), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    @Override
                    public void onError(String msg, Exception ex) {
                        LogManager.log("AutoLockService", "수동 에어컨 · 실패 · " + msg);
                        runOnUiThread(() -> {
                            binding.btnAcToggle.setEnabled(true);
                            binding.tvAcStatus.setText(getString(R.string.status_ac_error, msg));
                            Toast.makeText(MainActivity.this, getString(R.string.status_ac_error, msg), Toast.LENGTH_SHORT).show();
                        });
                    }
                });
            } else {
                binding.tvAcStatus.setText(getString(R.string.status_sending_ac_stop));
                service.stopClimate(vin, pin, new BydApiCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean result) {
                        LogManager.log("AutoLockService", "수동 에어컨 끄기 · " + (Boolean.TRUE.equals(result) ? "성공" : "실패"));
                        runOnUiThread(() -> {
                            binding.btnAcToggle.setEnabled(true);
                            if (Boolean.TRUE.equals(result)) {
                                // A successful stop lets the next tap send a start again.
                                isAcRunning = false;
                                binding.btnAcToggle.setText(getString(R.string.btn_start_ac));
                                binding.tvAcStatus.setText(getString(R.string.ac_status_stopped));
                                Toast.makeText(MainActivity.this, getString(R.string.toast_ac_stop), Toast.LENGTH_SHORT).show();
                            } else {
                                binding.tvAcStatus.setText(getString(R.string.status_ac_stop_failed));
                                Toast.makeText(MainActivity.this, getString(R.string.status_ac_stop_failed), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    @Override
                    public void onError(String msg, Exception ex) {
                        LogManager.log("AutoLockService", "수동 에어컨 · 실패 · " + msg);
                        runOnUiThread(() -> {
                            binding.btnAcToggle.setEnabled(true);
                            binding.tvAcStatus.setText(getString(R.string.status_ac_error, msg));
                            Toast.makeText(MainActivity.this, getString(R.string.status_ac_error, msg), Toast.LENGTH_SHORT).show();
                        });
                    }
                });
            }
        });
    }

    private void setupSettingsShortcuts() {
        binding.btnSettingsAuth.setOnClickListener(v -> {
            Intent intent = new Intent(this, SettingAuthActivity.class);
            startActivity(intent);
        });

        binding.btnSettingsBluetooth.setOnClickListener(v -> {
            Intent intent = new Intent(this, SettingBluetoothActivity.class);
            startActivity(intent);
        });
        
        // The button and the drawer row share one listener and open the same log screen.
        View.OnClickListener viewLogs = v -> {
            Intent intent = new Intent(this, com.cyvovik.bydautolock.ui.LogActivity.class);
            startActivity(intent);
        };
        binding.btnViewLogs.setOnClickListener(viewLogs);
        binding.rowViewLogs.setOnClickListener(viewLogs);

        // All logs are read on a background thread, and the share sheet opens on the UI thread.
        View.OnClickListener shareLogs = v -> new Thread(() -> {
            List<com.cyvovik.bydautolock.log.LogEntry> allLogs =
                    com.cyvovik.bydautolock.log.LogDatabaseHelper.getInstance(this).getAllLogs();
            runOnUiThread(() ->
                    com.cyvovik.bydautolock.log.LogExporter.shareAsTxt(this, allLogs, "전체"));
        }).start();
        binding.rowShareLogs.setOnClickListener(shareLogs);
        binding.btnShareLogs.setOnClickListener(shareLogs);

        // 피드백 버튼
        View.OnClickListener openFeedback = v -> {
            // Opens an external page in a browser. Any failure to start it, including no browser
            // being present, shows a toast.
            try {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://open.kakao.example/o/feedback"));
                startActivity(browserIntent);
            } catch (Exception e) {
                Toast.makeText(this, "링크를 열 수 없습니다.", Toast.LENGTH_SHORT).show();
            }
        };
        binding.rowFeedback.setOnClickListener(openFeedback);
        binding.btnFeedback.setOnClickListener(openFeedback);
        
        // 소식통 버튼
        View.OnClickListener openNews = v -> {
            // Each tap, from the row or the button, calls UpdateChecker with this activity.
            UpdateChecker.check(this);
        };
        binding.rowNews.setOnClickListener(openNews);
        binding.btnNews.setOnClickListener(openNews);
    }

    private void setupBatteryWarning() {
        // Tries the per-app exemption dialog first, then the general settings list, then a toast.
        // showBanner later puts its own listener on this same button, replacing this one.
        binding.btnFixBattery.setOnClickListener(v -> {
            try {
                Intent intent = new Intent();
                intent.setAction(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(intent);
            } catch (Exception e) {
                try {
                    Intent intent = new Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                    startActivity(intent);
                } catch (Exception e1) {
                    Toast.makeText(this, "Could not open battery settings", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void checkBatteryOptimization() {
        // Shows the warning only when the app is not exempt. A missing PowerManager hides it.
        android.os.PowerManager pm = (android.os.PowerManager) getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            boolean isIgnoring = pm.isIgnoringBatteryOptimizations(getPackageName());
            binding.layoutBatteryWarning.setVisibility(isIgnoring ? View.GONE : View.VISIBLE);
        } else {
            binding.layoutBatteryWarning.setVisibility(View.GONE);
        }
    }

    private boolean hasForegroundLocationPermission() {
        // Only fine location is checked, so coarse-only approval still leaves the critical banner
        // in place.
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Posts a heads-up notification for a manual command's result on the service's alert channel.
     */
    private void showActionNotification(boolean unlock, boolean success, String detail) {
        // The title says unlock or lock with success or failure. The failure text adds the server
        // detail in parentheses when it is not empty.
        String title = (unlock ? "잠금해제" : "잠금") + (success ? " 성공!" : " 실패");
        String text = success
                ? (unlock ? "차량 문이 열렸습니다." : "차량 문이 잠겼습니다.")
                : ((unlock ? "문 열기에 실패했습니다." : "문 잠금에 실패했습니다.") + (detail != null && !detail.isEmpty() ? " (" + detail + ")" : ""));
        // 성공: 카테고리 status + 8초 후 자동 소멸.
        // 실패: err, 자동 소멸 없음.
        android.app.Notification notification = new NotificationCompat.Builder(this, AutoLockForegroundService.ALERT_CHANNEL)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(success ? NotificationCompat.CATEGORY_STATUS : NotificationCompat.CATEGORY_ERROR)
                .setAutoCancel(true)
                .setTimeoutAfter(success ? 8000 : 0)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .build();
        // Without a NotificationManager, nothing is posted and no error is shown.
        android.app.NotificationManager nm = (android.app.NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            // The service may never have run (service off), so the channel is made here too.
            AutoLockForegroundService.createAlertChannel(nm);
            // Unlock uses NOTIF_ID + 1 and lock uses NOTIF_ID + 2, so a repeat command replaces
            // its own earlier result instead of stacking.
            nm.notify(AutoLockForegroundService.NOTIF_ID + (unlock ? 1 : 2), notification);
            if (success) {
                // A success also removes the service's failure notification for the same
                // direction. The failure timeout of 0 means no automatic dismissal.
                nm.cancel(unlock ? AutoLockForegroundService.FAIL_UNLOCK_ID : AutoLockForegroundService.FAIL_LOCK_ID);
            }
        }
    }

    private void ensureRuntimePermissions() {
        // Collects only permissions not yet granted, gated by API level: Bluetooth scan/connect
        // from 31, notifications from 33, activity recognition from 29.
        List<String> perms = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) perms.add(Manifest.permission.BLUETOOTH_SCAN);
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) perms.add(Manifest.permission.BLUETOOTH_CONNECT);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) perms.add(Manifest.permission.ACCESS_FINE_LOCATION);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) perms.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) perms.add(Manifest.permission.POST_NOTIFICATIONS);
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(this, Manifest.permission.ACTIVITY_RECOGNITION) != PackageManager.PERMISSION_GRANTED) {
            perms.add(Manifest.permission.ACTIVITY_RECOGNITION);
        }
        
        // All missing permissions are asked for in one system dialog with request code 9930.
        // Nothing is requested when the list is empty.
        if (!perms.isEmpty()) ActivityCompat.requestPermissions(this, perms.toArray(new String[0]), 9930);
    }

    /**
     * 배터리 최적화 제외가 되어 있지 않으면 시스템 요청 다이얼로그를 띄운다.
     */
    private void autoRequestBatteryWhitelist() {
        // Opens the system exemption dialog only when the app is not exempt yet. A failure to
        // start it is swallowed.
        try {
            android.os.PowerManager pm = (android.os.PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm != null && !pm.isIgnoringBatteryOptimizations(getPackageName())) {
                Intent intent = new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(intent);
            }
        } catch (Exception e) {
            // Ignore if unavailable
        }
    }

    /** Request fine and coarse location (from the health banner's button). */
    private void requestForegroundLocation() {
        // Asks for both location permissions together so the user can pick precise or approximate
        // in one dialog.
        ActivityCompat.requestPermissions(this,
                new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                }, LOCATION_PERMISSION_REQUEST_CODE);
    }

    /** Restart the background service if it is enabled. */
    private void restartServiceIfRunning() {
        // Does nothing when the service is disabled, so switching vehicles never starts a stopped
        // service.
        if (storageManager.isServiceEnabled()) {
            Intent serviceIntent = new Intent(this, AutoLockForegroundService.class);
            // Stops and then starts again, so a running service restarts and reads the newly
            // selected VIN.
            stopService(serviceIntent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(serviceIntent);
            else startService(serviceIntent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results are not handled here. The health banner reflects new grants the next time
        // onResume runs.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Set while code itself changes the master or sub-toggles, so their listeners ignore those
     * changes instead of writing them back and calling applyMaster again.
     */
    private boolean syncingToggles = false;

    private void updateBluetoothWarningUI(boolean isEnabled) {
        // Bluetooth off only warns while the service is enabled. Otherwise the text shows
        // monitoring, active or inactive from the stored flag and the service snapshot.
        if (!isEnabled && storageManager.isServiceEnabled()) {
            binding.tvServiceDesc.setText(getString(R.string.bt_disabled_warning));
            binding.tvServiceDesc.setTextColor(ContextCompat.getColor(this, R.color.byd_warn));
        } else {
            binding.tvServiceDesc.setTextColor(ContextCompat.getColor(this, R.color.byd_t2));
            if (storageManager.isServiceEnabled()) {
                // The snapshot is read straight from the service class, so the device name can
                // show before the first listener callback arrives.
                AutoLockForegroundService.ServiceStateSnapshot state = AutoLockForegroundService.getCurrentState();
                if (state.isRunning) {
                    binding.tvServiceDesc.setText(getString(R.string.service_monitoring, state.targetDeviceName != null ? state.targetDeviceName : "Unknown"));
                } else {
                    binding.tvServiceDesc.setText(getString(R.string.service_active));
                }
            } else {
                binding.tvServiceDesc.setText(getString(R.string.service_inactive));
            }
        }
    }

    /**
     * Sets up the vehicle switcher card if multiple car VINs are bound to the account.
     */
    private void setupVehicleSwitcher() {
        // The card is hidden when no VINs are stored, and getTargetVin then has nothing to fall
        // back on either.
        String vins = storageManager.getVins();
        if (vins == null || vins.isEmpty()) {
            binding.layoutVehicleCard.setVisibility(View.GONE);
            return;
        }

        String[] vinArray = vins.split(",");
        // One VIN needs no switcher, because getTargetVin already falls back to it.
        if (vinArray.length <= 1) {
            // Single-vehicle account: no need to show the card
            binding.layoutVehicleCard.setVisibility(View.GONE);
            return;
        }

        // Multi-vehicle account: show the card
        binding.layoutVehicleCard.setVisibility(View.VISIBLE);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, vinArray);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        binding.spSelectedVin.setAdapter(adapter);

        // Select the currently active vehicle
        String currentSelectedVin = storageManager.getSelectedVin();
        // Defaults to the first entry when the stored VIN is null or not in the list.
        int selectedIndex = 0;
        for (int i = 0; i < vinArray.length; i++) {
            if (vinArray[i].equals(currentSelectedVin)) {
                selectedIndex = i;
                break;
            }
        }
        binding.spSelectedVin.setSelection(selectedIndex);

        binding.spSelectedVin.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
                // Acts only when the chosen VIN differs from the stored one. Re-selecting the
                // current vehicle does not restart the service.
                String oldVin = storageManager.getSelectedVin();
                String newVin = vinArray[position];
                // When no VIN is stored yet, the first selection event differs from null, so it
                // saves that VIN and restarts an enabled service.
                if (!newVin.equals(oldVin)) {
                    // Save new VIN to StorageManager
                    storageManager.setSelectedVin(newVin);
                    
                    Toast.makeText(MainActivity.this, "Active vehicle switched to: " + newVin, Toast.LENGTH_SHORT).show();
                    
                    // Restart the background service if it is enabled so it tracks the new car
                    restartServiceIfRunning();
                }
            }

            @Override
            public void onNothingSelected(android.widget.AdapterView<?> parent) {}
        });
    }
}
