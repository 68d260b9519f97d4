/*
 * Renders the first rowCount entries of the activity's sohRows table as SOH with a percent sign,
 * odometer with km, and column 2 followed by column 3 in brackets. Rows are striped white and
 * light grey, and the third text is hidden when the activity is not in landscape.
 */
package app.obd;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mg.zs.mgzsev.R;
import com.mg.zs.mgzsev.sohHistory;

/**
 * List adapter of the SOH history screen: shows SOH, odometer and date, and hides the date in
 * portrait.
 */
public final class SohHistoryAdapter extends BaseAdapter {

    public final sohHistory sohHistory;

    public SohHistoryAdapter(sohHistory sohHistory) {
        this.sohHistory = sohHistory;
    }

    @Override
    public int getCount() {
        // Only the first rowCount rows are listed; the long-press listener lowers this after a
        // delete, so entries past it are ignored.
        return sohHistory.rowCount;
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(sohHistory).inflate(R.layout.soh_history_listview, null);
        }

        convertView.setBackgroundColor((position % 2 == 0) ? Color.WHITE : Color.LTGRAY);

        final TextView soh = convertView.findViewById(R.id.soh_soh);
        final TextView odo = convertView.findViewById(R.id.soh_odo);
        final TextView date = convertView.findViewById(R.id.soh_date);

        // Each row's columns are used as stored strings, e.g. {93.5, 41200, ...} shows 93.5 % and
        // 41200 km.
        soh.setText((sohHistory.sohRows[position][0] + " %"));
        odo.setText((sohHistory.sohRows[position][1] + " km"));
        date.setText((sohHistory.sohRows[position][2] + "[" + sohHistory.sohRows[position][3] + "]"));

        // The date is only hidden here, never made visible again; INVISIBLE keeps its space in the
        // row layout.
        if (!sohHistory.landscape) {
            date.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }
}
