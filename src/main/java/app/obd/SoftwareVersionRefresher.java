package app.obd;

import com.mg.zs.mgzsev.AppState;
import com.mg.zs.mgzsev.softwareVersion;

/**
 * Refresh loop of the software version screen: refreshes the list every second, and stops once the
 * status is negative.
 */
public final class SoftwareVersionRefresher implements Runnable {

    public final softwareVersion softwareVersion;

    public SoftwareVersionRefresher(softwareVersion softwareVersion) {
        this.softwareVersion = softwareVersion;
    }

    @Override
    public final void run() {
        // As on the diagnostic page, a negative state sets the flag and refreshing stops after one
        // last pass, while the callback keeps running every second.
        if (!softwareVersion.refreshDone) {
            softwareVersion.firmwareAdapter.notifyDataSetChanged();
            if (AppState.processStatus < 0) {
                softwareVersion.refreshDone = true;
            }
        }
        softwareVersion.handler.postDelayed(this, 1000);
    }
}
