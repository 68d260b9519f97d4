/*
 * Checks how the main screen starts. It covers the date line and which buttons work before any
 * read, the red warning when the Bluetooth permission is missing, what granting it later does, and
 * the toast and finish on a device without Bluetooth.
 */
package com.mg.zs.mgzsev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The main screen starts. */
public class MainScreenTest extends CarTest {

    @Test
    public void opensWithDateLineAndButtons() {
        pairCar();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The date line uses the default locale in day-month-year order, so the expected text is
        // built the same way.
        String today = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(new Date());
        assertEquals("D-M-Y : " + today, ((TextView) main.findViewById(R.id.txtDate)).getText().toString());
        // The dashboard button stays disabled until the car has been read; startConnected waits
        // for it to turn on.
        assertFalse(main.dashboardButton.isEnabled());
        assertTrue(main.sohButton.isEnabled());
        assertTrue(main.findViewById(R.id.btn_other).isEnabled());
    }

    @Test
    public void withoutBluetoothPermissionTheStatusShowsTheRedWarning() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        drive(6000, () -> false);

        TextView status = main.findViewById(R.id.connected_status_text);
        assertEquals("Please Allow Bluetooth Permission Before!!!", status.getText().toString());
        assertEquals(Color.RED, status.getCurrentTextColor());
        assertTrue(AppState.connection == null);

        // the user grants the permission in the dialog shown at start
        pairCar();
        // Granting BLUETOOTH_CONNECT through the result callback creates the connection, and the
        // devices menu then opens the list with request code 2.
        main.onRequestPermissionsResult(0, new String[]{Manifest.permission.BLUETOOTH_CONNECT},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(AppState.connection != null);
        shadowOf(main).clickMenuItem(R.id.menu_devices);
        assertEquals(2, shadowOf(main).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void withoutBluetoothAdapterTheToastShowsAndTheScreenCloses() {
        pairCar();
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // Only create runs, because the screen finishes right there and the later lifecycle steps
        // are never driven.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();

        assertEquals(controller.get().getString(R.string.bt_not_available), ShadowToast.getTextOfLatestToast());
        assertTrue(controller.get().isFinishing());
    }
}
