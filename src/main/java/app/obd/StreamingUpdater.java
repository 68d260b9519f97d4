/*
 * Refreshes whichever streaming tab is selected and then posts itself back onto streaming.handler,
 * so one run keeps the refresh repeating. The three list tabs just ask their adapters to rebuild;
 * any other tab number writes the tyre table's values into eight text views.
 */
package app.obd;

import android.widget.TextView;

import com.mg.zs.mgzsev.streaming;

/**
 * Redraws the streaming tab on screen from the tables the STREAM process fills, every 500 ms.
 */
public final class StreamingUpdater implements Runnable {

    public final streaming streaming;

    public StreamingUpdater(streaming streaming) {
        this.streaming = streaming;
    }

    @Override
    public void run() {
        switch (streaming.currentTab) {
            case 0:
                streaming.generalAdapter.notifyDataSetChanged();
                break;
            case 1:
                streaming.batteryAdapter.notifyDataSetChanged();
                break;
            case 2:
                streaming.dcdcAdapter.notifyDataSetChanged();
                break;
            default:
                // in the order of tireTable's rows
                TextView[] tyres = {streaming.pressureFrontLeft, streaming.tempFrontLeft,
                        streaming.pressureFrontRight, streaming.tempFrontRight,
                        streaming.pressureRearLeft, streaming.tempRearLeft,
                        streaming.pressureRearRight, streaming.tempRearRight};
                for (int i = 0; i < tyres.length; i++) {
                    // Value then unit: for i = 2 the front right pressure shows tireTable[2][1]
                    // and tireTable[2][2] joined by a space.
                    tyres[i].setText(ObdDecoder.tireTable[i][1] + " " + ObdDecoder.tireTable[i][2]);
                }
                break;
        }
        streaming.handler.postDelayed(this, 500);
    }
}
