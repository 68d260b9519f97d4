package com.mg.zs.mgzsev;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import app.obd.DashValues;
import app.obd.ObdDecoder;
import elm327.Elm327StandIn;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the app in Robolectric against the adapter stand-in. AppState and the tables are static and
 * outlive a test, so each test starts from their first values.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class CarTest {

    /**
     * Set by pairCar; startConnected builds the default car if a test did not.
     */
    protected Elm327StandIn car;

    @Before
    public void resetState() {
        // Static state survives from one test to the next in the same process, so every field here
        // is put back to its first value before each test.
        AppState.enabled = true;
        AppState.connection = null;
        AppState.currentProcess = AppState.ProcessName.PROC_NAME_NONE;
        AppState.pendingProcesses.clear();
        AppState.replyCount = 1;
        AppState.requestState = 1;
        AppState.deviceName = "no devices";
        AppState.firstConnect = true;
        AppState.processStatus = 0;
        AppState.pollDelayMs = 500;
        AppState.responseBuffer.setLength(0);
        AppState.replyReceived = false;
        AppState.reconnectPending = false;
        AppState.sohPercent = 0;
        AppState.odometerKm = 0;
        AppState.scanEnabled = false;
        AppState.dashboardFirst = true;
        AppState.debugMode = false;
        AppState.dashboardPage = 0;
        AppState.dashboardPageTarget = 0;
        ObdDecoder.pidIndex = 0;
        ObdDecoder.lastHeader = "";
        ObdDecoder.mode = 0;
        DashValues.efficiencyMode = false;
    }

    /** The stand-in with a small car: VIN, SOH 94.70 % and 45300 km, read by the main screen. */
    protected Elm327StandIn pairCar() {
        car = new Elm327StandIn("00:1D:A5:68:98:8B", "OBDII");
        // The VIN is sent as the hex of its characters. SOH 0x24FE is 9470, shown as 94.70 %, and
        // odometer 0x00B0F4 is 45300 km.
        return car.value("7e3", "f190", Elm327StandIn.hex("LSJA24U98MS012345"))
                .value("7e5", "b061", "24FE")
                .value("720", "b101", "00B0F4");
    }

    /** Starts the main screen with the stand-in saved as the adapter, and lets it read the car. */
    protected MainActivity startConnected() {
        if (car == null) {
            pairCar();
        }
        // commit rather than apply, so the address is written before the main screen reads it at
        // creation.
        RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE)
                .edit().putString("mac_address", car.device.getAddress()).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The dashboard button starts disabled and is enabled once the car has been read, which is
        // what this waits for.
        assertTrue(drive(20000, () -> main.dashboardButton.isEnabled()));
        return main;
    }

    /** Reads the car on the main screen, then opens the special functions as the user does. */
    protected specialFunction openSpecialFunctions() {
        MainActivity main = startConnected();
        main.findViewById(R.id.btn_other).performClick();
        return next(main, specialFunction.class);
    }

    /** The activity that "from" started last, built and brought up as the system would. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails the test unless the last activity started from "from" is of the given class.
        assertTrue(intent.getComponent().getClassName().equals(type.getName()));
        // The same intent is passed on, so the new screen sees its extras.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static boolean drive(long ms, java.util.function.BooleanSupplier done) {
        return Elm327StandIn.drive(ms, done);
    }

    /** Lets the scheduler finish the process a screen started. */
    protected static boolean driveUntilIdle() {
        // A negative processStatus counts as no process running. 60 s of scheduler time covers a
        // scan of every module.
        return drive(60000, () -> AppState.processStatus < 0);
    }
}
