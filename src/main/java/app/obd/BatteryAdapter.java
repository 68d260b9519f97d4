package app.obd;

import com.mg.zs.mgzsev.streaming;

/**
 * Lists the battery table (the Batt tab).
 */
public final class BatteryAdapter extends GeneralAdapter {

    public BatteryAdapter(streaming streaming) {
        // The table is kept by reference, so every redraw shows the battery rows' current values.
        super(streaming, ObdDecoder.batteryTable);
    }
}
