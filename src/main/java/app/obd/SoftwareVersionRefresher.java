package app.obd;

import com.mg.zs.mgzsev.AppState;
import com.mg.zs.mgzsev.softwareVersion;

/**
 * 软件版本页刷新循环：每秒刷新列表，状态为负时停止刷新。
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
        if (!softwareVersion.refreshing) {
            softwareVersion.firmwareAdapter.notifyDataSetChanged();
            if (AppState.processStatus < 0) {
                softwareVersion.refreshing = true;
            }
        }
        softwareVersion.handler.postDelayed(this, 1000);
    }
}
