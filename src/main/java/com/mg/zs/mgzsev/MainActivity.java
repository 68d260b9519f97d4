/*
 * Runs the main screen: it checks Bluetooth permissions, caches the default adapter in AppState,
 * wires the three screen buttons and stamps today's date. It then starts two Handler tasks on the
 * main thread. StatusUpdater repaints this screen from AppState every updateDelay ms, and
 * DelayedConnector first runs after connectDelay ms. Static AppState fields are the state shared
 * with StatusUpdater and the other screens, and AppState.enabled gates the Bluetooth work. Device
 * choices and the enable-Bluetooth prompt come back through onActivityResult and end in
 * connectToDevice or startConnection. The lifecycle methods create, restart or stop the connection
 * and clear the shared response buffer.
 */
package com.mg.zs.mgzsev;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.obd.BluetoothConnection;
import app.obd.DelayedConnector;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * MainActivity is the main application activity.
 **/
public class MainActivity extends AppCompatActivity {
///////////////////////////////////////

    /**
     * Android Standard Components.
     **/
    public TextView statusText = null;
    /**
     * Shows AppState.sohReading; StatusUpdater also recolours it when it appends a state-of-health
     * history entry.
     */
    public TextView percentText = null;
    public TextView progressNameText = null;
    /**
     * Filled from AppState.odometerReading on each StatusUpdater tick that follows a reply.
     */
    public TextView odometerText = null;
    /**
     * Set from StatusUpdater, which enables or disables it by AppState.replyCount.
     */
    public Button dashboardButton = null;
    public Button sohButton = null;
    /**
     * Progress is taken from AppState.sohProgress by StatusUpdater; onCreate starts it at 0.
     */
    public ProgressBar progressBar = null;
    public TextView modelText = null;
    /**
     * Null until onCreateOptionsMenu runs; onOptionsItemSelected uses it to show the toggled
     * dashboard-first flag.
     */
    public MenuItem dashboardMenuItem = null;

    /**
     * Handler delays in milliseconds.
     **/
    public int updateDelay = 500;
    /**
     * Delay before DelayedConnector first runs. updateDelay above is rewritten by StatusUpdater,
     * which switches it between 500 and 5000 and also treats the value 500 as a marker that its
     * one-shot block has not yet run.
     */
    public int connectDelay = 5000;

    /**
     * Today's date as dd-MM-yyyy, set once in onCreate and stored with every history entry
     * StatusUpdater writes.
     */
    public String dateText;

///////////////////////////////////////

    /**
     * MainActivity Constructor.
     **/
    public MainActivity() {
        super();
    }

///////////////////////////////////////

    /**
     * Called when the MainActivity is first created.
     * Initializes Bluetooth adapters and GUI.
     **/

    @SuppressLint("MissingPermission")
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int orientation = -1;

        //Orientation Changes on rotation.
        int rotation = (getWindowManager().getDefaultDisplay().getRotation());
        // Locks the activity to the orientation the display has at creation, so later rotation
        // does not change it; for example ROTATION_90 maps to SCREEN_ORIENTATION_LANDSCAPE. Any
        // other rotation value leaves orientation at -1 and requests no lock.
        switch (rotation) {
            case Surface.ROTATION_0:
                orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                setRequestedOrientation(orientation);
                break;

            case Surface.ROTATION_90:
                orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                setRequestedOrientation(orientation);
                break;

            case Surface.ROTATION_180:
                orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                setRequestedOrientation(orientation);
                break;

            case Surface.ROTATION_270:
                orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                setRequestedOrientation(orientation);
                break;
        }

        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        getDelegate().setSupportActionBar(toolbar);

