/*
 * Feeds a ListView from one String table of ObdDecoder, one list row per table row showing columns
 * 0, 1 and 2. Only the table's reference is kept, so values written into it show once
 * notifyDataSetChanged asks for the views again.
 */
package app.obd;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mg.zs.mgzsev.R;
import com.mg.zs.mgzsev.streaming;

/**
 * Streaming list adapter over one of ObdDecoder's tables: each row shows name, value and unit.
 * This one lists the main table (the Mix tab).
 */
public class GeneralAdapter extends BaseAdapter {

    public final streaming streaming;
    public final String[][] table;

    public GeneralAdapter(streaming streaming) {
        this(streaming, ObdDecoder.mainTable);
    }

    protected GeneralAdapter(streaming streaming, String[][] table) {
        this.streaming = streaming;
        this.table = table;
    }

    @Override
    public final int getCount() {
        return table.length;
    }

    @Override
    public final Object getItem(int i) {
        // Rows are addressed by position alone; no item object or stable id is offered.
        return null;
    }

    @Override
    public final long getItemId(int i) {
        return 0;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(streaming).inflate(R.layout.streaming_listview, null);
        }

        // Set on each call since a recycled view keeps its old colour: even positions white, odd
        // light grey, e.g. position 3 grey.
        convertView.setBackgroundColor((position % 2 == 0) ? Color.WHITE : Color.LTGRAY);

        ((TextView) convertView.findViewById(R.id.streamName)).setText(table[position][0]);
        ((TextView) convertView.findViewById(R.id.streamValue)).setText(table[position][1]);
        ((TextView) convertView.findViewById(R.id.streamUnit)).setText(table[position][2]);

        return convertView;
    }
}
