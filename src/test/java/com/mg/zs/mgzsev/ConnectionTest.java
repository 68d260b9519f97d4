package com.mg.zs.mgzsev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The app connects to the saved adapter, reads the car, disconnects and quits. */
public class ConnectionTest extends CarTest {

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private int sohRequests() {
        int count = 0;
        for (String command : car.commands) {
            count += command.equals("0322b061") ? 1 : 0;
        }
        return count;
    }

    @Test
    public void readsTheCarOnceConnectedAndKeepsTheSohHistory() {
        MainActivity main = startConnected();

        assertEquals("OBDII", text(main, R.id.connected_status_text));
        assertEquals("LSJA24U98MS012345", text(main, R.id.lbProgName));
        assertEquals("94.7 %", text(main, R.id.lbProgPercent));
        assertEquals(95, main.progressBar.getProgress());
        assertEquals("45300 km", text(main, R.id.lbOdo));
        assertEquals("Model : A24U9", text(main, R.id.txtModel));
        assertEquals(3, AppState.connection.state);
        SharedPreferences soh = main.getSharedPreferences("soh", Context.MODE_PRIVATE);
        assertEquals(1, soh.getInt("soh_size", 0));
        assertEquals(94.7f, soh.getFloat("soh_1", 0), 0);
        assertEquals(45300, soh.getInt("odo_1", 0));

        // The main screen keeps reading: the same SOH adds nothing, a new one a second entry.
        assertTrue(drive(20000, () -> sohRequests() == 2));
        // The condition is never true, so this runs the scheduler for three full seconds before
        // checking that the repeated value added nothing.
        drive(3000, () -> false);
        assertEquals(1, soh.getInt("soh_size", 0));
        // 2490 is 9360, so the next read gives 93.6 % and the history grows to two entries.
        car.value("7e5", "b061", "2490");
        assertTrue(drive(20000, () -> soh.getInt("soh_size", 0) == 2));
        assertEquals(93.6f, soh.getFloat("soh_2", 0), 0);
        // The delayed connector found the link up: the adapter was connected to once.
        assertEquals(1, car.sockets);
    }

    @Test
    public void backAsksWhileConnectedDisconnectEndsTheLinkAndQuitCloses() {
        MainActivity main = startConnected();

        main.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Closing App", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(main.isFinishing());

        shadowOf(main).clickMenuItem(R.id.menu_disconnect);
        drive(1000, () -> false);
        assertEquals(0, AppState.connection.state);
        // The command count is taken before and after three more seconds and must match, so after
        // disconnect nothing more is sent.
        int sent = car.commands.size();
        drive(3000, () -> false);
        assertEquals(sent, car.commands.size());

        shadowOf(main).clickMenuItem(R.id.menu_quit);
        assertEquals("Exit", ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
    }
}
