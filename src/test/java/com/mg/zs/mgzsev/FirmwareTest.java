package com.mg.zs.mgzsev;

import static elm327.Elm327StandIn.hex;
import static firmware.FirmwareTable.IDTABLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The firmware screen reads the modules' versions and keeps them. */
public class FirmwareTest extends CarTest {

    @Test
    public void refreshReadsTheVersionsWhichAreSavedAndShownAgain() {
        // The f194 answers fill column 1, the software number, and the f195 answers fill column 3,
        // the version; the 7e5 pair lands in row 7.
        pairCar().value("7e3", "f194", hex("S10-2500")).value("7e3", "f195", hex("SW0017"))
                .value("7e5", "f194", hex("BMS-0042")).value("7e5", "f195", hex("V1.20"));
        specialFunction functions = openSpecialFunctions();
        functions.firmwareButton.performClick();
        ActivityController<softwareVersion> controller = Robolectric.buildActivity(softwareVersion.class,
                shadowOf(functions).getNextStartedActivity()).setup();
        softwareVersion screen = controller.get();

        View refresh = screen.findViewById(R.id.refresh);
        assertTrue(refresh.isEnabled());
        refresh.performClick();
        assertTrue(driveUntilIdle());
        assertEquals("S10-2500", IDTABLE[0][1]);
        assertEquals("SW0017", IDTABLE[0][3]);
        assertEquals("BMS-0042", IDTABLE[7][1]);
        assertEquals("V1.20", IDTABLE[7][3]);
        assertEquals("-", IDTABLE[1][1]);

        ListView list = screen.findViewById(R.id.listViewExample);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("S10-2500", ((TextView) row.findViewById(R.id.baseUserDesc)).getText().toString());
        // For the version SW0017 the list row shows -017 rather than the whole string.
        assertEquals("-017", ((TextView) row.findViewById(R.id.firmware_version)).getText().toString());

        controller.pause().stop().destroy();
        // Resetting two cells before rebuilding shows that they are read back from what the
        // destroyed screen saved.
        IDTABLE[0][1] = "-";
        IDTABLE[7][3] = "-";
        Robolectric.buildActivity(softwareVersion.class).setup();
        assertEquals("S10-2500", IDTABLE[0][1]);
        assertEquals("V1.20", IDTABLE[7][3]);
    }
}