        // Check Permission ...
        int permissionCheckBC = ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT);
        // The denial branch acts only from Android 12 (S) on: it toasts, requests
        // BLUETOOTH_CONNECT with request code 0 and clears AppState.enabled, which
        // onRequestPermissionsResult sets back once the grant arrives. On earlier releases this
        // branch changes nothing.
        if (permissionCheckBC != PackageManager.PERMISSION_GRANTED) {
            // permission denied... notify user
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                Toast.makeText(MainActivity.this, "Issue with BLUETOOTH_CONNECT permission at Start", Toast.LENGTH_LONG).show();
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 0);
                AppState.enabled = false;
            }
        } else { // permissionCheckBC == PackageManager.PERMISSION_GRANTED
            // BLUETOOTH_SCAN is checked only after CONNECT is granted; a missing SCAN permission
            // is requested but leaves AppState.enabled untouched.
            int permissionCheckBS = ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN);
            if (permissionCheckBS != PackageManager.PERMISSION_GRANTED) {
                // permission denied... notify user
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    Toast.makeText(MainActivity.this, "Issue with BLUETOOTH_SCAN permission at Start", Toast.LENGTH_LONG).show();
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_SCAN}, 0);
                }
            }
        }

        statusText = findViewById(R.id.connected_status_text);
        // With Bluetooth allowed, the default adapter is cached in AppState for use by every
        // screen; a device without an adapter gets a toast and the activity is finished.
        if (AppState.enabled) {
            AppState.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            if (AppState.bluetoothAdapter == null) {
                Toast.makeText(this, R.string.bt_not_available, Toast.LENGTH_LONG).show();
                finish();
            }
        } else {
            // permission denied... notify user
            statusText.setTextColor(Color.RED);
            // The prompt goes through AppState.deviceName because StatusUpdater rewrites
            // statusText from that field on every tick, so it stays visible until a grant replaces
            // the name.
            AppState.deviceName = "Please Allow Bluetooth Permission Before!!!";
            statusText.setText(AppState.deviceName);
        }

        // Initiate GUI components
        this.percentText = findViewById(R.id.lbProgPercent);
        this.progressNameText = findViewById(R.id.lbProgName);
        this.odometerText = findViewById(R.id.lbOdo);
        this.dashboardButton = findViewById(R.id.btn_dashboard);
        // Starts disabled; StatusUpdater enables it once replyCount reaches 3 and a response has
        // been flagged.
        this.dashboardButton.setEnabled(false);
        // All three buttons share openScreen, which picks the target screen from the clicked
        // view's id.
        this.dashboardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                openScreen(MainActivity.this, view);
            }
        });
        this.sohButton = findViewById(R.id.btn_soh);
        // The SOH screen is reachable at once; StatusUpdater also keeps this button enabled on
        // each tick that follows a reply.
        this.sohButton.setEnabled(true);
        this.sohButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                openScreen(MainActivity.this, view);
            }
        });
        Button specialFuncButton = findViewById(R.id.btn_other);
        specialFuncButton.setEnabled(true);
        specialFuncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                openScreen(MainActivity.this, view);
            }
        });
        progressBar = findViewById(R.id.progressBar);
        this.progressBar.setProgress(0);
        this.modelText = findViewById(R.id.txtModel);
        //getting the time...
        @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
        // Computed once per creation, so the date stored with history entries is the day this
        // activity was created.
        dateText = sdf.format(new Date());
        TextView txtDate = findViewById(R.id.txtDate);
        txtDate.setText("D-M-Y : " + dateText);

        //read first screen settings
        SharedPreferences pref = this.getSharedPreferences("initial", Context.MODE_PRIVATE);

        // Values are stored as strings: any value containing "true" counts as true, and the
        // default "true" turns dashboard-first on for a fresh install.
        String prefValue = pref.getString("dashFirst", "true");

        if (prefValue.indexOf("true") > -1) {
            AppState.dashboardFirst = true;
        } else {
            AppState.dashboardFirst = false;
        }

        prefValue = pref.getString("dashFirstNum", "0");
        // parseInt throws NumberFormatException if dashFirstNum holds non-numeric text; a missing
        // key yields page 0.
        AppState.dashboardPage = Integer.parseInt(prefValue);

        // A no-argument Handler uses this thread's Looper, so both runnables run on the main
        // thread and may touch views. StatusUpdater reposts itself at the end of every run, so
        // this single post starts its loop.
        Handler handler = new Handler();
        Runnable statusUpdater = new StatusUpdater(this, handler);
        handler.postDelayed(statusUpdater, this.updateDelay);

        Handler handler2 = new Handler();
        // A separate handler delays the connector by connectDelay (5000 ms).
        Runnable delayedConnector = new DelayedConnector(this, handler2);
        handler2.postDelayed(delayedConnector, this.connectDelay);

    }

