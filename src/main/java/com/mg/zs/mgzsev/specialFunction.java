/*
 * Screen of vehicle actions in which every button routes to the static handleButtonClick, which
 * branches on the clicked view's id. The DRL on and off actions either queue BCM processes in
 * AppState.pendingProcesses and start a ProcessingRunnable on a new thread behind a progress
 * dialog, or, when AppState.requestState is not 1, retarget AppState.currentProcess and show a
 * short wait dialog. The other buttons open the diagnostic, streaming or firmware-version screens,
 * or hand over to the Torque app after disconnecting AppState.connection. Orientation is locked to
 * the rotation found at creation, and a partial wake lock is held from onCreate until onDestroy.
 */
package com.mg.zs.mgzsev;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.mg.zs.mgzsev.AppState.ProcessName;

import app.obd.ProcessingRunnable;

public class specialFunction extends Activity {

    public Button drlOnButton = null; /* turn on drl */
    public Button drlOffButton = null; /* turn off drl */
    public Button torqueButton = null; /* launch torque app */
    public Button diagnosticButton = null; /* open diagnostic */
    public Button streamingButton = null; /* streaming mode */
    public Button firmwareButton = null; /* ver */

    /**
     * Acquired at the end of onCreate and released in onDestroy; a partial lock keeps the CPU
     * running while letting the screen turn off.
     */
    public PowerManager.WakeLock wl;



    @Override
    public final void attachBaseContext(Context newBase) {
        // Pins the font scale to 1.0 so that text size ignores the system setting, as in the other
        // screens of this package.
        Configuration config = new Configuration(newBase.getResources().getConfiguration());
        config.fontScale = 1.0f;
        applyOverrideConfiguration(config);

        super.attachBaseContext(newBase);
    }


    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Special Function");

        getWindow().setNavigationBarColor(getResources().getColor( R.color.black ));


        // lock the orientation to the current rotation
        Display display = getWindowManager().getDefaultDisplay();
        int rotation = display.getRotation();

        // Each rotation maps to the matching fixed orientation: 90 to landscape, 180 to reverse
        // portrait and 270 to reverse landscape. The screen therefore keeps the rotation it was
        // opened in.
        switch (rotation) {


            case Surface.ROTATION_0:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case Surface.ROTATION_90:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case Surface.ROTATION_180:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                break;
            case Surface.ROTATION_270:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                break;

        }

        setContentView(R.layout.special_function);


