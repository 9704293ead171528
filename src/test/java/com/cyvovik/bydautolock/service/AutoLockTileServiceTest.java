/*
 * Drives the quick settings tile service directly. onStartListening reads the stored switch into
 * the tile state, starting from inactive. Each click flips the stored switch, starts or stops the
 * foreground service, and sets the tile. The loop checks on, then off, in that order.
 */
package com.cyvovik.bydautolock.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.service.quicksettings.Tile;

import com.cyvovik.bydautolock.storage.StorageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The tile toggles the stored switch and the service, and shows the state. */
@RunWith(RobolectricTestRunner.class)
public class AutoLockTileServiceTest {
    @Test
    public void clickTogglesSwitchServiceAndTile() {
        Application app = RuntimeEnvironment.getApplication();
        StorageManager sm = new StorageManager(app);
        AutoLockTileService tile = Robolectric.buildService(AutoLockTileService.class).create().get();
        tile.onStartListening();
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        for (boolean on : new boolean[]{true, false}) {
            tile.onClick();
            assertEquals(on, sm.isServiceEnabled());
            // Switching on is checked in the started-service queue and switching off in the
            // stopped-service queue. Both must name the foreground service.
            assertEquals(AutoLockForegroundService.class.getName(), (on ? shadowOf(app).getNextStartedService()
                    : shadowOf(app).getNextStoppedService()).getComponent().getClassName());
            assertEquals(on ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE, tile.getQsTile().getState());
        }
        // The switch is changed outside the tile, so the tile only shows it after the next
        // onStartListening.
        sm.setServiceEnabled(true); // switched on in the app
        tile.onStartListening();
        assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());
    }
}
