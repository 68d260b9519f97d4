package com.mg.zs.mgzsev;

import static faults.FaultTable.table;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The fault codes of the modules, their text, erase and restore. */
public class DiagnosticTest extends CarTest {

    /**
     * Repeats a click on one list row; the erase and restore below are reached only by several
     * taps on a row.
     */
    private static void taps(diagnostic screen, int row, int count) {
        for (int i = 0; i < count; i++) {
            screen.listView.performItemClick(null, row, row);
        }
    }

    /**
     * On this dialog the negative button is the one that confirms. Idling the main looper lets the
     * click's effects run before the test goes on.
     */
    private static void yes() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rawCodesAreDecodedIntoText() {
        diagnostic screen = Robolectric.buildActivity(diagnostic.class).setup().get();
        // Rows 2 to 7 cover each kind of raw text: two codes, four codes with different status
        // bytes, and the markers for no reply, scanning, a failed clear and an empty string.
        table[2][1] = "C111002FC999000E";
        table[3][1] = "C1000008C1000000C100000CC1000009";
        table[4][1] = "NO DATA";
        table[5][1] = "---";
        table[6][1] = "NG";
        table[7][1] = "";
        screen.loadFaultDescriptions();

        // C11100 with status 2F reads U0111, Current. C99900 has no text in this row's list, so
        // only the code and the status word Pending remain.
        assertEquals("U0111 - Lost Communication With Battery Energy Control Module A [Current]\nU0999 [Pending]",
                table[2][3]);
        assertEquals(" (2)", table[2][4]);
        // The same code with status 08, 00, 0C and 09 gives Aging, Other and Past, and for 09,
        // which has no word, the number itself in brackets.
        assertEquals("U0100 - Lost Communication With ECM/PCM A [Aging]\n"
                + "U0100 - Lost Communication With ECM/PCM A [Other]\n"
                + "U0100 - Lost Communication With ECM/PCM A [Past]\n"
                + "U0100 - Lost Communication With ECM/PCM A [9]", table[3][3]);
        assertEquals(" (4)", table[3][4]);
        assertEquals("Not response", table[4][3]);
        assertEquals("Scanning", table[5][3]);
        assertEquals("Cannot Clear Code", table[6][3]);
        assertEquals("", table[7][3]);
        assertEquals(" (0)", table[7][4]);
    }

    @Test
    public void scanReadsTheCodesEraseClearsThemAndRestoreBringsTheBackupBack() {
        pairCar().codes("7e3", "C111002F").codes("740", "C1400008");
        specialFunction functions = openSpecialFunctions();
        functions.diagnosticButton.performClick();
        ActivityController<diagnostic> controller = Robolectric.buildActivity(diagnostic.class,
                shadowOf(functions).getNextStartedActivity()).setup();
        diagnostic screen = controller.get();

        screen.findViewById(R.id.diagnostic_scan).performClick();
        assertTrue(driveUntilIdle());
        drive(2000, () -> false);
        assertEquals("C111002F", table[2][1]);
        assertTrue(table[2][3].startsWith("U0111 - "));
        assertEquals("C1400008", table[14][1]);
        assertEquals("Not response", table[0][3]);

        taps(screen, 5, 7);
        yes();
        assertTrue(driveUntilIdle());
        drive(2000, () -> false);
        assertEquals("", car.codes("7e3"));
        assertEquals("", car.codes("740"));
        assertEquals("", table[2][3]);
        assertEquals("Cannot Clear Code", table[0][3]);

        // One tap on row 0 and then seven on row 7 bring up the restore dialog, which puts the
        // backed-up codes back in the table.
        taps(screen, 0, 1);
        taps(screen, 7, 7);
        yes();
        assertEquals("C111002F", table[2][1]);

        // saved on leaving, there again when the screen is reopened
        controller.pause().stop().destroy();
        // Blanking the row before a new screen is built shows that the code comes from what the
        // destroyed screen saved, and that it is decoded again on load.
        table[2][1] = "-";
        Robolectric.buildActivity(diagnostic.class).setup();
        assertEquals("C111002F", table[2][1]);
        assertTrue(table[2][3].startsWith("U0111 - "));
    }
}
