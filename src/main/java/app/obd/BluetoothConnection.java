package app.obd;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * Serial-port (RFCOMM) link to the OBD adapter. A thread of its own connects and then reads, and
 * reports to the handler: message 1 when the state changes (arg1: 0 none, 1 listen, 2 connecting,
 * 3 connected), message 2 for data read (arg1 the byte count, obj the bytes) and message 4 with
 * the adapter's name under "device_name". The state is read and changed under the object's lock.
 */
@SuppressLint("MissingPermission")
public final class BluetoothConnection {

    /**
     * The serial port profile, the service an ELM327 adapter offers.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Values 0 to 3 as in the class comment. Other classes read it under this object's lock, as
     * DelayedConnector does.
     */
    public int state = 0;

    private final Handler handler;
    private BluetoothSocket socket;
    private Thread worker;

    public BluetoothConnection(Context context, Handler handler) {
        this.handler = handler;
    }

    /**
     * Drops any link and waits for a connect.
     */
    public synchronized void start() {
        close();
        setState(1);
    }

    /**
     * Drops any link and connects to the device on a new thread, which then reads until the link
     * ends.
     */
    public synchronized void connect(final BluetoothDevice device, final boolean secure) {
        close();
        setState(2);
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                link(device, secure);
            }
        });
        // A daemon thread blocked in connect or read does not keep the process alive.
        worker.setDaemon(true);
        worker.start();
    }

    public synchronized void stop() {
        close();
        setState(0);
    }

    /**
     * Ends the link, so that another app may use the adapter.
     */
    public void disconnect() {
        stop();
    }

    /**
     * Writes to the adapter while connected.
     */
    public void write(byte[] out) {
        // The socket is taken under the lock but written outside it, so a slow write never holds
        // up a state change.
        BluetoothSocket target;
        synchronized (this) {
            if (state != 3) {
                return;
            }
            target = socket;
        }
        try {
            OutputStream stream = target.getOutputStream();
            stream.write(out);
            stream.flush();
        } catch (IOException e) {
            // the reading thread ends a broken link
        }
    }

    private void link(BluetoothDevice device, boolean secure) {
        BluetoothSocket opened;
        try {
            opened = secure ? device.createRfcommSocketToServiceRecord(SPP_UUID)
                    : device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
            opened.connect();
        } catch (IOException e) {
            ended(Thread.currentThread());
            return;
        }
        synchronized (this) {
            // A start, stop or connect made while this thread was connecting has replaced or
            // cleared worker. The socket opened here is then closed unused, so an outdated link
            // never becomes current.
            if (worker != Thread.currentThread()) {
                closeQuietly(opened);
                return;
            }
            socket = opened;
            Message msg = handler.obtainMessage(4);
            Bundle bundle = new Bundle();
            bundle.putString("device_name", device.getName());
            msg.setData(bundle);
            // The name is sent before state 3, so the handler has it by the time it sees the
            // connected state.
            handler.sendMessage(msg);
            setState(3);
        }
        byte[] buffer = new byte[1024];
        try {
            InputStream in = opened.getInputStream();
            int count;
            while ((count = in.read(buffer)) > 0) {
                // Copied because the next read reuses the buffer before the handler takes the
                // message.
                handler.obtainMessage(2, count, -1, Arrays.copyOf(buffer, count)).sendToTarget();
            }
        } catch (IOException e) {
            // the link is gone
        }
        ended(Thread.currentThread());
    }

    /**
     * A failed or lost link of the current thread goes back to listening.
     */
    private synchronized void ended(Thread thread) {
        // A thread already replaced by a later connect leaves the newer link's socket and state
        // alone.
        if (thread == worker) {
            close();
            setState(1);
        }
    }

    private void close() {
        // Clearing worker first marks any running link thread as outdated. Closing the socket then
        // makes its blocking read fail, so the thread ends.
        worker = null;
        closeQuietly(socket);
        socket = null;
    }

    private static void closeQuietly(BluetoothSocket target) {
        if (target != null) {
            try {
                target.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    private void setState(int newState) {
        state = newState;
        handler.obtainMessage(1, newState, -1).sendToTarget();
    }
}