        drlOnButton = findViewById(R.id.btn_drl_on);
        // The DRL, Torque and streaming buttons are usable only when AppState.scanEnabled is set,
        // while the diagnostic and firmware buttons are always enabled.
        drlOnButton.setEnabled(AppState.scanEnabled);
        drlOnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleButtonClick(specialFunction.this, v);
            }
        });


        drlOffButton = findViewById(R.id.btn_drl_off);
        drlOffButton.setEnabled(AppState.scanEnabled);
        drlOffButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleButtonClick(specialFunction.this, v);
            }
        });


        torqueButton = findViewById(R.id.btn_torque);
        torqueButton.setEnabled(AppState.scanEnabled);
        torqueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleButtonClick(specialFunction.this, v);
            }
        });


        diagnosticButton = findViewById(R.id.btn_diagnostic);
        diagnosticButton.setEnabled(true);
        diagnosticButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleButtonClick(specialFunction.this, v);
            }
        });

        streamingButton = findViewById(R.id.btn_streaming);
        streamingButton.setEnabled(AppState.scanEnabled);
        streamingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleButtonClick(specialFunction.this, v);
            }
        });



        firmwareButton=findViewById(R.id.menu_firmware);
        firmwareButton.setEnabled(true);
        firmwareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleButtonClick(specialFunction.this, v);
            }
        });


        // keep the CPU awake while this screen is open
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "MyApp::MyWakelockTag");
        wl.acquire();
    }//------------------------------------------------------------------------------


    @Override
    public final void onDestroy() {
        wl.release();
        super.onDestroy();

    }//------------------------------------------------------------------------------






    /**
     * Static and given the activity explicitly, so the clicked view's id alone picks the action;
     * ids that match no case do nothing.
     */
    public static void handleButtonClick(final specialFunction sf, View view) {

        switch (view.getId()) {

            case R.id.btn_drl_on:
                // With requestState 1, PROC_NAME_BCM is queued before PROC_NAME_BCM_DRL_ON,
                // processStatus is reset to 0, and processing starts.
                if (AppState.requestState == 1)   //----------------------------------------------------drl on
                {
                    AppState.processStatus = 0;
                    AppState.pendingProcesses.add(ProcessName.PROC_NAME_BCM);
                    AppState.pendingProcesses.add(ProcessName.PROC_NAME_BCM_DRL_ON);
                    sf.startProcessing();
                } else {
                    // When DRL on is already the current process, only the status is reset and the
                    // wait dialog shown; this break leaves the switch early.
                    if (AppState.currentProcess == ProcessName.PROC_NAME_BCM_DRL_ON) { //in waiting
                        AppState.processStatus = 0;
                        sf.showWaitDialog();
                        break;
                    }
                    // When DRL off is current, it is switched to DRL on in place rather than
                    // queued. For any other current process, only the wait dialog appears and
                    // nothing else changes.
                    if (AppState.currentProcess == ProcessName.PROC_NAME_BCM_DRL_OFF) {
                        AppState.processStatus = 0;
                        AppState.currentProcess = ProcessName.PROC_NAME_BCM_DRL_ON;
                        sf.showWaitDialog();
                    } else {
                        sf.showWaitDialog();
                    }
                }

                break;
            case R.id.btn_drl_off:
                // Mirrors the DRL-on case, with the ON and OFF process names swapped.
                if (AppState.requestState == 1)  //----------------------------------------------------drl off
                {
                    AppState.processStatus = 0;
                    AppState.pendingProcesses.add(ProcessName.PROC_NAME_BCM);
                    AppState.pendingProcesses.add(ProcessName.PROC_NAME_BCM_DRL_OFF);
                    sf.startProcessing();
                } else {
                    if (AppState.currentProcess == ProcessName.PROC_NAME_BCM_DRL_OFF) { //in waiting
                        AppState.processStatus = 0;
                        sf.showWaitDialog();
                        break;
                    }
                    if (AppState.currentProcess == ProcessName.PROC_NAME_BCM_DRL_ON) {
                        AppState.processStatus = 0;
                        AppState.currentProcess = ProcessName.PROC_NAME_BCM_DRL_OFF;
                        sf.showWaitDialog();
                    } else {
                        sf.showWaitDialog();
                    }
                }
                break;
            case R.id.btn_torque:  //-------------------------------------------------------torque
                // The current connection is dropped and the device and reply fields are reset
                // before control passes to the external app.
                if (AppState.connection != null) {
                    AppState.connection.disconnect();
                }
                AppState.deviceName = "no devices";
                AppState.replyCount = 1;
                AppState.replyReceived = true;
                String torquePackage = "org.prowl.torque";
                // Returns null when the package has no launch intent; in that case a toast is
                // shown and the break skips finish and the queueing below, so this screen stays
                // open.
                Intent launchIntent = sf.getPackageManager().getLaunchIntentForPackage(torquePackage);

                if (launchIntent != null) {
                    // Needed when starting an activity into a task separate from this screen's.
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    sf.startActivity(launchIntent);

                } else {

                    Toast.makeText(sf, "Please install Torque app.", Toast.LENGTH_LONG).show();
                    break;

                }
                // Result code 4 goes back to the activity that opened this screen. finish() does
                // not return early, so the AppState updates below still run.
                sf.setResult(4);
                sf.finish();
                // When a process is already current, it is replaced by TORQUE and requestState is
                // set to 1; TORQUE is queued either way.
                if (AppState.currentProcess != ProcessName.PROC_NAME_NONE) {
                    AppState.processStatus = 0;
                    AppState.currentProcess = ProcessName.PROC_NAME_TORQUE;
                    AppState.requestState = 1;
                }
                AppState.pendingProcesses.add(ProcessName.PROC_NAME_TORQUE);
                break;
            case R.id.btn_diagnostic:  //----------------------------------------------------diagnostic

                // processStatus is set to -1 before opening the diagnostic and firmware screens;
                // the streaming screen sets its own status in its onCreate.
                AppState.processStatus = -1;
                Intent diagnosticIntent = new Intent(sf, diagnostic.class);
                sf.startActivity(diagnosticIntent);

                break;

            case R.id.btn_streaming: //----------------------------------------------------streaming

            {

                Intent streamingIntent = new Intent(sf, streaming.class);
                sf.startActivity(streamingIntent);
                break;
            }

            case R.id.menu_firmware: //----------------------------------------------------firmware

            {
                AppState.processStatus = -1;

                Intent firmwareIntent = new Intent(sf, softwareVersion.class);
                sf.startActivity(firmwareIntent);
                break;
            }


        }


    }//------------------------------------------------------------------------------


    /**
     * Builds a cancelable horizontal dialog with a maximum of 100 and keeps it in the public
     * progressDialog field, replacing any earlier one, then runs a ProcessingRunnable built with
     * this activity on a new thread.
     */
    public final void startProcessing() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Please wait data is Processing");
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(true);
        progressDialog.setMax(100);
        progressDialog.show();

        Thread process = new Thread(new ProcessingRunnable(this));

        process.start();
    }//------------------------------------------------------------------------------


    /**
     * The dialog stays local and closes itself: DialogDismissThread dismisses it after about two
     * seconds.
     */
    public final void showWaitDialog() {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Please wait data is Processing");
        progressDialog.show();

        Thread displayDialog = new DialogDismissThread(progressDialog);

        displayDialog.start();
    }//------------------------------------------------------------------------------


    /**
     * Created during field initialisation, on the thread that builds the activity, so it posts to
     * that thread's looper.
     */
    public Handler handler = new Handler();
    /**
     * Null until startProcessing first runs.
     */
    public ProgressDialog progressDialog;


}
