/*
 * Checks that the streaming screen polls the car for the tab being shown. The mix tab's first row
 * must show the vehicle speed, and after switching to tab 3 the tyre pressures and temperatures
 * must appear from the answers of module 724.
 */
package com.mg.zs.mgzsev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;

/** The streaming screen polls the table of the tab shown. */
public class StreamingTest extends CarTest {

    @Test
    public void mixTabShowsMainValuesAndTpmsTabPollsTheTyres() {
        pairCar().value("7e3", "ba00", "59D8") // 30 km/h
                .value("724", "b001", "3C3C3A30")
                .value("724", "b003", "2D2E2F30");
        specialFunction functions = openSpecialFunctions();
        functions.streamingButton.performClick();
        streaming screen = next(functions, streaming.class);

        ListView mix = screen.findViewById(R.id.listViewGeneral);
        // Polls for up to 30 s of app time until the first mix row shows 30.0.
        assertTrue(drive(30000, () -> {
            View row = mix.getAdapter().getView(0, null, mix);
            return "30.0".equals(((TextView) row.findViewById(R.id.streamValue)).getText().toString());
        }));

        ((TabHost) screen.findViewById(R.id.tabhostStream)).setCurrentTab(3);
        // The wait covers one pressure and one temperature, so the four values checked after it
        // can be read without waiting.
        assertTrue(drive(30000, () -> "27.8 psi".equals(screen.pressureRearLeft.getText().toString())
                && "30 c".equals(screen.tempFrontLeft.getText().toString())));
        assertEquals("34.8 psi", screen.pressureFrontRight.getText().toString());
        assertEquals("33.6 psi", screen.pressureRearRight.getText().toString());
        assertEquals("36 c", screen.tempRearLeft.getText().toString());
        assertEquals("34 c", screen.tempRearRight.getText().toString());
    }
}
