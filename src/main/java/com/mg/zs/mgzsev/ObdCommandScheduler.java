package com.mg.zs.mgzsev;

import android.os.Handler;
import android.os.Looper;

import app.obd.DashValues;
import app.obd.ObdDecoder;
import parser.FirmwareData;

import java.util.Locale;

import static faults.FaultTable.table;
import static firmware.FirmwareTable.IDTABLE;

/**
 * Drives the adapter: collects its output up to the '>' prompt, steps the current process with the
 * reply and writes the process's next command AppState.pollDelayMs later. Processes that read
 * modules send "atsh" first whenever a request goes to another header than the last one sent.
 */
public final class ObdCommandScheduler
{
    /**
     * Adapter set-up: echo off, CAN 11 bit 500 kbaud, CAN auto-formatting off (ObdDecoder's
     * requests carry their own length byte). No reset: the main screen repeats the set-up before
     * each read, and a reset cut short by another screen would leave the echo on.
     */
    private static final String[] ELM_COMMANDS = {"ate0", "atsp6", "atcaf0"};

    /**
     * A harmless adapter query (the supply voltage) that keeps the prompt coming while idle.
     */
    private static final String KEEP_ALIVE = "atrv";

    /**
     * The body module's daytime-running-light setting: a write to its identifier, then the on and
     * off values.
     */
    private static final String DRL_SETTING = "2ed01a";
    private static final String DRL_ON = "01";
    private static final String DRL_OFF = "00";

    /**
     * Where each byte of a tyre reply (A, B, C, D) goes, from the pressure or temperature row of
     * the front left tyre: front left, front right, rear right, rear left, as ObdDecoder reads them.
     */
    private static final int[] TYRE_ROWS = {0, 2, 6, 4};

    /**
     * The request under way within the current module-reading process.
     */
    private static int step = 0;

