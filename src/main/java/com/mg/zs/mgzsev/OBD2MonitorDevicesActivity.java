/*
 * Lets the user pick a Bluetooth device and returns its address to MainActivity. It lists bonded
 * devices and, on request, starts discovery so that nearby unbonded devices are added to a second
 * list. The result defaults to 0 and becomes RESULT_OK with a device_address extra only after a
 * valid row is clicked. Each row is "name\naddress", and the click listener recovers the address
 * as the row's last 17 characters. One receiver, registered for two broadcasts in onCreate and
 * unregistered in onDestroy, fills the discovered list and adds its empty placeholder.
 */
package com.mg.zs.mgzsev;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.Set;

/**
 * Suppresses lint's permission warnings for the whole class; the code instead checks permissions
 * at runtime before scanning, listing and connecting.
 */
@SuppressLint("MissingPermission")
public class OBD2MonitorDevicesActivity extends Activity {
///////////////////////////////////////

    public TextView newDevicesTitle = null;
    /**
     * Made visible in onCreate only when at least one bonded device exists.
     */
    public TextView pairedDevicesTitle = null;
    public ListView pairedList = null;
    public ListView newDevicesList = null;

    /**
     * Constants.
     **/
    static final int NO_RESULT_CODE = 0;

    /**
     * Array Adapters.
     **/
    public ArrayAdapter<String> pairedAdapter;
    /**
     * Filled by DeviceFoundReceiver, with a placeholder row added if discovery ends with nothing
     * found.
     */
    public ArrayAdapter<String> newDevicesAdapter;

    /**
     * One instance serves both broadcast filters, so onDestroy can unregister it with a single
     * call.
     */
    public final DeviceFoundReceiver deviceFoundReceiver = new DeviceFoundReceiver();
    /**
     * Shared by both lists, so either list returns the clicked row's address the same way.
     */
    public DeviceClickListener itemClickListener = new DeviceClickListener();

    /**
     * Bluetooth Connectivity.
     **/
    @SuppressLint("MissingPermission")
    public BluetoothAdapter bluetoothAdapter;

///////////////////////////////////////

    /**
     * Called when the activity starts.
     * Sets up bluetooth.
     **/


    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_obd2_monitor_devices);
        // The default result 0 equals RESULT_CANCELED, so leaving without a choice makes
        // MainActivity skip the connection.
        setResult(NO_RESULT_CODE);

        newDevicesTitle = findViewById(R.id.title_new_devices);
        pairedDevicesTitle = findViewById(R.id.title_paired_devices);

        Button scanButton = findViewById(R.id.button_scan);
        scanButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                // Turn on sub-title for new devices
                OBD2MonitorDevicesActivity.this.setProgressBarIndeterminateVisibility(true);
                OBD2MonitorDevicesActivity.this.setTitle(R.string.device_scanning);
                OBD2MonitorDevicesActivity.this.newDevicesTitle.setVisibility(View.VISIBLE);

                int permissionCheckBS = ContextCompat.checkSelfPermission(OBD2MonitorDevicesActivity.this, Manifest.permission.BLUETOOTH_SCAN);
                if (permissionCheckBS != PackageManager.PERMISSION_GRANTED
                        && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // permission denied... notify user
                    Toast.makeText(OBD2MonitorDevicesActivity.this, "Issue with BLUETOOTH_SCAN permission", Toast.LENGTH_LONG).show();
                    ActivityCompat.requestPermissions(OBD2MonitorDevicesActivity.this, new String[]{Manifest.permission.BLUETOOTH_SCAN}, 0);
                } else {
                    //Indicate scanning for device by changing the activity title bar and new device list title text.
                    if (bluetoothAdapter.isDiscovering()) {
                        // A running discovery is cancelled first so that startDiscovery begins a
                        // fresh pass.
                        bluetoothAdapter.cancelDiscovery();
                    }

                    bluetoothAdapter.startDiscovery();
                    // The scan button hides once a scan has started.
                    v.setVisibility(View.GONE);
                }
            }
        });

        // Array adapters for Paired and new discovered devices
        pairedAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
        newDevicesAdapter = new ArrayAdapter<String>(this, R.layout.device_name);

        pairedList = findViewById(R.id.paired_devices);
        pairedList.setAdapter(pairedAdapter);
        pairedList.setOnItemClickListener(itemClickListener);

        newDevicesList = findViewById(R.id.new_devices);
        newDevicesList.setAdapter(newDevicesAdapter);
        newDevicesList.setOnItemClickListener(itemClickListener);

        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // The same receiver is registered twice with separate filters; onReceive tells the two
        // broadcasts apart by their action.
        registerReceiver(deviceFoundReceiver, filter);

        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(deviceFoundReceiver, filter);

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        int permissionCheckBC = ContextCompat.checkSelfPermission(OBD2MonitorDevicesActivity.this, Manifest.permission.BLUETOOTH_CONNECT);
        // From Android 12 on, bonded devices cannot be read without CONNECT, so onCreate requests
        // it and returns early with the paired list empty.
        if (permissionCheckBC != PackageManager.PERMISSION_GRANTED
                && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // permission denied... notify user
            Toast.makeText(OBD2MonitorDevicesActivity.this, "Issue with BLUETOOTH_CONNECT permission", Toast.LENGTH_LONG).show();
            ActivityCompat.requestPermissions(OBD2MonitorDevicesActivity.this, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 0);
            return;
        } else {

            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

            // If there are paired devices, add each one to the ArrayAdapter
            if (pairedDevices.size() > 0) {
                // Each row holds the name, a newline and then the address, the layout that
                // DeviceClickListener relies on.
                pairedDevicesTitle.setVisibility(View.VISIBLE);
                for (BluetoothDevice device : pairedDevices) {
                    String strMacAddress = device.getAddress();
                    String strName = device.getName();
                    // Two specific addresses get a fixed label appended to their displayed name;
                    // indexOf matches the address anywhere in the string.
                    if (strMacAddress.indexOf("00:10:CC:4F:36:03") != -1) {
                        strName = strName + " - NEXPEAK NX101 Pro";
                    } else if (strMacAddress.indexOf("00:19:6D:36:A4:CA") != -1) {
                        strName = strName + " - NEXPEAK Not *Pro -> notWork";
                    }
                    pairedAdapter.add(strName + "\n" + strMacAddress);
                }
            } else {
                String noDevices = getResources().getText(R.string.none_paired).toString();
                // Placeholder row so the paired list is not blank when nothing is bonded.
                pairedAdapter.add(noDevices);
            }
        }
    }

