/*
 * Refreshes MainActivity from shared AppState on the main Handler and reposts itself every
 * activity.updateDelay ms. Each run that sees a reply flag copies the readings into the views and
 * enables buttons according to replyCount. The first time replyCount reaches 3 at the 500 ms pace,
 * it raises the delay to 5000, appends a state-of-health history entry to the "soh" preferences
 * when the value changed, and then either opens the dashboard in debug mode or queues the gateway
 * process and re-arms itself. A pending-reconnect flag makes it reset the response buffer and
 * reconnect to the saved address.
 */
package com.mg.zs.mgzsev;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;

/**
 * StatusUpdater is a Runnable that is executed periodically.
 * Selectively updates status.
 **/
public final class StatusUpdater implements Runnable {

    /**
     * Handler.
     **/
    private final android.os.Handler handler;

    /**
     * MainActivity.
     **/
    private final MainActivity activity;

///////////////////////////////////////

    /**
     * StatusUpdater Constructor.
     *
     * @param activity The MainActivity.
     * @param handler  The Handler.
     **/
    public StatusUpdater(final MainActivity activity, final android.os.Handler handler) {
        this.activity = activity;
        this.handler = handler;
    }

///////////////////////////////////////

    /**
     * Updates GUI components with most recent status.
     **/

    @Override
    public void run() {

        if (AppState.replyReceived) {
            // replyReceived is a one-shot flag; clearing it first means each reply refreshes the
            // views once.
            AppState.replyReceived = false;
            // replyCount 3 marks that every ECU tab has answered, so both buttons can be
            // enabled.
            if (AppState.replyCount == 3) {
                // All tab computer response received must activate button
                activity.dashboardButton.setEnabled(true);
                activity.sohButton.setEnabled(true);
                AppState.scanEnabled = true;
                // updateDelay doubles as a state flag: 500 means this block has not yet run in the
                // current pass, and switching to 5000 both slows polling and stops the block from
                // repeating.
                if (activity.updateDelay == 500) {
                    activity.updateDelay = 5000;

                    //save new SOH value and odometer to preferences
                    if (AppState.sohPercent > 0 && AppState.sohPercent < 101) {
                        //read firmware data
                        SharedPreferences prefF = activity.getSharedPreferences("FIRMWARE", Context.MODE_PRIVATE);

                        // The firmware string is null if it was never stored; putString with null
                        // removes that key instead of saving a value.
                        String firmwareVal = prefF.getString("firmware7", null);

                        SharedPreferences pref = activity.getSharedPreferences("soh", Context.MODE_PRIVATE);
                        // History is stored as numbered keys soh_N, odo_N, date_N and firmware_N
                        // for N from 1 to soh_size; for example, with soh_size 2 and a changed
                        // value, entry 3 is written and soh_size becomes 3.
                        int countVal = pref.getInt("soh_size", 0);

                        if (countVal == 0) {
                            countVal = countVal + 1;
                            SharedPreferences.Editor edit = pref.edit();
                            edit.putInt("soh_size", countVal);
                            edit.putFloat("soh_" + countVal, AppState.sohPercent);
                            edit.putInt("odo_" + countVal, AppState.odometerKm);
                            edit.putString("date_" + countVal, activity.dateText);
                            edit.putString("firmware_" + countVal, firmwareVal);
                            // commit writes synchronously on the main thread, so the entry is on
                            // disk before the SOH screen can read it.
                            edit.commit();
                            // Teal marks the first stored entry and red a changed value; an
                            // unchanged value appends nothing and leaves the colour as it was.
                            activity.percentText.setTextColor(Color.rgb(68, 230, 198));
                        } else {
                            // The new value is compared only with the last stored entry, using
                            // exact float equality, so any difference adds a row.
                            if (pref.getFloat("soh_" + countVal, 0) != AppState.sohPercent) {
                                countVal = countVal + 1;
                                SharedPreferences.Editor edit = pref.edit();
                                edit.putInt("soh_size", countVal);
                                edit.putFloat("soh_" + countVal, AppState.sohPercent);
                                edit.putInt("odo_" + countVal, AppState.odometerKm);
                                edit.putString("date_" + countVal, activity.dateText);
                                edit.putString("firmware_" + countVal, firmwareVal);
                                edit.commit();
                                activity.percentText.setTextColor(Color.rgb(255, 0, 0));
                            }

                        }


                    }

                    //here is forward dashboard...
                    if (AppState.debugMode) {
                        // In debug mode the delay stays at 5000, so this block runs once and only
                        // opens the dashboard if dashboard-first is on.
                        if (AppState.dashboardFirst) {
                            Intent intent = new Intent(activity, dashboard.class);
                            activity.startActivity(intent);
                        }
                    } else {
                        //start first dashboard page here...
                        AppState.processStatus = 0;
                        // Restarts the request sequence at state 1 with the ELM process current
                        // and GW queued next.
                        AppState.currentProcess = AppState.ProcessName.PROC_NAME_ELM;
                        AppState.requestState = 1;

                        AppState.pendingProcesses.add(AppState.ProcessName.PROC_NAME_GW);
                        // Resetting replyCount to 1 and the delay to 500 re-arms the one-shot
                        // block for the gateway process pass.
                        AppState.replyCount = 1;
                        activity.updateDelay = 500;
                    }
                }

            } else {
                // Fewer than 3 replies keep the dashboard disabled and polling at 500 ms.
                activity.dashboardButton.setEnabled(false);
                activity.sohButton.setEnabled(true);
                activity.updateDelay = 500;
            }

            //set ECU data....
            activity.progressNameText.setText(AppState.vinNumber);
            activity.percentText.setText(AppState.sohReading);
            activity.progressBar.setProgress(AppState.sohProgress);
            activity.odometerText.setText(AppState.odometerReading);
            activity.modelText.setText(AppState.modelName);
        }

        // reconnect to the saved device
        if (AppState.reconnectPending) {
            // The flag is cleared before use so each request triggers one reconnect, and the
            // buffer restarts with a marker line.
            AppState.reconnectPending = false;
            AppState.responseBuffer.delete(0, AppState.responseBuffer.length());
            AppState.responseBuffer.append(" --- Start Process --- ");
            AppState.responseBuffer.append('\n');
            // Falls back to a built-in address when no device was ever chosen through the picker
            // with request code 2.
            String address = activity.getApplicationContext().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE)
                    .getString("mac_address", "00:0D:18:A0:4E:35");
            BluetoothDevice device = AppState.bluetoothAdapter.getRemoteDevice(address);
            // Uses an insecure socket, matching how MainActivity connects after a picker choice.
            AppState.connection.connect(device, false);
        }


        // Updated on every tick, so any other text put into statusText is replaced by
        // AppState.deviceName.
        activity.statusText.setText(AppState.deviceName);

        // Reposting at the end keeps the loop going, and a delay changed above applies from the
        // next tick.
        handler.postDelayed(this, activity.updateDelay);
    }

///////////////////////////////////////

}
