/*
 * Shows a list of stored state-of-health records and lets the user export them to, or import them
 * from, comma-separated text. The rows are read from the "soh" shared preferences into sohRows,
 * with rowCount giving how many are valid. Long-pressing the title opens a content picker with
 * request 2, the export button opens a document creator with request 1, and onActivityResult
 * handles both results. An import parses the file in 1024-byte chunks and rewrites the preferences
 * only when reading reaches the end; otherwise it restores the previous rows. The list adapter and
 * long-click listener are both built with this activity, and the adapter is notified after each
 * import attempt.
 */
package com.mg.zs.mgzsev;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import app.obd.SohHistoryAdapter;
import app.obd.SohHistoryLongClickListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class sohHistory extends Activity {


    public SohHistoryAdapter listAdapter;//for log list
    public static final int NO_ID = 0;

    /**
     * Number of valid rows at the front of sohRows; the array itself is usually longer.
     */
    public int rowCount;
    /**
     * Each row holds four strings in the order SoH, odometer, date, firmware, which is also the
     * column order of the exported and imported CSV.
     */
    public String[][] sohRows;
    /**
     * Set once in onCreate from the display rotation and not updated afterwards.
     */
    public boolean landscape = false;


    @Override
    public final void attachBaseContext(Context newBase) {
        // Copies the configuration and pins fontScale to 1.0, so the system font-size setting does
        // not scale this screen's text; the override is applied before the base context is
        // attached.
        Configuration config = new Configuration(newBase.getResources().getConfiguration());
        config.fontScale = 1.0f;
        applyOverrideConfiguration(config);

        super.attachBaseContext(newBase);
    }


    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle("State Of Health");
        setContentView(R.layout.soh_history);


        // 90 and 270 degree rotations count as landscape
        Display display = getWindowManager().getDefaultDisplay();
        int rotation = display.getRotation();
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            landscape = true;
        }


        SharedPreferences sp = getSharedPreferences("soh", Context.MODE_PRIVATE);
        // Stored keys are numbered from 1: with soh_size N, the rows are soh_1..soh_N,
        // odo_1..odo_N and so on; a missing size reads as 0 rows.
        rowCount = sp.getInt("soh_size", 0);

        // 512 rows, or more when more are stored; an import grows the table as it needs.
        sohRows = new String[Math.max(512, rowCount)][4];
        for (int i = 0; i < rowCount; i++) {
            // A missing soh or odo key reads as 0, and a missing date reads as null.
            sohRows[i][0] = Float.toString(sp.getFloat("soh_" + (i + 1), 0));
            sohRows[i][1] = Integer.toString(sp.getInt("odo_" + (i + 1), 0));
            sohRows[i][2] = sp.getString("date_" + (i + 1), null);
            // Firmware text keeps only its last three characters, so "V1234" is shown as "234";
            // text of three characters or fewer is kept whole, and a missing value shows as "---".
            String fwText = sp.getString("firmware_" + (i + 1), null);
            if (fwText != null) {
                if (fwText.length() > 3)
                    sohRows[i][3] = fwText.substring(fwText.length() - 3);
                else
                    sohRows[i][3] = fwText;
            } else
                sohRows[i][3] = "---";
        }


        // Built after the rows are loaded, so the first layout already sees the stored data.
        listAdapter = new SohHistoryAdapter(this);
        ListView listView = findViewById(R.id.listViewSoh);
        listView.setAdapter(listAdapter);
        listView.setOnItemLongClickListener(new SohHistoryLongClickListener(this));


        TextView titleSoH = findViewById(R.id.titleSoH);
        // The picker accepts any MIME type, and its result comes back to onActivityResult with
        // request code 2. Returning false reports the long press as not consumed.
        titleSoH.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {

                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("*/*");
                startActivityForResult(intent, 2); /* for open to load file */

                return false;
            }
        });


        Button btnExport = findViewById(R.id.export);
        btnExport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // The suggested file name is SoH_ followed by today's day-month-year in the
                // default locale; the chosen URI comes back to onActivityResult with request code
                // 1.
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/txt");

                String dateStr = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(new Date());
                intent.putExtra(Intent.EXTRA_TITLE, "SoH_" + dateStr + ".txt");
                startActivityForResult(intent, 1);
            }
        });

    }//------------------------------------------------------------------------------


    /**
     * Accepts an optional leading minus followed by digits with at most one dot, where the dot is
     * neither first after the sign nor last. So "98.5" and "-3" pass, while ".5", "5.", "1.2.3",
     * "-", "+1", "1e3" and "" fail. Spaces fail too, which is why callers trim first.
     */
    public static boolean isNumeric(String str) {
        if (str == null)
            return false;

        int sz = str.length();

        if (sz == 0)
            return false;

        int i = 0;
        if (str.charAt(0) == '-') {
            if (sz == 1)
                return false;
            i = 1;
        }

        for (int j = i; j < sz; j++) {
            char c = str.charAt(j);
            // Characters 46 to 57 are '.', '/' and '0' to '9'; with '/' excluded, only digits and
            // dots get past this check.
            if (c < 46 || c > 57 || c == '/') {
                return false;
            }
        }

        int idx = str.indexOf('.');
        if (idx != -1) {
            // idx <= i means the dot is at index 0 or straight after the minus sign, as in ".5" or
            // "-.5".
            if (idx <= i) {
                return false;
            } else if (idx == str.length() - 1) {
                return false;
            } else if (str.indexOf('.', idx + 1) != -1) {
                return false;
            }
        }

        return true;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        // Cancelled pickers and other results are ignored, and the stored rows stay as they are.
        if (resultCode == Activity.RESULT_OK) {


            if (requestCode == 2) {  /* for open to load file */
                if (data == null)
                    return;


                Uri uri = data.getData();
                InputStream inputStream = null;
                // The first line of an imported file is treated as a header and dropped, matching
                // the header written by export.
                boolean firstLine = true;
                String previousString = "";
                // A failed open or read puts these rows back and leaves the stored ones as they are.
                String[][] keptRows = sohRows.clone();
                int keptCount = rowCount;
                boolean readDone = false;
                try {
                    inputStream = getContentResolver().openInputStream(uri);

                    byte[] buffer = new byte[1024];
                    // Parsed rows overwrite the table from index 0; rows past the new count are
                    // left in the array but are not counted.
                    rowCount = 0;
                    int readCount = 0;
                    // One more pass after the end of the file parses the last, unfinished piece.
                    while (readCount >= 0) {
                        readCount = inputStream.read(buffer);
                        // At the end of the stream read returns -1, so the chunk is empty and only
                        // the carried text is split.
                        String chunk = readCount > 0 ? new String(buffer, 0, readCount, StandardCharsets.UTF_8) : "";

                        // The -1 limit keeps trailing empty strings, so a chunk ending in "\n"
                        // leaves an empty last piece and no row is lost. For example, carried
                        // "98.5,12" plus chunk "000,d,f\n99" splits into "98.5,12000,d,f" and
                        // "99", and "99" is carried forward.
                        String[] rowArray = (previousString + chunk).split("\n", -1);

                        int i = 0;
                        // On the first pass index 0 is the header; while no newline has been seen,
                        // the whole text still counts as header and nothing is parsed.
                        if (firstLine)
                            i = 1;

                        // The header stays skipped until it has been split off.
                        if (rowArray.length > 1)
                            firstLine = false;

                        if (rowArray.length > i) {
                            // The last piece may be cut by the read, so it waits for the next one.
                            for (; i < rowArray.length - (readCount < 0 ? 0 : 1); i++) {


                                // split(",") drops trailing empty fields, so a line like
                                // "98.5,12000,d," gives three columns and is skipped. trim() on
                                // each field also removes a '\r' from CRLF line endings.
                                String[] columnArray = rowArray[i].split(",");
                                // In case when last line is broken, number of columns are incorrect comparing to what we expect.
                                // Check for uncompleted lines
                                if (columnArray.length == 4) {
                                    // A file longer than the table doubles it; each row gets new
                                    // strings, so the kept rows stay as they were.
                                    if (rowCount == sohRows.length)
                                        sohRows = Arrays.copyOf(sohRows, rowCount * 2);
                                    sohRows[rowCount] = new String[4];

                                    if (isNumeric(columnArray[0].trim()))
                                    {
                                        sohRows[rowCount][0] = columnArray[0].trim();


                                    } else {
                                        // A SoH value that is not numeric is kept as "-1", so the
                                        // later Float.parseFloat when saving does not fail.
                                        sohRows[rowCount][0] = "-1";

                                    }

                                    if (isNumeric(columnArray[1].trim()))
                                    {
                                        // odo_N is an integer, so a decimal odometer keeps its
                                        // whole kilometres.
                                        sohRows[rowCount][1] = String.valueOf((int) Double.parseDouble(columnArray[1].trim()));


                                    } else {
                                        sohRows[rowCount][1] = "-1";

                                    }

                                    if (columnArray[2].trim().length()!=0)
                                    {

                                        sohRows[rowCount][2] = columnArray[2].trim();


                                    } else {
                                        // Empty date and firmware fields become "-", so the saved
                                        // strings are never empty.
                                        sohRows[rowCount][2] = "-";

                                    }
                                    if (columnArray[3].trim().length()!=0)
                                    {

                                        sohRows[rowCount][3] = columnArray[3].trim();


                                    } else {
                                        sohRows[rowCount][3] = "-";

                                    }

                                    rowCount++;

                                }
                            }

                        }

                        // The last piece is carried into the next read and parsed there.
                        previousString = rowArray[rowArray.length - 1];
                    }
                    // Reached only when the loop ends without an IOException, which makes this
                    // flag the sole switch between saving and restoring in the finally block.
                    readDone = true;


                } catch (IOException e) {
                    e.printStackTrace();
                } finally {

                    try {
                        if (inputStream != null)
                            inputStream.close();
                    } catch (IOException e) {
                        /* ignore */
                    }

                    if (readDone) {
                        /* save to flash */
                        SharedPreferences.Editor editor;
                        SharedPreferences sharedSave = getSharedPreferences("soh", Context.MODE_PRIVATE);
                        // The old keys are cleared and committed first, so when ten rows were
                        // stored and six are imported, keys 7 to 10 do not survive.
                        sharedSave.edit().clear().commit();

                        editor = sharedSave.edit();

                        editor.putInt("soh_size", rowCount);
                        for (int i = 0; i < rowCount; i++) {


                            // Column 0 is either "-1" or a string accepted by isNumeric, and
                            // column 1 is an int written by String.valueOf, so both parse back.
                            editor.putFloat("soh_" + (i + 1), Float.parseFloat(sohRows[i][0]));
                            editor.putInt("odo_" + (i + 1), Integer.parseInt(sohRows[i][1]));
                            editor.putString("date_" + (i + 1), sohRows[i][2]);
                            editor.putString("firmware_" + (i + 1), sohRows[i][3]);
                        }
                        editor.commit();
                    } else {
                        // Puts back the old row count as well as the old array reference, so the
                        // list shows what is still in the preferences.
                        sohRows = keptRows;
                        rowCount = keptCount;
                    }
                    // Runs in finally, so the list refreshes whether or not the read succeeded.
                    listAdapter.notifyDataSetChanged();

                }

            } else if (requestCode == 1) {


                // format CSV string
                String export = "SoH,ODO,DATE,FIRMWARE" + "\n";//Column caption
                // The output matches the import format: a header line, then four comma-separated
                // columns per row; with no rows, a single sample row is written without a trailing
                // newline.
                if (rowCount != 0)
                    for (int i = 0; i < rowCount; i++)//row data
                        export += sohRows[i][0] + "," +
                                sohRows[i][1] + "," +
                                sohRows[i][2] + "," +
                                sohRows[i][3] + "\n";
                else
                    export += "100.0,0,10-10-2019,R17"; // placeholder row when there is no data

                /* write csv content into Uri */
                OutputStream outputStream = null;
                try {


                    outputStream = getContentResolver().openOutputStream(data.getData());
                    // getBytes() uses the platform default charset, which on Android is UTF-8, the
                    // same charset the import decodes with.
                    outputStream.write(export.getBytes());

                } catch (IOException e) {
                    // A failed write is only logged, and the user gets no message.
                    e.printStackTrace();
                } finally {
                    try {
                        if (outputStream != null)
                            outputStream.close();
                    } catch (IOException e) {

                    }
                }

            }


        }
    }//------------------------------------------------------------------------------

}