///////////////////////////////////////

    /**
     * Called when the activity is resumed.
     **/
    @Override
    public void onResume() {
        super.onResume();
    }

///////////////////////////////////////

    /**
     * Called when the activity is paused.
     **/
    @Override
    public void onPause() {
        super.onPause();
    }

///////////////////////////////////////

    /**
     * Called when the activity starts.
     **/
    @Override
    public void onStart() {
        super.onStart();
    }

///////////////////////////////////////

    /**
     * Called when the activity stops.
     **/
    @Override
    public void onStop() {
        super.onStop();
    }

///////////////////////////////////////

    /**
     * Called when the activity is destroyed.
     **/
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Make sure we're not doing discovery anymore
        if (bluetoothAdapter != null) {
            // cancelDiscovery needs SCAN from Android 12 on, so without it the permission is
            // requested instead and discovery is left running.
            int permissionCheckBS = ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN);
            if (permissionCheckBS != PackageManager.PERMISSION_GRANTED
                    && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // permission denied... notify user
                Toast.makeText(OBD2MonitorDevicesActivity.this, "Issue with BLUETOOTH_SCAN permission", Toast.LENGTH_LONG).show();
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_SCAN}, 0);
            } else {
                bluetoothAdapter.cancelDiscovery();
            }
        }

        // Pairs with the two registerReceiver calls in onCreate; both happen before that method
        // can return early, so unregistering here always has a matching registration.
        unregisterReceiver(deviceFoundReceiver);
    }

///////////////////////////////////////

    /**
     * Inner classes and interfaces.
     **/

    private class DeviceClickListener implements AdapterView.OnItemClickListener {
        /**
         * From Android 12 on, a click is refused without SCAN, because cancelDiscovery below
         * requires it.
         */
        public void onItemClick(final AdapterView<?> parent, final View v, final int position, final long id) {

            int permissionCheckBS = ContextCompat.checkSelfPermission(OBD2MonitorDevicesActivity.this, Manifest.permission.BLUETOOTH_SCAN);
            if (permissionCheckBS != PackageManager.PERMISSION_GRANTED
                    && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // permission denied... notify user
                Toast.makeText(OBD2MonitorDevicesActivity.this, "Issue with BLUETOOTH_SCAN permission", Toast.LENGTH_LONG).show();
                return;
            }

            // Cancel discovery because it's costly and we're about to connect.
            bluetoothAdapter.cancelDiscovery();

            // Get the device MAC address, which is the last 17 characters in the View
            String info = ((TextView) v).getText().toString();

            // Example: the row "Dev\n00:11:22:33:44:55" is 21 characters long, so substring(4)
            // yields the 17-character address. Shorter rows are rejected with a toast.
            if (info.length() >= 17) {
                String address = info.substring(info.length() - 17);

                // Create the result Intent and include the MAC address
                Intent intent = new Intent();
                intent.putExtra("device_address", address);

                // Set result and finish this Activity
                OBD2MonitorDevicesActivity.this.setResult(Activity.RESULT_OK, intent);
                OBD2MonitorDevicesActivity.this.finish();
            } else {
                Toast.makeText(OBD2MonitorDevicesActivity.this, "MAC Address ERROR!!!", Toast.LENGTH_LONG).show();
            }
        }
    }

///////////////////////////////////////

    /**
     * Receiver for discovered bluetooth devices and the end of discovery.
     **/

    private class DeviceFoundReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            // From Android 12 on, reading a found device's bond state and name needs CONNECT;
            // without it the device is dropped and only a toast is shown.
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                int permissionCheckBC = ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT);
                if (permissionCheckBC != PackageManager.PERMISSION_GRANTED
                        && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // permission denied... notify user
                    Toast.makeText(context, "Issue with BLUETOOTH_CONNECT permission", Toast.LENGTH_LONG).show();
                    return;
                }

                // When discovery finds a device
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // If it's already paired, skip it, because it's been listed already
                if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                    String strMacAddress = device.getAddress();
                    String strName = device.getName();
                    // The same two addresses get the same labels as in the paired list.
                    if (strMacAddress.indexOf("00:10:CC:4F:36:03") != -1) {
                        strName = strName + " - NEXPEAK NX101 Pro";
                    } else if (strMacAddress.indexOf("00:19:6D:36:A4:CA") != -1) {
                        strName = strName + " - NEXPEAK Not *Pro -> notWork";
                    }
                    newDevicesAdapter.add(strName + "\n" + strMacAddress);
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // When discovery is finished, change the Activity title
                OBD2MonitorDevicesActivity.this.setProgressBarIndeterminateVisibility(false);
                OBD2MonitorDevicesActivity.this.setTitle(R.string.menu_devices);
                if (newDevicesAdapter.getCount() == 0) {
                    String noDevices = getResources().getText(R.string.no_device_found).toString();
                    newDevicesAdapter.add(noDevices);
                }
            }
        }
    }
}
