/*
 * Drives the account screen end to end against a CloudStub that holds two VINs, started fresh
 * before each test and stopped after it. One test checks the success path: Europe is chosen, and
 * the region, account, PIN, tokens and VIN list are stored. The first VIN becomes selected, the
 * shared service holder is updated, and the device screen opens because no device is stored. The
 * other test checks that an empty PIN is refused before any network call, and that a wrong
 * password fails without saving or navigating.
 */
package com.cyvovik.bydautolock.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.cyvovik.bydautolock.R;
import com.cyvovik.bydautolock.TestCloud;
import com.cyvovik.bydautolock.bydapi.BydServiceHolder;
import com.cyvovik.bydautolock.databinding.ActivitySettingAuthBinding;
import com.cyvovik.bydautolock.storage.StorageManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.CloudStub;

/** The account screen signs in against the cloud stand-in, or refuses. */
@RunWith(RobolectricTestRunner.class)
public class SettingAuthActivityTest {

    private CloudStub cloud;

    @Before
    public void setUp() throws Exception {
        // Two VINs let the test check both the comma-joined list and the rule that the first VIN
        // is selected.
        cloud = TestCloud.start("VIN0001,VIN0002");
    }

    @After
    public void tearDown() {
        // Each test starts its own stub on a free port, so stopping it here keeps one test's
        // server from outliving that test.
        cloud.stop();
    }

    private static ActivitySettingAuthBinding fill(SettingAuthActivity a, String user, String pwd, String pin) {
        // The inflated layout root is the first child of the content frame. Binding it again
        // yields the same view objects the activity holds, so text set here is what testConnection
        // reads.
        ActivitySettingAuthBinding b = ActivitySettingAuthBinding.bind(
                ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0));
        b.etUsername.setText(user);
        b.etPassword.setText(pwd);
        b.etPin.setText(pin);
        return b;
    }

    @Test
    public void goodInputSignsInStoresAllAndOpensDeviceScreen() {
        SettingAuthActivity a = Robolectric.buildActivity(SettingAuthActivity.class).setup().get();
        ActivitySettingAuthBinding b = fill(a, TestCloud.USER, TestCloud.PASSWORD, TestCloud.PIN);
        // Position 1 maps to "EU" through REGION_CODES, which is the value the assertions expect
        // in storage.
        b.spRegion.setSelection(1); // Europe

        b.btnTestConnection.performClick();
        // Login and VIN fetch report back through runOnUiThread, so the main looper must be idled
        // until save() calls finish().
        TestCloud.await(a::isFinishing);

        StorageManager sm = new StorageManager(a);
        assertEquals("EU", sm.getRegion());
        assertTrue(sm.hasCredentials());
        assertEquals(TestCloud.PIN, sm.getPin());
        assertNotNull(sm.getUserId());
        assertNotNull(sm.getSignToken());
        assertNotNull(sm.getEncryToken());
        assertEquals("VIN0001,VIN0002", sm.getVins());
        // Nothing was selected before, so save() picks the first VIN of the list.
        assertEquals("VIN0001", sm.getSelectedVin());
        assertEquals(TestCloud.USER, BydServiceHolder.getUsername());
        assertEquals(TestCloud.PIN, BydServiceHolder.getControlPin());
        // save() reads the tokens from the service that BydServiceHolder.init just built, so the
        // stored token and the holder's token must match.
        assertEquals(sm.getSignToken(), BydServiceHolder.getInstance().getSignToken());

        // No device MAC is stored, so save() routes to the device screen instead of the main
        // screen.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(SettingBluetoothActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void emptyPinAndWrongPasswordAreRefused() {
        SettingAuthActivity a = Robolectric.buildActivity(SettingAuthActivity.class).setup().get();
        ActivitySettingAuthBinding b = fill(a, TestCloud.USER, TestCloud.PASSWORD, "");
        b.btnTestConnection.performClick();
        assertEquals(a.getString(R.string.toast_pin_required), String.valueOf(b.tilPin.getError()));
        // The empty-PIN check returns before the overlay is shown, so no network call was made.
        assertEquals(View.GONE, b.layoutProgressOverlay.getVisibility());

        b.etPin.setText(TestCloud.PIN);
        b.etPassword.setText("wrong");
        b.btnTestConnection.performClick();
        // testConnection clears every field error first, so the earlier PIN error is gone once the
        // PIN is filled in.
        assertNull(b.tilPin.getError());
        // fail() hides the overlay only after the login error has come back on the UI thread.
        TestCloud.await(() -> b.layoutProgressOverlay.getVisibility() == View.GONE);

        assertEquals(a.getString(R.string.toast_auth_failed), ShadowToast.getTextOfLatestToast());
        // fail() leaves the inputs untouched, so the user can correct the password in place.
        assertEquals("wrong", b.etPassword.getText().toString());
        StorageManager sm = new StorageManager(a);
        // save() runs only after both login and the VIN fetch succeed, so neither attempt stored
        // anything.
        assertNull(sm.getUsername());
        assertNull(sm.getSignToken());
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
