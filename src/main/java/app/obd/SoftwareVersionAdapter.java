/*
 * Supplies one list row per row of FirmwareTable.IDTABLE, reading columns 0, 1, 3 and 4 of that
 * row on each getView call. The activity's landscape flag picks between the full version text and
 * a short suffix, and alternate rows are striped white and light grey.
 */
package app.obd;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mg.zs.mgzsev.R;
import com.mg.zs.mgzsev.softwareVersion;

import firmware.FirmwareTable;

/**
 * List adapter of the software version screen: landscape shows the whole version, portrait only
 * its last three characters.
 */
public final class SoftwareVersionAdapter extends BaseAdapter {

    /**
     * Context used to inflate rows and source of the landscape flag, read on each getView call.
     */
    public final softwareVersion softwareVersion;

    public SoftwareVersionAdapter(softwareVersion softwareVersion) {
        this.softwareVersion = softwareVersion;
    }

    @Override
    public final int getCount() {
        // One list row per row of FirmwareTable.IDTABLE.
        return FirmwareTable.IDTABLE.length;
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
        // A recycled view is reused as it is; the background and all three texts are set again
        // below, so nothing from an earlier row stays.
        if (convertView == null) {
            convertView = LayoutInflater.from(softwareVersion).inflate(R.layout.software_listview, null);
        }

        String firmwareText;

        final TextView title = convertView.findViewById(R.id.baseUserTitle);
        final TextView desc = convertView.findViewById(R.id.baseUserDesc);
        final TextView firmware = convertView.findViewById(R.id.firmware_version);

        // Even positions are white, odd positions light grey.
        convertView.setBackgroundColor((position % 2 == 0) ? Color.WHITE : Color.LTGRAY);

        String vender = FirmwareTable.IDTABLE[position][0];
        String version = FirmwareTable.IDTABLE[position][4];
        String ecuDesc = FirmwareTable.IDTABLE[position][1];
        String firmwareVersion = FirmwareTable.IDTABLE[position][3];

        desc.setText(ecuDesc);

        if (softwareVersion.landscape) {
            title.setText(vender + " - " + version);
            firmwareText = "[" + firmwareVersion + "]";
        } else {
            title.setText(vender);
            // Portrait keeps only the last three characters behind a dash, e.g. ABCDEF becomes
            // -DEF; a string of three characters or fewer shows nothing.
            if (firmwareVersion.length() > 3)
                firmwareText = "-" + firmwareVersion.substring(firmwareVersion.length() - 3, firmwareVersion.length());
            else
                firmwareText = "";
        }

        firmware.setText(firmwareText);

        return convertView;
    }
}
