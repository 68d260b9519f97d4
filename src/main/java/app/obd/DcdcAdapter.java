package app.obd;

import com.mg.zs.mgzsev.streaming;

/**
 * Lists the LV (DC-DC converter) table (the DCDC tab).
 */
public final class DcdcAdapter extends GeneralAdapter {

    public DcdcAdapter(streaming streaming) {
        // The table is kept by reference, so every redraw shows the LV rows' current values.
        super(streaming, ObdDecoder.lvTable);
    }
}
