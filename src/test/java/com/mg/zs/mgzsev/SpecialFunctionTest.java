package com.mg.zs.mgzsev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** The special functions. */
public class SpecialFunctionTest extends CarTest {

    @Test
    public void drlOnThenOffWritesTheSettingToTheBodyModuleAndTheDialogCloses() {
        // The module at header 740 answers identifier d01a with 00.
        pairCar().value("740", "d01a", "00");
        specialFunction functions = openSpecialFunctions();

        functions.drlOnButton.performClick();
        // Held in a local because the next click replaces progressDialog.
        ProgressDialog on = functions.progressDialog;
        assertTrue(on.isShowing());
        assertTrue(drive(60000, () -> !on.isShowing()));
        assertTrue(car.commands.contains("021003"));

        functions.drlOffButton.performClick();
        ProgressDialog off = functions.progressDialog;
        assertTrue(drive(60000, () -> !off.isShowing()));
        // Writes are recorded as "header:request", so d01a gets 01 for on and then 00 for off, in
        // that order.
        assertEquals(Arrays.asList("740:2ed01a01", "740:2ed01a00"), car.writes);
    }

    @Test
    public void torqueWithoutTheAppShowsTheToastAndTheOtherButtonsOpenTheirScreens() {
        specialFunction functions = openSpecialFunctions();

        functions.torqueButton.performClick();
        // The toast shows because no Torque app is installed in the test environment.
        assertEquals("Please install Torque app.", ShadowToast.getTextOfLatestToast());

        functions.diagnosticButton.performClick();
        assertEquals(diagnostic.class.getName(), shadowOf(functions).getNextStartedActivity().getComponent().getClassName());
        functions.streamingButton.performClick();
        assertEquals(streaming.class.getName(), shadowOf(functions).getNextStartedActivity().getComponent().getClassName());
        functions.firmwareButton.performClick();
        assertEquals(softwareVersion.class.getName(), shadowOf(functions).getNextStartedActivity().getComponent().getClassName());
    }
}
