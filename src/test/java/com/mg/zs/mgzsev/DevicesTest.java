package com.mg.zs.mgzsev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Choosing the adapter in the device list. */
public class DevicesTest extends CarTest {

    /**
     * Builds the row's view from the adapter and calls the list's click listener directly, with
     * the row as both position and id, as a tap on that row would.
     */
    private static void tap(OBD2MonitorDevicesActivity list, android.widget.ListView view, int row) {
        View item = view.getAdapter().getView(row, null, view);
        view.getOnItemClickListener().onItemClick(view, item, row, row);
    }

    @Test
    public void aPickedAdapterIsConnectedToAndSaved() {
        pairCar();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        shadowOf(main).clickMenuItem(R.id.menu_devices);
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // Request code 2 is the code the main screen starts the list with. receiveResult below is
        // given the same request intent so that the result reaches the main screen.
        assertEquals(2, request.requestCode);
        OBD2MonitorDevicesActivity list = Robolectric.buildActivity(OBD2MonitorDevicesActivity.class, request.intent).setup().get();
        // Each paired row is the device name and its address on two lines. The tap hands back only
        // the address, under device_address.
        assertEquals("OBDII\n00:1D:A5:68:98:8B", list.pairedAdapter.getItem(0));

        tap(list, list.pairedList, 0);
        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        Intent picked = shadowOf(list).getResultIntent();
        assertEquals("00:1D:A5:68:98:8B", picked.getStringExtra("device_address"));

        // Feeding the result back makes the main screen save the address under mac_address and
        // connect. The wait holds until the link's state is 3 and the device name is set.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, picked);
        assertEquals("00:1D:A5:68:98:8B", main.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE)
                .getString("mac_address", null));
        assertTrue(drive(5000, () -> AppState.connection.state == 3 && "OBDII".equals(AppState.deviceName)));
    }

    @Test
    public void emptyListsShowNoneRowsAndScanListsFoundDevices() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        OBD2MonitorDevicesActivity list = Robolectric.buildActivity(OBD2MonitorDevicesActivity.class).setup().get();
        // With nothing paired the list holds a single placeholder row. That row carries no
        // address, so tapping it gives the error toast.
        assertEquals("None paired", list.pairedAdapter.getItem(0));
        tap(list, list.pairedList, 0);
        assertEquals("MAC Address ERROR!!!", ShadowToast.getTextOfLatestToast());

        list.findViewById(R.id.button_scan).performClick();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        assertEquals(View.VISIBLE, list.newDevicesTitle.getVisibility());
        // With nothing found, the discovery-finished broadcast adds the None found row. The short
        // drive lets the main looper deliver the broadcast before the check.
        list.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        drive(100, () -> false);
        assertEquals("None found", list.newDevicesAdapter.getItem(0));

        BluetoothDevice found = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:10:CC:4F:36:03");
        shadowOf(found).setName("OBD");
        // A found device's row carries its name, a fixed label and its address. It is added after
        // the None found row, so it sits at index 1.
        list.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        drive(100, () -> false);
        assertEquals("OBD - NEXPEAK NX101 Pro\n00:10:CC:4F:36:03", list.newDevicesAdapter.getItem(1));
    }

    @Test
    public void aDeviceFoundAfterTheConnectPermissionIsGrantedLaterIsPicked() {
        // The connect permission is not granted here, so creating the screen raises the permission
        // toast.
        OBD2MonitorDevicesActivity list = Robolectric.buildActivity(OBD2MonitorDevicesActivity.class).setup().get();
        assertEquals("Issue with BLUETOOTH_CONNECT permission", ShadowToast.getTextOfLatestToast());

        pairCar();
        list.findViewById(R.id.button_scan).performClick();
        list.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE,
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:10:CC:4F:36:03")));
        drive(100, () -> false);
        // The device found by this scan is row 0, because no None found row was added before it;
        // tapping it returns its address.
        tap(list, list.newDevicesList, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        assertEquals("00:10:CC:4F:36:03", shadowOf(list).getResultIntent().getStringExtra("device_address"));
    }
}