///////////////////////////////////////

    /**
     * Opens other activities when buttons are clicked on the main page.
     **/
    public static void openScreen(MainActivity activity, View v) {
        Intent intent;

        // Any view id other than the three buttons returns without starting anything; only
        // btn_other changes shared state before opening its screen.
        switch (v.getId()) {
            case R.id.btn_dashboard:
                intent = new Intent(activity, dashboard.class);
                break;
            case R.id.btn_soh:
                intent = new Intent(activity, sohHistory.class);
                break;
            case R.id.btn_other:
                // Resets the shared process state before the special-function screen opens, so it
                // begins from request state 1 with no process selected or queued (a queued GW read
                // would restart the main screen's reading loop under the other screens).
                AppState.currentProcess = AppState.ProcessName.PROC_NAME_NONE;
                AppState.pendingProcesses.clear();
                AppState.requestState = 1;
                AppState.processStatus = 0;
                intent = new Intent(activity, specialFunction.class);
                break;
            default:
                return;
        }
        activity.startActivity(intent);
    }

    @Override
    public void attachBaseContext(Context newBase) {
        // Pins fontScale to 1.0 so the system font-size setting cannot enlarge the layouts. The
        // override is applied before super.attachBaseContext, because applyOverrideConfiguration
        // only takes effect before the resources are first created.
        Configuration configuration = new Configuration(newBase.getResources().getConfiguration());
        configuration.fontScale = 1.0f;
        applyOverrideConfiguration(configuration);
        super.attachBaseContext(newBase);
    }

    /****************************************
     * ActivityResult Activities.
     ****************************************/

    /**
     * Sets up communication link with a device.
     **/
    @Override
    @SuppressLint("MissingPermission")
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request codes: 1 and 2 return a device_address extra. Code 1 connects with a secure
        // socket, and code 2 connects with an insecure one and saves the address as mac_address,
        // which StatusUpdater reads when reconnecting. Code 3 is the enable-Bluetooth prompt, and
        // code 4 closes the task whatever the result.
        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    connectToDevice(data, true);
                }
                break;
            case 2:
                if (resultCode == Activity.RESULT_OK) {
                    connectToDevice(data, false);
                    SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    // OBD2MonitorDevicesActivity sets RESULT_OK only together with a
                    // device_address extra, so the extras are present on this path.
                    editor.putString("mac_address", data.getExtras().getString("device_address"));
                    editor.apply();
                }
                break;
            case 3:
                if (resultCode == Activity.RESULT_OK) {
                    startConnection();
                }
                break;
            case 4:
                finishAndRemoveTask();
                break;
        }
    }

    /**
     * Enables Bluetooth once the connect permission asked for at start is granted, as a start
     * with it would have.
     **/
    @Override
    @SuppressLint("MissingPermission")
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Runs for any request code but acts only when start-up cleared enabled and CONNECT is now
        // granted, so a later SCAN grant alone does nothing here. It then follows the same steps
        // as onStart: connect at once if the adapter is on, or ask the user to enable it and
        // finish in onActivityResult code 3.
        if (!AppState.enabled && ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
            AppState.enabled = true;
            AppState.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // Replaces the permission prompt that onCreate put into AppState.deviceName.
            AppState.deviceName = "no devices";
            if (AppState.bluetoothAdapter == null) {
                Toast.makeText(this, R.string.bt_not_available, Toast.LENGTH_LONG).show();
                finish();
            } else if (AppState.bluetoothAdapter.isEnabled()) {
                startConnection();
            } else {
                startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 3);
            }
        }
    }

///////////////////////////////////////

    /**
     * Extracts a bluetooth address from a data returned via an intent to the OBD2MonitorDevicesActivity
     * and attempts to initiate a connection to the device with that address.
     *
     * @param data   An Intent with the MAC address extra.
     * @param secure Socket Security: secure (true) , insecure (false).
     **/
    @SuppressLint("MissingPermission")
    public void connectToDevice(final Intent data, final boolean secure) {
        // getRemoteDevice throws IllegalArgumentException for a malformed address; the picker
        // passes the last 17 characters of the chosen list row.
        final String address = data.getExtras().getString("device_address");
        BluetoothDevice device = AppState.bluetoothAdapter.getRemoteDevice(address);

        // AppState.connection must already exist, created by startConnection from onStart, from
        // onRequestPermissionsResult or after the enable prompt.
        AppState.connection.connect(device, secure);
    }

///////////////////////////////////////

    /**
     * Creates the bluetooth connection with its message handler.
     **/
    @SuppressLint("MissingPermission")
    public void startConnection() {
        // Each call replaces AppState.connection with a new connection whose ElmMessageHandler
        // receives its messages; the previous connection is not stopped here.
        final ElmMessageHandler handler = new ElmMessageHandler();
        AppState.connection = new BluetoothConnection(this, handler);
    }

///////////////////////////////////////

    /**
     * Prompts the user for confirmation before exiting the app.
     **/
    @Override
    public void onBackPressed() {
        // Without permission or a connection there is nothing to tear down, so the task closes at
        // once; otherwise a dialog asks first, and "No" only dismisses it.
        if (!AppState.enabled || AppState.connection == null) {
            finishAndRemoveTask();
        } else {
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("Closing App")
                    .setMessage("Are you sure you want to close this App?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finishAndRemoveTask();
                        }
                    }).setNegativeButton("No", null).show();
        }
    }

    /****************************************
     * Menu Handlers.
     **/

    /**
     * Initialises the options menu for the MainActivity.
     **/
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.activity_obd2_monitor_main, menu);

        MenuItem disconnect = menu.findItem(R.id.menu_disconnect);
        disconnect.setEnabled(true);

        // Kept in a field so onOptionsItemSelected can update its check mark without searching the
        // menu again.
        dashboardMenuItem = menu.findItem(R.id.menu_dashboard);
        dashboardMenuItem.setChecked(AppState.dashboardFirst);

        return true;
    }

