/*
 * Holds the app-wide state as plain static fields with no synchronization, read and written
 * directly by the Bluetooth message handler, the scheduler and the screens. A screen starts a
 * scheduler job by finding processStatus negative, setting it to 0 and naming the job in
 * currentProcess; the dashboard sets it back to -1 when it closes.
 */
package com.mg.zs.mgzsev;

import android.bluetooth.BluetoothAdapter;

import app.obd.BluetoothConnection;
import app.obd.FragmentDash02;

import java.util.LinkedList;

public final class AppState
{
    // BLUETOOTH / ANDROID SYSTEM
    public static boolean enabled = true;
    public static BluetoothAdapter bluetoothAdapter;
    public static BluetoothConnection connection;

    // OBD SCHEDULER STATE
    public enum ProcessName
    {
        PROC_NAME_NONE,
        PROC_NAME_ELM,
        PROC_NAME_GW,
        PROC_NAME_BCM,
        PROC_NAME_TORQUE,
        PROC_NAME_BCM_DRL_OFF,
        PROC_NAME_BCM_DRL_ON,
        PROC_NAME_FIRMWARE,
        PROC_NAME_DIAGNOSTIC,
        PROC_NAME_ERASE_CODE,
        PROC_NAME_STREAM,
        PROC_NAME_DASHBOARD,
        PROC_NAME_SPECIAL,
        PROC_NAME_RESTART
    }

    public static ProcessName initialProcess = ProcessName.PROC_NAME_NONE;
    /**
     * Copied from initialProcess once, when the class loads; later changes to initialProcess do
     * not move it.
     */
    public static ProcessName currentProcess = initialProcess;
    /**
     * Processes queued to run after the current one.
     */
    public static LinkedList<ProcessName> pendingProcesses = new LinkedList<>();

    public static int replyCount = 1;
    public static int requestState = 1;

    // device info
    public static String deviceName = "no devices";
    /**
     * Cleared on the first connection state message, so reconnectPending is set only once.
     */
    public static boolean firstConnect = true;
    /**
     * Filled by the device-name message and copied into deviceName once the link reaches state 3.
     */
    public static String connectedDeviceName = null;

    public static String lastResponse = null;

    public static String lastError = null;

    // negative: idle, a new process may start; otherwise a process is running.
    public static int processStatus = 0;

    public static int pollDelayMs = 500;

    public static StringBuilder responseBuffer = new StringBuilder();
    public static boolean replyReceived = false;

    public static boolean reconnectPending = false;

    public static float sohPercent = 0.0f;
    public static int faultCount = 0;
    public static int infoCount = 0;
    /**
     * The firmware screen enables its refresh button only when this is not 0.
     */
    public static int odometerKm = 0;

    public static String vinNumber = "";
    public static String sohReading = "";
    public static int sohProgress = 0;
    public static String odometerReading = "";

    public static String modelName = "Model : Reading...";
    /**
     * Decides whether the diagnostic screen's Scan button is enabled when that screen opens.
     */
    public static boolean scanEnabled = false;
    public static boolean autoRefresh = true;
    public static boolean dashboardFirst = true;

    // DASHBOARD STATE
    public static int dashboardPage = 0;
    public static int dashboardPageTarget = 0;
    public static boolean dashLocked = false;
    /**
     * Any value other than 1 makes the screens rewrite some address entries in their tables to
     * "7e5" or "7e6" before a run.
     */
    public static int modeSelection = 10;

    public static boolean debugMode = false;

    public static int retryCount = 0;
    public static int maxRetries = 5;

    // Dashboard pages
    public static FragmentDash02 dashboardPage2;
    public static FragmentDash01 dashboardPage1;
    public static FragmentDash03 dashboardPage3;
}
