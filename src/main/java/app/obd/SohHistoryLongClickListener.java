/*
 * Handles a long press on an SOH history row by asking for confirmation in a dialog that cannot be
 * cancelled. On Yes it shifts later rows up over the pressed one in the activity's sohRows array,
 * lowers rowCount, rewrites the whole soh SharedPreferences file from the remaining rows and tells
 * the list adapter to redraw. On No it only shows a toast. Returning true marks the long press as
 * consumed.
 */
package app.obd;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.mg.zs.mgzsev.sohHistory;

/**
 * Long-press listener of the SOH history screen: once confirmed, deletes the row, rewrites the
 * SharedPreferences and refreshes the list.
 */
public final class SohHistoryLongClickListener implements AdapterView.OnItemLongClickListener {

    public final sohHistory sohHistory;

    public SohHistoryLongClickListener(sohHistory sohHistory) {
        this.sohHistory = sohHistory;
    }

    @Override
    public boolean onItemLongClick(final AdapterView<?> parent, final View v, final int position, long id) {

        // setCancelable(false) means the dialog closes only through one of its two buttons.
        new AlertDialog.Builder(sohHistory)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setCancelable(false)
                .setTitle("Are you sure ?")
                .setMessage("Deleting the " + sohHistory.sohRows[position][0] + " Soh data.")

                .setNegativeButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // delete
                        for (int i = position, j = sohHistory.rowCount - 1; i < j; i++) {
                            sohHistory.sohRows[i] = sohHistory. sohRows[i + 1];
                        }
                        sohHistory.rowCount -= 1;

                        SharedPreferences pref = sohHistory.getSharedPreferences("soh", Context.MODE_PRIVATE);
                        // Clearing first drops the keys of the old last row, which the loop below
                        // would not overwrite because it writes one row fewer.
                        pref.edit().clear().commit();
                        final SharedPreferences.Editor editor = pref.edit();
                        editor.putInt("soh_size", sohHistory.rowCount);
                        // Keys are 1-based, so row 0 is stored as soh_1 and odo_1; columns 0 and 1
                        // are parsed back to float and int, so a row whose text is not numeric
                        // throws NumberFormatException here.
                        for (int i = 0, j = sohHistory.rowCount; i < j; i++) {
                            editor.putFloat(("soh_" + (i + 1)), Float.parseFloat(sohHistory.sohRows[i][0]));
                            editor.putInt(("odo_" + (i + 1)), Integer.parseInt(sohHistory.sohRows[i][1]));
                            editor.putString(("date_" + (i + 1)), sohHistory.sohRows[i][2]);
                            editor.putString(("firmware_" + (i + 1)), sohHistory.sohRows[i][3]);
                        }
                        // commit writes synchronously before the toast and the list refresh.
                        editor.commit();

                        Toast.makeText(sohHistory.getApplicationContext(), "Deleting", Toast.LENGTH_LONG).show();

                        // Redraws the list from the shortened table; getCount now returns the
                        // lowered rowCount.
                        sohHistory.listAdapter.notifyDataSetChanged();
                    }

                }).setPositiveButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Toast.makeText(sohHistory.getApplicationContext(), "Nothing Happened", Toast.LENGTH_LONG).show();
                    }
                }).show();

        // True consumes the long press, so no normal item click follows it.
        return true;
    }
}
