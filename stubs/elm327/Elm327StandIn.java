package elm327;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * STAND-IN, not the real device: an ELM327 Bluetooth OBD adapter and the car behind it, which
 * can't be had here. It sits at the far end of the RFCOMM socket that Robolectric hands the app
 * (what the app writes arrives on the socket's output sink, replies go into its input feeder),
 * reads commands ending in '\r' and answers as the adapter does, each reply ending with the '>'
 * prompt. AT commands: "atz"/"ati" give the version line, "atrv" the voltage, "ate0"/"ate1" set
 * the echo, "atsh" the header, all others "OK". Any other line is a request, with its length as
 * its first byte (CAN auto-formatting off), to the module at the current header, and the reply
 * comes as raw frames. A module answers from the values given to it: 22 reads an identifier
 * (unknown: "7F 22 31"), 19 02 gives its stored codes, 14 clears them, 2E writes are recorded
 * and answered 6E, 10 (session) is answered 50; a header that no module has gives "NO DATA".
 */
public final class Elm327StandIn {

    /**
     * Hands the app a new RFCOMM socket, secure or not, for each connect, with the stand-in
     * answering at its far end.
     */
    @Implements(BluetoothDevice.class)
    public static class ShadowAdapterDevice extends ShadowBluetoothDevice {
        @Implementation
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
            BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
            if (current != null) {
                current.attach(socket);
            }
            return socket;
        }

        @Implementation
        protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) {
            return createRfcommSocketToServiceRecord(uuid);
        }
    }

    private static volatile Elm327StandIn current;

    public final BluetoothDevice device;
    /** How many sockets the app has opened to the adapter. */
    public volatile int sockets = 0;
    /** Every command received, as written. */
    public final List<String> commands = new CopyOnWriteArrayList<>();
    /** Every write (2E) as "header:request". */
    public final List<String> writes = new CopyOnWriteArrayList<>();
    public volatile String voltage = "12.6V";

    private final Map<String, Map<String, String>> modules = new ConcurrentHashMap<>();
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private volatile BluetoothSocket socket;
    private volatile boolean answering = false;
    private String header = "7df";
    private boolean echo = true;

    /**
     * Turns Bluetooth on, grants the app its Bluetooth permissions, pairs an adapter of this
     * address and name, and answers on every socket the app opens from now on.
     */
    public Elm327StandIn(String mac, String name) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        current = this;
    }

    private void attach(BluetoothSocket socket) {
        sockets++;
        this.socket = socket;
        final InputStream in = shadowOf(socket).getOutputStreamSink();
        final OutputStream out = shadowOf(socket).getInputStreamFeeder();
        Thread thread = new Thread(() -> serve(in, out));
        thread.setDaemon(true);
        thread.start();
    }

    /** Gives the module at header the data bytes (hex) of identifier id (four hex digits). */
    public Elm327StandIn value(String header, String id, String data) {
        modules.computeIfAbsent(header.toLowerCase(Locale.US), h -> new ConcurrentHashMap<>())
                .put(id.toLowerCase(Locale.US), data);
        return this;
    }

    /** Gives the module at header its stored codes: three code bytes and a status byte each. */
    public Elm327StandIn codes(String header, String stored) {
        modules.computeIfAbsent(header.toLowerCase(Locale.US), h -> new ConcurrentHashMap<>());
        codes.put(header.toLowerCase(Locale.US), stored);
        return this;
    }

    public String codes(String header) {
        return codes.get(header.toLowerCase(Locale.US));
    }

    /** Text as hex bytes, for identifiers that hold text (VIN, software numbers). */
    public static String hex(String text) {
        StringBuilder hex = new StringBuilder();
        for (char c : text.toCharArray()) {
            hex.append(String.format("%02X", (int) c));
        }
        return hex.toString();
    }

    /**
     * A payload (hex, service byte first) as the adapter shows it with CAN auto-formatting off: a
     * single frame "0L ..", or a first frame "1L LL .." followed by consecutive frames "21 ..",
     * "22 ..".
     */
    public static String frames(String payload) {
        payload = payload.toUpperCase(Locale.US);
        int length = payload.length() / 2;
        StringBuilder out = new StringBuilder();
        if (length <= 7) {
            out.append(String.format("%02X", length));
            appendBytes(out, payload, 0, length);
            return out.toString();
        }
        String pci = String.format("%04X", 0x1000 + length);
        out.append(pci, 0, 2).append(' ').append(pci, 2, 4);
        appendBytes(out, payload, 0, 6);
        for (int i = 6, sequence = 1; i < length; i += 7, sequence++) {
            out.append('\r').append(String.format("2%X", sequence % 16));
            appendBytes(out, payload, i, Math.min(length, i + 7));
        }
        return out.toString();
    }

    private static void appendBytes(StringBuilder out, String payload, int from, int to) {
        for (int i = from; i < to; i++) {
            out.append(' ').append(payload, 2 * i, 2 * i + 2);
        }
    }

    /**
     * Runs the app's main looper for up to ms of app time in 50 ms steps; before each step it
     * waits (up to a second) for a command or reply still on its way over the link, so app time
     * does not run ahead of the link's threads. Returns as soon as done holds, with its last value.
     */
    public static boolean drive(long ms, BooleanSupplier done) {
        for (long t = 0; t < ms; t += 50) {
            if (done.getAsBoolean()) {
                return true;
            }
            long deadline = System.currentTimeMillis() + 1000;
            try {
                do {
                    Thread.sleep(1);
                } while (current != null && current.inFlight() && System.currentTimeMillis() < deadline);
            } catch (InterruptedException e) {
                break;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return done.getAsBoolean();
    }

    private boolean inFlight() {
        BluetoothSocket open = socket;
        try {
            return open != null && open.isConnected() && (answering
                    || shadowOf(open).getOutputStreamSink().available() > 0 || open.getInputStream().available() > 0);
        } catch (IOException e) {
            return false;
        }
    }

    private void serve(InputStream in, OutputStream out) {
        StringBuilder line = new StringBuilder();
        try {
            int c;
            while ((c = in.read()) >= 0) {
                if (c != '\r') {
                    line.append((char) c);
                    continue;
                }
                answering = true;
                out.write(answer(line.toString()).getBytes());
                out.flush();
                answering = false;
                line.setLength(0);
            }
        } catch (IOException e) {
            // the link is gone
        }
    }

    private synchronized String answer(String command) {
        commands.add(command);
        String cmd = command.trim().toLowerCase(Locale.US).replace(" ", "");
        StringBuilder reply = new StringBuilder(echo ? command + "\r" : "");
        reply.append(cmd.startsWith("at") ? at(cmd.substring(2)) : request(cmd));
        return reply.append("\r\r>").toString();
    }

    private String at(String cmd) {
        if (cmd.equals("z") || cmd.equals("i")) {
            if (cmd.equals("z")) {
                echo = true;
                header = "7df";
            }
            return "ELM327 v1.5";
        }
        if (cmd.equals("rv")) {
            return voltage;
        }
        if (cmd.startsWith("e")) {
            echo = cmd.equals("e1");
        } else if (cmd.startsWith("sh")) {
            header = cmd.substring(2);
        }
        // Any AT command not handled above answers "OK" here, unlike a real ELM327, which answers
        // "?" to a command it does not know.
        return "OK";
    }

    private String request(String cmd) {
        Map<String, String> values = modules.get(header);
        if (values == null || cmd.length() < 4) {
            return "NO DATA";
        }
        String request = cmd.substring(2, Math.min(cmd.length(), 2 + 2 * Integer.parseInt(cmd.substring(0, 2), 16)));
        String service = request.substring(0, 2);
        switch (service) {
            case "22": {
                String id = request.substring(2, 6);
                String data = values.get(id);
                return frames(data == null ? "7F2231" : "62" + id + data);
            }
            case "19":
                return frames("5902" + request.substring(4, 6) + codes.getOrDefault(header, ""));
            case "14":
                codes.put(header, "");
                return frames("54");
            case "2e":
                writes.add(header + ":" + request);
                return frames("6E" + request.substring(2, 6));
            case "10":
                return frames("50" + request.substring(2, 4));
            default:
                return frames("7F" + service + "11");
        }
    }
}
