/*
 * Handles taps on the diagnostic fault list. Seven unbroken taps on row 5 open a dialog to erase
 * all codes, and seven on row 7 open one to restore the last backup. The tap counter and the last
 * tapped row live on the diagnostic activity, so they persist between taps. Erasing copies column
 * 1 of the fault table into the "BACKUP_F" preferences and then hands the ERASE_CODE job to the
 * scheduler. Restoring copies those saved values back into column 1.
 */
package com.mg.zs.mgzsev;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import static faults.FaultTable.table;

public final class FaultItemClickListener implements AdapterView.OnItemClickListener {
    public final diagnostic diagnosticScreen;

    public FaultItemClickListener(@NonNull diagnostic activity) {
        this.diagnosticScreen = activity;
    }

    @Override
    public final void onItemClick(@NonNull AdapterView<?> parent, View view, int position, long id) {
        // Repeated taps on item 5 offer to erase all codes, on item 7 to restore the backup
        // A tap on another item than the last one starts the count again, so the taps on item 5
        // or 7 must be unbroken by other items.
        if (position != diagnosticScreen.clearStepItem)
            diagnosticScreen.clearStepCount = 0;
        // Stored after the reset check, so the next tap is compared against this row.
        diagnosticScreen.clearStepItem = position;
        switch (position) {
            case 5: // erase codes
                diagnosticScreen.clearStepCount++;
                // Taps 1 to 3 show nothing, taps 4 to 6 show a countdown and tap 7 opens the
                // dialog. From tap 8 on, the count keeps rising but nothing appears until another
                // row is tapped and the count starts over.
                if (diagnosticScreen.clearStepCount > 3 && diagnosticScreen.clearStepCount < 8) {
                    if (diagnosticScreen.clearStepCount == 7) {
                        new AlertDialog.Builder(diagnosticScreen)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setCancelable(false)
                                .setTitle("Are you sure ?")
                                .setMessage("Clearing All Error Code.")
                                .setNegativeButton("Yes", new DialogInterface.OnClickListener() {
                                    // Runs for the "Yes" label, which sits on the dialog's
                                    // negative button.
                                    @Override
                                    public final void onClick(@NonNull DialogInterface dialog, int which) {
                                        // Erases only while the scheduler is idle; otherwise a
                                        // toast reports that a job is running and nothing is
                                        // backed up.
                                        if (AppState.processStatus < 0) {
                                            SharedPreferences prefs = diagnosticScreen.getSharedPreferences("BACKUP_F", Context.MODE_PRIVATE);
                                            SharedPreferences.Editor editor = prefs.edit();
                                            // back up the current codes before erasing

                                            for (int i = 0; i < table.length; i++) {
                                                // One key per table row, "backup_f" plus the row
                                                // index, holding that row's raw code string from
                                                // column 1.
                                                editor.putString("backup_f" + i, table[i][1]);
                                            }

                                            // apply writes to disk in the background, while the
                                            // in-memory preferences already hold the backup.
                                            editor.apply();
                                            // Claims the scheduler for the erase job the same way
                                            // the Scan button claims it for a scan.
                                            AppState.processStatus = 0;
                                            AppState.currentProcess = AppState.ProcessName.PROC_NAME_ERASE_CODE;

                                            diagnosticScreen.refreshDone = false;
                                            Toast.makeText(diagnosticScreen.getApplicationContext(), "Deleting", Toast.LENGTH_LONG).show();
                                        } else {
                                            Toast.makeText(diagnosticScreen.getApplicationContext(), "Some process is running.", Toast.LENGTH_LONG).show();
                                        }
                                    }
                                })
                                .setPositiveButton("No", new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(@NonNull DialogInterface dialog, int which) {
                                        Toast.makeText(diagnosticScreen.getApplicationContext(), "Nothing Happened", Toast.LENGTH_LONG).show();
                                    }
                                })
                                .show();
                    } else {
                        // Taps 4, 5 and 6 read 3, 2 and 1 steps to go.
                        Toast.makeText(
                                diagnosticScreen,
                                "You are now " + (7 - diagnosticScreen.clearStepCount) + " steps away from being a eraser.",
                                Toast.LENGTH_SHORT
                        ).show();
                    }
                }
                break;

            case 7: // restore backed up codes
                // Shares the counter with row 5, so after a run of taps on row 5 the first tap on
                // row 7 resets the count to 0 and raises it to 1.
                diagnosticScreen.clearStepCount++;
                if (diagnosticScreen.clearStepCount > 3 && diagnosticScreen.clearStepCount < 8) {
                    if (diagnosticScreen.clearStepCount == 7) {
                        new AlertDialog.Builder(diagnosticScreen)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setCancelable(false)
                                .setTitle("Are you sure ?")
                                .setMessage("Re-Load the last Error Code.")
                                .setNegativeButton("Yes", new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(@NonNull DialogInterface dialog, int which) {
                                        // Restore does not check processStatus. Rows with no saved
                                        // key get "-", which loadFaultDescriptions turns into an
                                        // empty text with a count of 0.
                                        SharedPreferences prefs = diagnosticScreen.getSharedPreferences("BACKUP_F", Context.MODE_PRIVATE);

                                        for (int i = 0; i < table.length; i++) {
                                            table[i][1] = prefs.getString("backup_f" + i, "-");
                                        }

                                        diagnosticScreen.refreshDone = false;
                                        Toast.makeText(diagnosticScreen.getApplicationContext(), "Done", Toast.LENGTH_LONG).show();
                                    }
                                })
                                .setPositiveButton("No", new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(@NonNull DialogInterface dialog, int which) {
                                        Toast.makeText(diagnosticScreen.getApplicationContext(), "Nothing Happened", Toast.LENGTH_LONG).show();
                                    }
                                })
                                .show();
                    } else {
                        // Taps 4, 5 and 6 show 3, 2 and 1 steps to go, as for row 5.
                        Toast.makeText(
                                diagnosticScreen,
                                "You are now " + (7 - diagnosticScreen.clearStepCount) + " steps away from undoing.",
                                Toast.LENGTH_SHORT
                        ).show();
                    }
                }
                break;
        }
    }
}
