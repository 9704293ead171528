/*
 * Covers the threshold screen's two sliders, whose progress maps to dBm through offsets of 95 for
 * unlock and 110 for lock. The first test checks the gap rule between the two values on both Save
 * and Back, and that storing a pair with the service enabled stops and restarts the service. Each
 * step reopens the screen, so every open also checks that the sliders start on the pair the
 * previous step left stored. The second test checks that a denied permission request is not
 * repeated when the screen resumes.
 */
package com.cyvovik.bydautolock.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;

import com.cyvovik.bydautolock.MainActivity;
import com.cyvovik.bydautolock.databinding.ActivitySettingThresholdBinding;
import com.cyvovik.bydautolock.storage.StorageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** The sliders, the gap rule on save and back, the restart of an enabled service. */
@RunWith(RobolectricTestRunner.class)
public class SettingThresholdActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This StorageManager is built on the same application the activity uses, so both see the same
     * stored values.
     */
    private final StorageManager sm = new StorageManager(app);
    private SettingThresholdActivity a;
    private ActivitySettingThresholdBinding b;

    /** Opens the screen on the stored pair, then moves the sliders to unlock / lock dBm. */
    private void open(int unlock, int lock) {
        a = Robolectric.buildActivity(SettingThresholdActivity.class).setup().get();
        b = ActivitySettingThresholdBinding.bind(((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0));
        // The sliders must start on the stored pair: for example, -60 unlock shows as progress 35
        // and -90 lock shows as progress 20.
        assertEquals((sm.getUnlockRssi() + 95) + "/" + (sm.getLockRssi() + 110), b.sbUnlock.getProgress() + "/" + b.sbLock.getProgress());
        b.sbUnlock.setProgress(unlock + 95);
        // For example, unlock -80 becomes progress 15 and lock -85 becomes progress 25; the labels
        // must show the dBm values again.
        b.sbLock.setProgress(lock + 110);
        assertEquals(unlock + "/" + lock, b.tvUnlockVal.getText() + "/" + b.tvLockVal.getText());
    }

    /** Closed into the main screen with this pair stored, the service restarted or not. */
    private void assertBack(int unlock, int lock, boolean restarted) {
        assertEquals(unlock + "/" + lock, sm.getUnlockRssi() + "/" + sm.getLockRssi());
        // A restart appears as one stopped service plus one started service; when nothing was
        // stored, both queues stay empty.
        assertEquals(restarted, shadowOf(app).getNextStoppedService() != null);
        assertEquals(restarted, shadowOf(app).getNextStartedService() != null);
        Intent i = shadowOf(a).getNextStartedActivity();
        // Every exit finishes the screen and returns to the main screen with
        // FLAG_ACTIVITY_CLEAR_TOP set.
        assertTrue(a.isFinishing() && (i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
    }

    @Test
    public void gapRuleGuardsSaveAndBackAndStoringRestartsTheService() {
        // The service is enabled, so any pair that gets stored should trigger a restart.
        sm.setServiceEnabled(true);
        sm.setUnlockRssi(-60);
        sm.setLockRssi(-90);
        open(-80, -85); // 5 dB apart: too narrow
        assertEquals(View.VISIBLE, b.tvHysteresisWarning.getVisibility());
        b.btnSave.performClick();
        // Save with only 5 dB between the values shows the gap toast and keeps the screen open.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("해제 임계값이"));
        assertFalse(a.isFinishing());
        a.onBackPressed();
        // Back with a pair that is too narrow still returns to the main screen, but the old
        // -60/-90 stays stored and nothing restarts.
        assertBack(-60, -90, false);

        // A gap of 6 dB passes, so the warning hides and Back stores the pair.
        open(-79, -85); // 6 dB apart
        assertEquals(View.GONE, b.tvHysteresisWarning.getVisibility());
        a.onBackPressed();
        assertBack(-79, -85, true);

        open(-65, -100);
        b.btnSave.performClick();
        // A 35 dB gap passes, and Save stores the pair and restarts the service.
        assertBack(-65, -100, true);
    }

    @Test
    public void deniedScanPermissionIsNotAskedAgainWhenTheDialogCloses() {
        var ctl = Robolectric.buildActivity(SettingThresholdActivity.class).setup();
        var asked = shadowOf(ctl.get()).getLastRequestedPermission();
        // The screen asks for permissions during setup, using request code 102.
        assertEquals(102, asked.requestCode);
        // Pausing first matches the device order of events, where the dialog covers the screen
        // before the result arrives.
        ctl.pause(); // the dialog covers the screen, the denial arrives, then the screen resumes
        int[] denied = new int[asked.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        ctl.get().onRequestPermissionsResult(102, asked.requestedPermissions, denied);
        ctl.resume();
        // assertSame proves no new permission request was recorded after the resume.
        assertSame(asked, shadowOf(ctl.get()).getLastRequestedPermission());
    }
}
