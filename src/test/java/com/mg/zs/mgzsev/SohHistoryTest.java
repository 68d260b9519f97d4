/*
 * Checks the SOH history screen against rows seeded into its "soh" preferences file: it shows
 * them, deletes one on a long press and a dialog button, exports them as CSV and imports CSV files
 * of any size. A failed import or export must leave both the stored rows and the list as they
 * were. Each test calls open() first, because open() sets the soh field that the assertions read
 * back.
 */
package com.mg.zs.mgzsev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;

/** The SOH history screen. */
public class SohHistoryTest extends CarTest {

    /**
     * The same preferences file the screen uses, so a test can read back what the screen stored.
     */
    private SharedPreferences soh;

    /**
     * Seeds n rows under keys numbered 1..n and then builds the activity. For example, open(95.5f,
     * 95.0f) stores soh_size 2 and, for row 2, soh_2 95.0, odo_2 2000, date_2 "02-01-2026" and
     * firmware_2 "BMS-R12".
     */
    private sohHistory open(float... values) {
        soh = RuntimeEnvironment.getApplication().getSharedPreferences("soh", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = soh.edit().putInt("soh_size", values.length);
        for (int i = 1; i <= values.length; i++) {
            edit.putFloat("soh_" + i, values[i - 1]).putInt("odo_" + i, 1000 * i)
                    .putString("date_" + i, "0" + i + "-01-2026").putString("firmware_" + i, "BMS-R1" + i);
        }
        // commit() writes at once, so the rows are in place before the activity is created and
        // reads them.
        edit.commit();
        return Robolectric.buildActivity(sohHistory.class).setup().get();
    }

    @Test
    public void listsTheSavedRowsAndALongPressThenYesDeletesOne() {
        sohHistory screen = open(95.5f, 95.0f, 94.5f);
        ListView list = screen.findViewById(R.id.listViewSoh);
        // Position 1 is the second seeded row, so it shows 95.0 and 2000 km.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("95.0 %", ((TextView) row.findViewById(R.id.soh_soh)).getText().toString());
        assertEquals("2000 km", ((TextView) row.findViewById(R.id.soh_odo)).getText().toString());

        // The long press passes position 0, so the first row (95.5) is the one the test expects to
        // go, even though the view handed over is row 1.
        list.getOnItemLongClickListener().onItemLongClick(list, row, 0, 0);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the work the button posted to the main looper, so the list and preferences are
        // updated before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, list.getAdapter().getCount());
        // The remaining rows are renumbered from 1, and firmware_2 is rewritten as "R13" rather
        // than the seeded "BMS-R13".
        assertEquals(2, soh.getInt("soh_size", 0));
        assertEquals(95.0f, soh.getFloat("soh_1", 0), 0);
        assertEquals(2000, soh.getInt("odo_1", 0));
        assertEquals(94.5f, soh.getFloat("soh_2", 0), 0);
        assertEquals("R13", soh.getString("firmware_2", null));
    }

    @Test
    public void exportWritesTheCsvAndImportOfALargeFileGivesEveryRowOnce() {
        sohHistory screen = open(95.5f, 95.0f);
        screen.findViewById(R.id.export).performClick();
        // Export asks for a new document. Answering RESULT_OK with a URI whose output stream is
        // registered lets the test capture the bytes.
        ShadowActivity.IntentForResult export = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, export.intent.getAction());
        Uri document = Uri.parse("content://documents/soh.txt");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowOf(screen.getContentResolver()).registerOutputStream(document, written);
        shadowOf(screen).receiveResult(export.intent, Activity.RESULT_OK, new Intent().setData(document));
        // A header line comes first, then one line per row in stored order, with the firmware
        // written without its "BMS-" prefix.
        assertEquals("SoH,ODO,DATE,FIRMWARE\n95.5,1000,01-01-2026,R11\n95.0,2000,02-01-2026,R12\n",
                written.toString());

        // 600 rows, more than the 512 the screen starts with, cut by the 1024-byte reads; the last
        // odometer is a decimal one
        StringBuilder csv = new StringBuilder("SoH,ODO,DATE,FIRMWARE\n");
        for (int i = 1; i <= 600; i++) {
            // For example, i = 600 gives "96.0,10600.7,01-01-2026,R600".
            csv.append(90 + i / 100.0).append(',').append(10000 + i).append(i == 600 ? ".7" : "")
                    .append(",01-01-2026,R").append(i).append('\n');
        }
        Uri file = Uri.parse("content://documents/import.csv");
        shadowOf(screen.getContentResolver()).registerInputStream(file,
                new ByteArrayInputStream(csv.toString().getBytes(StandardCharsets.UTF_8)));
        screen.findViewById(R.id.titleSoH).performLongClick();
        ShadowActivity.IntentForResult open = shadowOf(screen).getNextStartedActivityForResult();
        // Request code 2 marks the import picker that a long press on the title starts.
        assertEquals(2, open.requestCode);
        shadowOf(screen).receiveResult(open.intent, Activity.RESULT_OK, new Intent().setData(file));

        assertEquals(600, soh.getInt("soh_size", 0));
        for (int i = 1; i <= 600; i++) {
            assertEquals("R" + i, soh.getString("firmware_" + i, null));
            // Row 600 is expected as 10600, so the decimal part of its odometer is dropped.
            assertEquals(10000 + i, soh.getInt("odo_" + i, 0));
        }

        // a header-only file, no final newline: the header is no row
        shadowOf(screen.getContentResolver()).registerInputStream(file,
                new ByteArrayInputStream("SoH,ODO,DATE,FIRMWARE".getBytes(StandardCharsets.UTF_8)));
        screen.findViewById(R.id.titleSoH).performLongClick();
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(file));
        // The default of -1 shows that the size was written as 0 and not just left absent.
        assertEquals(0, soh.getInt("soh_size", -1));
        assertFalse(soh.contains("soh_1"));
    }

    @Test
    public void aFailedImportOrExportKeepsTheStoredRows() {
        sohHistory screen = open(95.5f, 95.0f);
        ListView list = screen.findViewById(R.id.listViewSoh);
        Uri broken = Uri.parse("content://documents/broken.csv");
        // The stream gives a valid header and one row, then throws on the next read.
        shadowOf(screen.getContentResolver()).registerInputStream(broken, new SequenceInputStream(
                new ByteArrayInputStream("SoH,ODO,DATE,FIRMWARE\n90.0,1,01-01-2026,R1\n".getBytes(StandardCharsets.UTF_8)),
                new InputStream() {
                    @Override
                    public int read() throws IOException {
                        throw new IOException("read error");
                    }
                }));
        // The first URI cannot be opened at all, and the second fails partway through. Either way
        // the old rows stay, and firmware_1 still reads "BMS-R11", so they were not rewritten.
        for (String file : new String[]{"file:///nonexistent/soh.csv", broken.toString()}) {
            screen.findViewById(R.id.titleSoH).performLongClick();
            shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent,
                    Activity.RESULT_OK, new Intent().setData(Uri.parse(file)));
            assertEquals(2, soh.getInt("soh_size", 0));
            assertEquals("BMS-R11", soh.getString("firmware_1", null));
            assertEquals(2, list.getAdapter().getCount());
            assertEquals("95.5 %", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.soh_soh)).getText().toString());
        }

        // An export to a path that cannot be opened must not change the stored rows.
        screen.findViewById(R.id.export).performClick();
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///nonexistent/soh.txt")));
        assertEquals(2, soh.getInt("soh_size", 0));
    }
}
