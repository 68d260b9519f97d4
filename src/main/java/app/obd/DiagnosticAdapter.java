package app.obd;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mg.zs.mgzsev.R;
import com.mg.zs.mgzsev.diagnostic;

import faults.FaultTable;

/**
 * List adapter of the diagnostic screen: each row shows the ECU name, and the faults when there is
 * fault text.
 */
public final class DiagnosticAdapter extends BaseAdapter {

    public final diagnostic diagnostic;

    public DiagnosticAdapter(diagnostic diagnostic) {
        this.diagnostic = diagnostic;
    }

    @Override
    public final int getCount() {
        // The row count comes from the shared table length, so it must match the number of rows in
        // FaultTable.table.
        return FaultTable.tableLength;
    }

    @Override
    public final Object getItem(int i) {
        return null;
    }

    @Override
    public final long getItemId(int i) {
        return 0;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Recycled rows are reused as they are, so every field below is set again on every
            // call to clear out old content.
            convertView = LayoutInflater.from(diagnostic).inflate(R.layout.diagnostic_listview, null);
        }

        final TextView ecuTitle = convertView.findViewById(R.id.ecuTitle);
        final TextView ecuFault = convertView.findViewById(R.id.ecuFault);

        // The first 7 rows are white, the rest light grey.
        convertView.setBackgroundColor((position < 7) ? Color.WHITE : Color.LTGRAY);

        if (!"".equals(FaultTable.table[position][3])) {
            ecuFault.setVisibility(View.VISIBLE);
            ecuFault.setText(FaultTable.table[position][3]);
        } else {
            ecuFault.setVisibility(View.GONE);
        }

        // The ECU name and column 4 are joined with no separator.
        ecuTitle.setText(FaultTable.table[position][0] + FaultTable.table[position][4]);

        return convertView;
    }
}