///////////////////////////////////////

    /**
     * This method is called whenever an options menu item is pressed.
     *
     * @param item The menu item that was pressed
     * @return always true - the menu event is consumed.
     **/

    @SuppressLint("MissingPermission")
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        final Intent intent;
        SharedPreferences pref;
        SharedPreferences.Editor edit;

        switch (item.getItemId()) {
            case R.id.menu_dashboard:
                // Toggles dashboard-first and saves it as the string "true" or "false" under
                // dashFirst, the form onCreate reads back.
                AppState.dashboardFirst = !AppState.dashboardFirst;
                dashboardMenuItem.setChecked(AppState.dashboardFirst);

                pref = this.getSharedPreferences("initial", Context.MODE_PRIVATE);
                edit = pref.edit();
                edit.putString("dashFirst", String.valueOf(AppState.dashboardFirst));
                edit.apply();

                return true;

            // Both device entries open the picker with request code 2, so the chosen address is
            // also saved for later reconnects.
            case R.id.menu_devices:
            case R.id.menu_devices2:
                if (AppState.enabled) {
                    intent = new Intent(MainActivity.this, OBD2MonitorDevicesActivity.class);
                    startActivityForResult(intent, 2);
                    return true;
                } else {
                    // permission denied... notify user
                    Toast.makeText(MainActivity.this, "Dont have Bluetooth Permission", Toast.LENGTH_LONG).show();
                    return true;
                }

            case R.id.menu_disconnect:
                if (AppState.enabled) {
                    if (AppState.connection != null) {
                        // Stops the link but keeps the AppState.connection object; onResume calls
                        // start() on it again when its state reads 0.
                        AppState.connection.stop();
                    }
                    return true;
                } else {
                    // permission denied... notify user
                    Toast.makeText(MainActivity.this, "Dont have Bluetooth Permission", Toast.LENGTH_LONG).show();
                    return true;
                }

            case R.id.menu_quit:
                Toast.makeText(MainActivity.this, "Exit", Toast.LENGTH_LONG).show();
                finishAndRemoveTask();
                return true;

            default:
                // Any other item, including ones this menu does not define, is consumed without
                // action.
                return true;
        }
    }

///////////////////////////////////////

    /**
     * Called when the activity is destroyed.
     * Stops the bluetooth connection, clears the response buffer
     * and kills the application process.
     **/

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Teardown runs only when Bluetooth was enabled, since otherwise no connection was
        // created.
        if (AppState.enabled) {
            if (AppState.connection != null) {
                AppState.connection.stop();
            }

            if (AppState.responseBuffer.length() > 0) {
                AppState.responseBuffer.delete(0, AppState.responseBuffer.length());
            }
        }
        finishAndRemoveTask();

        // Ends the whole process, so every static AppState field starts fresh on the next launch.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

///////////////////////////////////////

    /****************************************
     * Synchronized Methods.
     ****************************************/

    /**
     * Called when the activity resumes in case the bluetooth connection
     * was disconnected due to the app being sent to the background.
     * If resuming, the bluetooth connection is then restarted.
     **/

    @Override
    public synchronized void onResume() {
        super.onResume();

        if (AppState.enabled) {

            if (AppState.connection != null) {
                final BluetoothConnection connection = AppState.connection;
                int state;
                // The state field is read inside the connection's own monitor; only a state of 0
                // makes onResume call start() again.
                synchronized (connection) {
                    state = connection.state;
                }
                if (state == 0) {
                    AppState.connection.start();
                }
            }

            // Drops any buffered response text each time the screen comes back to the foreground.
            if (AppState.responseBuffer.length() > 0) {
                AppState.responseBuffer.delete(0, AppState.responseBuffer.length());
            }
        }
    }

///////////////////////////////////////

    @Override
    public void onPause() {
        super.onPause();
    }

///////////////////////////////////////

    /**
     * Called when the activity starts.
     * If bluetooth is not enabled a prompt will appear.
     * Otherwise, if no bluetooth connection exists yet, one is created.
     **/

    @Override
    public void onStart() {
        super.onStart();

        if (AppState.enabled) {
            // Request that Bluetooth be enabled.
            if (!AppState.bluetoothAdapter.isEnabled()) {

                final Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT);
                // Without CONNECT the enable request is skipped silently and onStart returns.
                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                startActivityForResult(enableIntent, 3);
            } else {

                // If the connection to the bluetooth device is null, then create it.
                if (AppState.connection == null) {
                    startConnection();
                }
            }
        }
    }

///////////////////////////////////////

    @Override
    public void onStop() {
        super.onStop();
    }

///////////////////////////////////////

}
