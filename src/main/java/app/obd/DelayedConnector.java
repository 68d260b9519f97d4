package app.obd;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;

import com.mg.zs.mgzsev.AppState;
import com.mg.zs.mgzsev.MainActivity;

/**
 * The first connection attempt after start, to the adapter saved as "mac_address" in
 * "MyPrefsFile". When StatusUpdater has already connected after the first 0/1 state message, the
 * link is connecting or up and nothing more is done, so the adapter is connected to once.
 */
public final class DelayedConnector implements Runnable {

    public final MainActivity activity;

    public DelayedConnector(MainActivity activity, Handler handler) {
        this.activity = activity;
    }

    @SuppressLint("MissingPermission")
    @Override
    public void run() {
        BluetoothConnection connection = AppState.connection;
        if (!AppState.enabled || connection == null) {
            return;
        }
        // The lock matches the one BluetoothConnection holds when it changes state.
        synchronized (connection) {
            // States 2 and 3 mean a connect is under way or done. Connecting again would drop that
            // link.
            if (connection.state >= 2) {
                return;
            }
        }
        // The preset address is used only while none has been saved.
        String address = activity.getApplicationContext().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE)
                .getString("mac_address", "00:0D:18:A0:4E:35");
        connection.connect(AppState.bluetoothAdapter.getRemoteDevice(address), false);
    }
}