    public static void processResponse(String data)
    {
        // A reply may arrive in several pieces. Nothing is stepped until the '>' prompt appears.
        AppState.responseBuffer.append(data);
        int prompt = AppState.responseBuffer.indexOf(">");
        if (prompt < 0)
        {
            return;
        }
        AppState.lastResponse = AppState.responseBuffer.substring(0, prompt);
        // Anything after the first prompt is dropped along with the rest of the buffer.
        AppState.responseBuffer.setLength(0);

        final String command = nextCommand(AppState.lastResponse);
        // An empty command means no write. The adapter then sends no prompt, so stepping stops
        // until something else writes.
        if (command.isEmpty())
        {
            return;
        }
        // Each write runs on the main looper pollDelayMs after the reply, which paces the
        // requests.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // The link may have been dropped during the delay.
                if (AppState.connection != null)
                {
                    // The adapter takes a command ended by a carriage return.
                    AppState.connection.write((command + "\r").getBytes());
                }
            }
        }, AppState.pollDelayMs);
    }

    /**
     * Steps the current process with the reply and returns the command to send; empty sends
     * nothing.
     */
    private static String nextCommand(String reply)
    {
        switch (AppState.currentProcess)
        {
            case PROC_NAME_NONE:
                if (!AppState.pendingProcesses.isEmpty())
                {
                    return startNext(reply);
                }
                AppState.processStatus = -1;
                AppState.requestState = 1;
                return KEEP_ALIVE;

            case PROC_NAME_TORQUE:
                // The adapter is left to the Torque app.
                return "";

            case PROC_NAME_ELM:
                if (AppState.processStatus == 0)
                {
                    // A new link may reach an adapter that was reset: its header is set again.
                    ObdDecoder.lastHeader = "";
                }
                // processStatus counts the set-up commands sent. The reply to command n arrives
                // while it is n+1.
                if (AppState.processStatus >= 0 && AppState.processStatus < ELM_COMMANDS.length)
                {
                    return ELM_COMMANDS[AppState.processStatus++];
                }
                // Once all three are sent, the queue moves on with the same reply.
                return startNext(reply);

            case PROC_NAME_STREAM:
                if (AppState.processStatus == 0)
                {
                    // A new screen or tab starts the decoder's cycle with its header.
                    AppState.processStatus = 1;
                    AppState.requestState = 0;
                }
                String command = ObdDecoder.nextCommand(reply);
                if (command.isEmpty())
                {
                    // A step that sends nothing (a rejected header) is followed by the next one.
                    command = ObdDecoder.nextCommand(reply);
                }
                return command.isEmpty() ? KEEP_ALIVE : command;

            default:
                return nextRequest(reply);
        }
    }

    /**
     * Ends the current process: the next queued one starts on the same reply, or the scheduler
     * goes idle.
     */
    private static String startNext(String reply)
    {
        // Each call takes one process off the queue. The recursion through nextCommand therefore
        // ends, at the latest at an empty queue, which returns the keep-alive.
        AppState.currentProcess = AppState.pendingProcesses.isEmpty()
                ? AppState.ProcessName.PROC_NAME_NONE
                : AppState.pendingProcesses.poll();
        AppState.processStatus = 0;
        return nextCommand(reply);
    }

    /**
     * Steps a module-reading process: the reply to its last request goes to read(), then the next
     * request is sent, preceded by "atsh" when its header is not the one last set (requestState 0
     * while the header is being set, 2 while a request is under way).
     */
    private static String nextRequest(String reply)
    {
        // On the first call the reply belongs to the previous process and is not read.
        if (AppState.processStatus == 0)
        {
            AppState.processStatus = 1;
            step = 0;
            if (AppState.currentProcess == AppState.ProcessName.PROC_NAME_GW)
            {
                AppState.replyCount = 0;
            }
        }
        else if (AppState.requestState == 2)
        {
            // Only a reply to a request is read; a reply to atsh is not. step moves on only here,
            // once its reply is taken.
            read(step++, reply);
        }

        String[] request;
        // Rows worked out from others have no request.
        while ((request = request(step)) != null && request[1].isEmpty())
        {
            step++;
        }
        if (request == null)
        {
            return startNext(reply);
        }
        if (request[0].equals(ObdDecoder.lastHeader))
        {
            AppState.requestState = 2;
            // A length byte goes first because auto-formatting is off: "22b402" is 3 bytes and is
            // sent as "0322b402".
            return String.format(Locale.US, "%02x", request[1].length() / 2) + request[1];
        }
        // The header counts as set once sent. The same step's request goes out on the next call.
        ObdDecoder.lastHeader = request[0];
        AppState.requestState = 0;
        return "atsh" + request[0];
    }

    /**
     * The header and request of a process's step, or null when the process has no more steps.
     */
    private static String[] request(int step)
    {
        switch (AppState.currentProcess)
        {
            case PROC_NAME_GW:
                switch (step)
                {
                    case 0: // VIN from the VCU
                        return new String[]{table[2][2], "22f190"};
                    case 1: // SOH from the battery module
                        return new String[]{AppState.modeSelection != 1 ? "7e5" : table[5][2], "22b061"};
                    case 2: // odometer from the instrument cluster
                        return new String[]{table[18][2], "22b101"};
                    default:
                        return null;
                }

            case PROC_NAME_DASHBOARD:
                // Polls the rows over and over until the dashboard closes.
                String[] row = DashValues.labels[step % DashValues.labels.length];
                return new String[]{row[3], row[4]};

            case PROC_NAME_FIRMWARE:
                // Two steps a module: the supplier's software number, then its version.
                return step < 2 * IDTABLE.length
                        ? new String[]{IDTABLE[step / 2][2], step % 2 == 0 ? "22f194" : "22f195"} : null;

            case PROC_NAME_DIAGNOSTIC:
                return step < table.length ? new String[]{table[step][2], "1902ff"} : null;

            case PROC_NAME_ERASE_CODE:
                return step < table.length ? new String[]{table[step][2], "14ffffff"} : null;

            case PROC_NAME_BCM: // extended session with the body module
                // Each BCM process has a single step and ends after one request.
                return step < 1 ? new String[]{table[14][2], "1003"} : null;

            case PROC_NAME_BCM_DRL_ON:
                return step < 1 ? new String[]{table[14][2], DRL_SETTING + DRL_ON} : null;

            case PROC_NAME_BCM_DRL_OFF:
                return step < 1 ? new String[]{table[14][2], DRL_SETTING + DRL_OFF} : null;

            default:
                return null;
        }
    }

    /**
     * Takes the reply to a process's step into the tables and AppState.
     */
    private static void read(int step, String reply)
    {
        // The identifier's low byte, then the data.
        String data = FirmwareData.readResponse(reply);
        switch (AppState.currentProcess)
        {
            case PROC_NAME_GW:
                if (data.equals("error"))
                {
                    // An error leaves the values unset and is not counted in replyCount, but the
                    // step still moves on.
                    return;
                }
                data = data.substring(2);
                switch (step)
                {
                    case 0:
                        AppState.vinNumber = text(data);
                        // The vehicle descriptor part of the VIN names the model.
                        AppState.modelName = "Model : " + (AppState.vinNumber.length() == 17
                                ? AppState.vinNumber.substring(3, 8) : AppState.vinNumber);
                        break;
                    case 1:
                        // In hundredths of a percent, as ObdDecoder reads 22b061.
                        AppState.sohPercent = FirmwareData.parseHexToInt(data.substring(0, 4)) / 100f;
                        AppState.sohReading = AppState.sohPercent + " %";
                        AppState.sohProgress = Math.round(AppState.sohPercent);
                        break;
                    default:
                        AppState.odometerKm = FirmwareData.parseHexToInt(data);
                        AppState.odometerReading = AppState.odometerKm + " km";
                        break;
                }
                AppState.replyCount++;
                AppState.replyReceived = true;
                break;

            case PROC_NAME_DASHBOARD:
                readDashboard(step % DashValues.labels.length, reply);
                break;

            case PROC_NAME_FIRMWARE:
                if (!data.equals("error"))
                {
                    // Step 2n fills module n's column 1, and step 2n+1 its column 3.
                    IDTABLE[step / 2][1 + 2 * (step % 2)] = text(data.substring(2));
                }
                break;

            case PROC_NAME_DIAGNOSTIC:
                // A module that does not answer keeps a text that is not hex: "Not response".
                table[step][1] = data.equals("error") ? "NO DATA" : data.substring(2);
                break;

            case PROC_NAME_ERASE_CODE:
                // A module that refuses keeps a two-character mark: "Cannot Clear Code".
                table[step][1] = FirmwareData.readMainResponse(reply).equals("error") ? "NG" : "";
                break;

            default:
                break;
        }
    }

    /**
     * Decodes a dashboard row's reply into its value and text, then works out the power row.
     */
    private static void readDashboard(int row, String reply)
    {
        String hex = FirmwareData.readMainResponse(reply);
        if (hex.equals("error"))
        {
            return;
        }
        // The first data byte is at hex digits 4 and 5. A reply with only one data byte makes ab
        // equal a.
        int a = FirmwareData.parseHexToInt(hex.substring(4, 6));
        int ab = hex.length() < 8 ? a : FirmwareData.parseHexToInt(hex.substring(4, 8));
        switch (row)
        {
            case 0: // motor speed in rpm
            case 6: // motor torque in tenths of Nm
                // Offset 32767: a raw 0x8000 (32768) reads as 1.
                setDash(row, ab - 32767);
                break;
            case 1:
                // A raw 26000 gives (26000 - 20000) / 100 = 60.0.
                setDash(row, (ab - 20000) / 100.0);
                break;
            case 2:
                setDash(row, ab / 100.0);
                break;
            case 5:
                setDash(row, ab / 10.0);
                break;
            case 20:
                setDash(row, ab / 4.0);
                break;
            case 7:
            case 21:
                // The same as the table's (a/2)-40, but keeping the half: a = 101 gives 10.5.
                setDash(row, (a - 80) / 2.0);
                break;
            case 9: // one reply gives the pressures of all four tyres
            case 10: // and one their temperatures
                for (int t = 0; t < 4; t++)
                {
                    int b = FirmwareData.parseHexToInt(hex.substring(4 + 2 * t, 6 + 2 * t));
                    // Bytes A to D go to rows row+0, +2, +6 and +4. A pressure byte of 60 gives
                    // round(60*4*1.45038) = 348, shown as 34.8. A temperature byte of 50 gives 40.
                    setDash(row + TYRE_ROWS[t], row == 9 ? Math.round(b * 4 * 1.45038) / 10.0 : b * 2 - 60);
                }
                break;
            default: // temperatures
                setDash(row, a - 40);
                break;
        }
        // Worked out again after every row, so it follows the newest torque and speed: 1500 and
        // 3000 give 450.
        double power = DashValues.values[6] * DashValues.values[0] / 10000;
        // Tenths of kW, or in efficiency mode the energy per distance in Wh/km.
        setDash(8, !DashValues.efficiencyMode ? power
                : DashValues.values[1] > 0 ? power * 100 / DashValues.values[1] : 0);
        DashValues.dirty = true;
    }

    private static void setDash(int row, double value)
    {
        DashValues.values[row] = value;
        // The number and its text are set together, so lists and pages agree.
        DashValues.labels[row][1] = String.valueOf(value);
    }

    /**
     * Hex bytes as text: "4C534A" gives "LSJ".
     */
    private static String text(String hex)
    {
        StringBuilder text = new StringBuilder();
        // An odd trailing hex digit is ignored.
        for (int i = 0; i + 1 < hex.length(); i += 2)
        {
            text.append((char) FirmwareData.parseHexToInt(hex.substring(i, i + 2)));
        }
        // trim drops spaces and control characters at both ends, including zero padding bytes.
        return text.toString().trim();
    }
}
