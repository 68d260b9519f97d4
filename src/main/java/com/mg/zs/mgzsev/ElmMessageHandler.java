/*
 * Turns messages from the Bluetooth link into AppState updates and scheduler input: what 1 reports
 * the link state, what 2 carries received bytes and what 4 the device name. Reaching state 3
 * claims the scheduler for the ELM job and queues the GW job to run after it.
 */
package com.mg.zs.mgzsev;

import android.os.Handler;
import android.os.Message;

import androidx.annotation.NonNull;

public final class ElmMessageHandler extends Handler
{
    @Override
    public final void handleMessage(@NonNull Message msg)
    {
        switch (msg.what)
        {
            case 1: // connection state changed
            {
                switch (msg.arg1)
                {
                    // States 0 and 1 share handling: the first such message sets
                    // reconnectPending, and an attempt still showing as "connecting" becomes
                    // "stopped".
                    case 0:
                        // fall through
                    case 1:
                        if (AppState.firstConnect)
                        {
                            AppState.reconnectPending = true;
                            AppState.firstConnect = false;
                        }
                        if (AppState.deviceName.contains("connecting"))
                        {
                            AppState.deviceName = "stopped";
                        }
                        break;
                    case 2:
                        AppState.deviceName = "connecting";
                        break;
                    case 3:
                        // Shows the name that an earlier what 4 message stored.
                        AppState.deviceName = AppState.connectedDeviceName;

                        AppState.processStatus = 0;
                        AppState.currentProcess = AppState.ProcessName.PROC_NAME_ELM;
                        AppState.requestState = 1;
                        AppState.pendingProcesses.add(AppState.ProcessName.PROC_NAME_GW);
                        // Passes the text "start>" through the same call that received data uses,
                        // so the scheduler gets input as soon as the ELM job is set.
                        ObdCommandScheduler.processResponse("start>");
                        break;
                    default:
                        break;
                }
                break;
            }
            case 2: // data received
            {
                byte[] readBuf = (byte[]) msg.obj;
                // Only the first arg1 bytes of the buffer are decoded, using the platform default
                // charset.
                ObdCommandScheduler.processResponse(new String(readBuf, 0, msg.arg1));
                break;
            }
            case 4: // device name
            {
                AppState.connectedDeviceName = msg.getData().getString("device_name");
                break;
            }
            default:
                break;
        }
    }
}
