/*
 * Builds the next command for a diagnostic adapter on each call and decodes the previous reply
 * into display text held in four static tables: main, battery, LV and tire. Each table row holds a
 * label, the current value, a unit, a CAN header, a request and formula text. nextCommand picks a
 * handler by mode. Each handler runs the cycle kept in AppState.requestState: state 0 sends "atsh"
 * plus a header, state 1 checks the reply for ok and sends the request, and state 2 decodes, moves
 * pidIndex on and sends the next request or header. pidIndex and lastHeader are shared by all
 * modes, so a position carries over when mode changes.
 */
package app.obd;

import java.util.Locale;
import com.mg.zs.mgzsev.AppState;
import parser.FirmwareData;

/**
 * All state is static, so there is one decoder per process. Column 1 of every row starts as "-"
 * and is rewritten in place when its reply is decoded.
 */
public final class ObdDecoder {

    /**
     * Rows are read by position: 0 label, 1 value text, 2 unit, 3 header for atsh, 4 request (sent
     * after a 03 prefix), 5 formula text. Rows 4 and 13 have no header or request, so they are
     * never polled; the torque and current replies fill them. nextMainCommand writes rows by fixed
     * index, so reordering rows needs matching changes in its switch.
     */
    public static final String[][] mainTable = {

            {"Speed", "-", "km/h", "7e3", "22ba00", "ABS(((a*256+b)-20000)/100)"},
            {"Air Comp", "-", "kw", "7e3", "22bb01", "(a*256+b)/100"},
            {"Motor Speed", "-", "rpm", "7e3", "22b402", "(a*256+b)-32767"},
            {"Motor Torque", "-", "Nm", "7e3", "22b401", "((a*256+b)-32767)/10"},
            {"Motor Power", "-", "kw", "", "", "Speed*Torque/10000"},
            {"Motor Temp", "-", "c", "7e3", "22b405", "a-40"},
            {"Drive Temp", "-", "c", "7e3", "22b407", "a-40"},
            {"Outside Temp", "-", "c", "7e3", "22bb05", "a-40"},
            {"Coolant Temp", "-", "c", "7e3", "22b309", "a-40"},

            {"Battery Temp", "-", "c", "781", "22b056", "(a/2)-40"},
            {"C Battery Temp", "-", "c", "781", "22b05c", "(a/2)-40"},

            {"Battery", "-", "V", "781", "22b042", "(a*256+b)/4"},
            {"Battery", "-", "A", "781", "22b043", "((a*256+b)-40000)/40"},
            {"Battery", "-", "kW", "", "", "V*I/1000"},

            {"SoC", "-", "%", "7e3", "22b701", "(a*256+b)/10"},
            {"Plug", "-", "", "7e3", "22b195", "a"}};

    /**
     * Numeric copies that derived rows need. In main mode, index 2 holds motor speed, 3 torque and
     * 11 pack voltage. Battery mode reuses index 0 for the max-min cell spread. Entries stay 0
     * until first decoded, so a derived row shows 0 until its inputs have arrived.
     */
    public static final double[] mainValues = new double[mainTable.length];

    /**
     * Rows 10-18 are polled once per module, and each reply carries two voltages and three
     * temperatures. The temperatures land in rows 19-27, which reuse the module names, have no
     * header and are skipped when polling. Row 4 is likewise filled from the replies for rows 2
     * and 3 rather than requested.
     */
    public static final String[][] batteryTable = {

            {"Voltage", "-", "V", "781", "22b042", "(a*256+b)/4"},
            {"Current", "-", "A", "781", "22b043", "((a*256+b)-40000)/40"},
            {"Cell Max Volt", "-", "V", "781", "22b058", "(a*256+b)/1000"},
            {"Cell Min Volt", "-", "V", "781", "22b059", "(a*256+b)/1000"},
            {"Max-Min Volt", "-", "V", "", "", "Max-Min"},
            {"Battery Temp", "-", "c", "781", "22b056", "(a/2)-40"},
            {"Coolant Temp", "-", "c", "781", "22b05c", "(a/2)-40"},
            {"SoC", "-", "%", "781", "22b046", "(a*256+b)/10"},
            {"SoH", "-", "%", "781", "22b061", "(a*256+b)/10"},
            {"Resistance", "-", "Ohm", "781", "22b045", "(a*256+b)/2"},

            {"CMU1", "-", "V", "781", "22b001", "(a*256+b)/2000+1:(c*256+d)/2000+1"},
            {"CMU2", "-", "V", "781", "22b009", "(a*256+b)/2000+1:(c*256+d)/2000+1"},
            {"CMU3", "-", "V", "781", "22b011", "(a*256+b)/2000+1:(c*256+d)/2000+1"},
            {"CMU4", "-", "V", "781", "22b019", "(a*256+b)/2000+1:(c*256+d)/2000+1"},
            {"CMU5", "-", "V", "781", "22b021", "(a*256+b)/2000+1:(c*256+d)/2000+1"},
            {"CMU6", "-", "V", "781", "22b029", "(a*256+b)/2000+1:(c*256+d)/2000+1"},
            {"CMU7", "-", "V", "781", "22b0a3", "(a*256+b)/2000+1:(c*256+d)/2000+1"},
            {"CMU8", "-", "V", "781", "22b0ab", "(a*256+b)/2000+1:(c*256+d)/2000+1"},
            {"CMU9", "-", "V", "781", "22b0b3", "(a*256+b)/2000+1:(c*256+d)/2000+1"},

            {"CMU1", "-", "c", "", "", "(e/2)-40:(f/2)-40:(g/2)-40"},
            {"CMU2", "-", "c", "", "", "(e/2)-40:(f/2)-40:(g/2)-40"},
            {"CMU3", "-", "c", "", "", "(e/2)-40:(f/2)-40:(g/2)-40"},
            {"CMU4", "-", "c", "", "", "(e/2)-40:(f/2)-40:(g/2)-40"},
            {"CMU5", "-", "c", "", "", "(e/2)-40:(f/2)-40:(g/2)-40"},
            {"CMU6", "-", "c", "", "", "(e/2)-40:(f/2)-40:(g/2)-40"},
            {"CMU7", "-", "c", "", "", "(e/2)-40:(f/2)-40:(g/2)-40"},
            {"CMU8", "-", "c", "", "", "(e/2)-40:(f/2)-40:(g/2)-40"},
            {"CMU9", "-", "c", "", "", "(e/2)-40:(f/2)-40:(g/2)-40"}};

    /**
     * Every row uses header 785, so after the first atsh the whole table is polled with requests
     * alone. Replies are matched on the identifier's low byte, so the reply to 22b021 is handled
     * as 0x21.
     */
    public static final String[][] lvTable = {

            {"LV Voltage", "-", "V", "785", "22b021", "(a*256+b)/8"},
            {"LV Current", "-", "A", "785", "22b022", "(a*256+b)"},
            {"LV Output", "-", "W", "785", "22b023", "(a*256+b)"},
            {"BMS Voltage", "-", "V", "785", "22b001", "(a*256+b)/4"},
            {"HV Voltage", "-", "V", "785", "22b020", "(a*256+b)"},
            {"HV Current", "-", "A", "785", "22b024", "LOOKUP(B:B+1:255=0)"},
            {"Temp", "-", "c", "785", "22b026", "b-40"},
            {"Load", "-", "%", "785", "22b025", "(a*256+b)/4"},
            {"LV SetPoint", "-", "V", "785", "22b002", "8.425 + (B/3)*0.095"}};

    /**
     * Only two requests exist: 22b001 returns all four pressures and 22b003 all four temperatures,
     * so one reply fills four rows. The third data byte is the rear right wheel and the fourth the
     * rear left, as the formula letters C and D show.
     */
    public static final String[][] tireTable = {

            {"pFL", "-", "psi", "724", "22b001", "A*4*0.145038"},
            {"tFL", "-", "c", "724", "22b003", "(A*2)-60"},

            {"pFR", "-", "psi", "724", "22b001", "B*4*0.145038"},
            {"tFR", "-", "c", "724", "22b003", "(B*2)-60"},

            {"pRL", "-", "psi", "724", "22b001", "D*4*0.145038"},
            {"tRL", "-", "c", "724", "22b003", "(D*2)-60"},

            {"pRR", "-", "psi", "724", "22b001", "C*4*0.145038"},
            {"tRR", "-", "c", "724", "22b003", "(C*2)-60"}
    };

    /**
     * Header most recently sent with atsh. When the next row has the same header, its request is
     * sent at once and no new atsh is issued.
     */
    public static String lastHeader = "";
    /**
     * Row of the active table to request next. It is shared across modes, so each handler first
     * wraps it into its own table's range.
     */
    public static int pidIndex = 0;
    /**
     * Handler selector for nextCommand: 0 main, 1 battery, 2 LV, 3 tire. Any other value makes
     * nextCommand return an empty string.
     */
    public static int mode = 0;

    /**
     * Moves the main-table poll on by one step and returns the next command. It returns an empty
     * string after a rejected header, so the following call starts again at state 0. Decoding is
     * keyed on the identifier in the reply, not on pidIndex: a reply for another row updates that
     * row, and an unknown identifier updates nothing. pidIndex moves on in either case.
     */
    private static String nextMainCommand(String hex) {
        String command = "";

        // Wrap first, because pidIndex may come from the longer battery table. The skip that
        // follows runs its increment only when the header is empty. It passes over one row, which
        // is enough because no two header-less rows in mainTable are adjacent.
        if (pidIndex >= mainTable.length) pidIndex = 0;
        // rows without a header are computed locally, not requested
        if (mainTable[pidIndex][3].equals("") && ++pidIndex >= mainTable.length) pidIndex = 0;

        // State 0 sets the header, state 1 reads the atsh reply and state 2 reads a data reply.
        // Any other state becomes -1 and yields no command.
        switch (AppState.requestState) {
            case 0:
                lastHeader = mainTable[pidIndex][3];
                command = "atsh" + lastHeader;
                AppState.requestState++;
                break;

            // State is raised to 2 first, so the success path only needs to break. A reply without
            // "ok" or "OK" skips this row and returns to state 0, so this call returns an empty
            // command and the next call sets the following row's header.
            case 1:
                AppState.requestState++;
                if (hex.lastIndexOf("ok") > -1 || hex.lastIndexOf("OK") > -1) {
                    // The request is the row's request string after 03, e.g. 0322ba00 for speed.
                    command = "03" + mainTable[pidIndex][4];
                    break;
                } else {
                    pidIndex++;
                }
                AppState.requestState = 0;
                break;

            case 2:
                // readMainResponse gives "error" or hex text whose first four characters are the
                // two-byte identifier (e.g. BA00), checked against the cases below. After it,
                // characters 4-8 hold a two-byte value and 4-6 a one-byte value. On "error" no row
                // changes, but polling still moves on.
                hex = FirmwareData.readMainResponse(hex);
                if (!hex.equals("error")) {
                    switch (Integer.parseInt(hex.substring(0, 4), 16)) {
                        case 0xBA00:
                            // The raw value is offset by 20000 and divided by 100: raw 0x55F0 =
                            // 22000 gives 20.0.
                            mainTable[0][1] = String.valueOf(((double) ((FirmwareData.parseHexToInt(hex.substring(4, 8))) - 20000)) / 100);
                            break;

                        case 0xBB01:
                            mainTable[1][1] = String.valueOf(((double) FirmwareData.parseHexToInt(hex.substring(4, 8))) / 100);
                            break;

                        case 0xB402:
                            // Kept in mainValues[2] so the torque reply can compute power. Raw
                            // 35767 gives 3000 rpm.
                            int motorSpeed = FirmwareData.parseHexToInt(hex.substring(4, 8)) - 32767;
                            mainTable[2][1] = String.valueOf(motorSpeed);
                            mainValues[2] = motorSpeed;
                            break;

                        case 0xB401:
                            // Power uses the latest motor speed, which row order reads just before
                            // torque. 100 Nm and 3000 rpm give round(300000 / 10000) = 30. Before
                            // any speed reply, mainValues[2] is 0 and power shows 0.
                            mainValues[3] = ((double) (FirmwareData.parseHexToInt(hex.substring(4, 8)) - 32767)) / 10;
                            mainTable[3][1] = String.valueOf(mainValues[3]);
                            mainTable[4][1] = String.valueOf(Math.round(mainValues[3] * mainValues[2] / 10000));
                            break;
                        // motor temp
                        case 0xB405:
                            // One-byte temperatures are the raw byte minus 40: raw 0x41 = 65 gives
                            // 25.
                            mainTable[5][1] = String.valueOf((FirmwareData.parseHexToInt(hex.substring(4, 6)) - 40));
                            break;

                        // drive temp
                        case 0xB407:
                            mainTable[6][1] = String.valueOf((FirmwareData.parseHexToInt(hex.substring(4, 6)) - 40));
                            break;

                        case 0xBB05:
                            mainTable[7][1] = String.valueOf((FirmwareData.parseHexToInt(hex.substring(4, 6)) - 40));
                            break;

                        case 0xB309:
                            mainTable[8][1] = String.valueOf((FirmwareData.parseHexToInt(hex.substring(4, 6)) - 40));
                            break;
                        // battery temp
                        case 0xB056:
                            // Subtracting 80 and then halving equals a/2 - 40 in half-degree
                            // steps: raw 131 gives 25.5.
                            mainTable[9][1] = String.valueOf((FirmwareData.parseHexToInt(hex.substring(4, 6)) - 80) / 2.0);
                            break;

                        case 0xB05C:
                            mainTable[10][1] = String.valueOf((FirmwareData.parseHexToInt(hex.substring(4, 6)) - 80) / 2.0);
                            break;

                        case 0xB042:
                            // Stored both as text and in mainValues[11] for the kW row, which the
                            // current reply computes. Raw 1600 gives 400.0 V.
                            mainTable[11][1] = String.valueOf(FirmwareData.parseHexToInt(hex.substring(4, 8)) / 4.0);
                            mainValues[11] = FirmwareData.parseHexToInt(hex.substring(4, 8)) / 4.0;
                            break;

                        case 0xB043:
                            // Raw 40800 gives (40800 - 40000) / 40 = 20.0 A. The kW row then
                            // parses this text back and multiplies it by the stored voltage: 400 V
                            // × 20 A / 1000 = 8. A current below the offset gives negative kW.
                            mainTable[12][1] = String.valueOf(((double) FirmwareData.parseHexToInt(hex.substring(4, 8)) - 40000) / 40);
                            mainTable[13][1] = String.valueOf(Math.round(mainValues[11] * Double.valueOf(mainTable[12][1]) / 1000));
                            break;

                        case 0xB701:
                            // Raw 755 gives 75.5.
                            mainTable[14][1] = String.valueOf(FirmwareData.parseHexToInt(hex.substring(4, 8)) / 10.0);
                            break;

                        // plug
                        case 0xB195:
                            // The plug value is shown as the raw byte.
                            mainTable[15][1] = String.valueOf(FirmwareData.parseHexToInt(hex.substring(4, 6)));
                            break;
                    }
                }

                // Advance whether or not decoding succeeded, wrap, and skip one header-less row as
                // on entry.
                pidIndex++;
                if (pidIndex >= mainTable.length) pidIndex = 0;
                if (mainTable[pidIndex][3].equals("") && ++pidIndex >= mainTable.length) pidIndex = 0;

                // With the same header, send the request and stay in state 2. With a new header,
                // send atsh and drop to state 1, so its reply is checked for ok before the request
                // for the new pidIndex goes out.
                if (lastHeader.equals(mainTable[pidIndex][3])) {
                    command = "03" + mainTable[pidIndex][4];
                } else {
                    lastHeader = mainTable[pidIndex][3];
                    command = "atsh" + lastHeader;
                    AppState.requestState = 1;
                }
                break;
            default:
                // Any state outside 0-2 is parked at -1, where every later call returns an empty
                // string until something outside this class resets it.
                AppState.requestState = -1;
        }

        return command;
    }

    /**
     * Polls the tire module by alternating the pressure and temperature requests under one header,
     * so after the first atsh the header never changes. States 0 and 1 force pidIndex to 0, so a
     * cycle always starts with pressures. A rejected header returns to state 0 without moving on,
     * so the same header is retried.
     */
    public static String nextTireCommand(String hex) {
        String command = "";

        switch (AppState.requestState) {
            case 0:
                pidIndex = 0;
                lastHeader = tireTable[pidIndex][3];
                command = "atsh" + lastHeader;
                AppState.requestState++;
                break;

            case 1:
                pidIndex = 0;
                AppState.requestState++;
                if (hex.lastIndexOf("ok") > -1 || hex.lastIndexOf("OK") > -1) {
                    command = "03" + tireTable[pidIndex][4];
                    break;
                }
                AppState.requestState = 0;
                break;

            case 2:
                hex = FirmwareData.readResponse(hex);
                if (!hex.equals("error")) {
                    // readResponse gives hex text that starts with the identifier's low byte. 01
                    // marks the pressure reply; any other value is decoded as temperatures.
                    int row = FirmwareData.parseHexToInt(hex.substring(0, 2));
                    if (row == 0x01) {
                        // raw × 4 × 1.45038, rounded and divided by 10, equals raw × 4 × 0.145038
                        // to one decimal: raw 60 gives round(348.09) / 10 = 34.8.
                        tireTable[0][1] = String.valueOf(Math.round(FirmwareData.parseHexToInt(hex.substring(2, 4)) * 4 * 1.45038) / 10.0);//FL
                        tireTable[2][1] = String.valueOf(Math.round(FirmwareData.parseHexToInt(hex.substring(4, 6)) * 4 * 1.45038) / 10.0);//FR
                        // Characters 8-10 (fourth data byte) go to rear left and 6-8 (third) to
                        // rear right.
                        tireTable[4][1] = String.valueOf(Math.round(FirmwareData.parseHexToInt(hex.substring(8, 10)) * 4 * 1.45038) / 10.0);//RL
                        tireTable[6][1] = String.valueOf(Math.round(FirmwareData.parseHexToInt(hex.substring(6, 8)) * 4 * 1.45038) / 10.0);//RR
                    } else {
                        // Temperatures are raw × 2 - 60 with no decimals: raw 45 gives 30.
                        tireTable[1][1] = String.valueOf(((long) FirmwareData.parseHexToInt(hex.substring(2, 4)) * 2 - 60));//FL
                        tireTable[3][1] = String.valueOf(((long) FirmwareData.parseHexToInt(hex.substring(4, 6)) * 2 - 60));//FR
                        tireTable[5][1] = String.valueOf(((long) FirmwareData.parseHexToInt(hex.substring(8, 10)) * 2 - 60));//RL
                        tireTable[7][1] = String.valueOf(((long) FirmwareData.parseHexToInt(hex.substring(6, 8)) * 2 - 60));//RR
                    }
                }
                // Toggle between row 0 (22b001) and row 1 (22b003) whatever was decoded. Both rows
                // share the header, so the request goes out directly.
                if (pidIndex == 0) {
                    pidIndex = 1;
                } else {
                    pidIndex = 0;
                }
                command = "03" + tireTable[pidIndex][4];
                break;
            default:
                AppState.requestState = -1;
        }

        return command;
    }

    /**
     * Sends the reply to the handler for the current mode. All handlers share pidIndex, lastHeader
     * and AppState.requestState.
     */
    public static String nextCommand(String hex) {
        String command = "";

        switch (mode) {
            case 0:
                command = nextMainCommand(hex);
                break;

            case 1:
                command = nextBatteryCommand(hex);
                break;

            case 2:
                command = nextLvCommand(hex);
                break;
            case 3:
                command = nextTireCommand(hex);
                break;
        }

        return command;
    }

    /**
     * Runs the same three-state cycle as the main table over lvTable. No row lacks a header, so
     * nothing is skipped. A rejected header skips the row and returns to state 0.
     */
    public static String nextLvCommand(String hex) {

        String command = "";

        // Wrap a pidIndex carried over from a longer table.
        if (pidIndex >= lvTable.length)
            pidIndex = 0;

        switch (AppState.requestState) {
            case 0:
                lastHeader = lvTable[pidIndex][3];
                command = "atsh" + lastHeader;
                AppState.requestState++;
                break;

            case 1:
                AppState.requestState++;
                if (hex.lastIndexOf("ok") > -1 || hex.lastIndexOf("OK") > -1) {
                    command = "03" + lvTable[pidIndex][4];
                } else {
                    pidIndex++;
                    AppState.requestState = 0;
                }
                break;

            case 2:
                // Replies start with the identifier's low byte. After it, characters 2-6 hold a
                // two-byte value, 2-4 the first data byte and 4-6 the second.
                hex = FirmwareData.readResponse(hex);
                if (!hex.equals("error")) {
                    switch (Integer.parseInt(hex.substring(0, 2), 16)) {

                        case 0x21:     // LV Voltage
                            lvTable[0][1] = String.valueOf(FirmwareData.parseHexToInt(hex.substring(2, 6)) / 8.0);
                            break;

                        case 0x22:     // LV Current
                            lvTable[1][1] = String.valueOf(FirmwareData.parseHexToInt(hex.substring(2, 6)));
                            break;

                        case 0x23:     // LV Output
                            lvTable[2][1] = String.valueOf(FirmwareData.parseHexToInt(hex.substring(2, 6)));
                            break;

                        case 0x25:     // Load
                            lvTable[7][1] = String.valueOf(FirmwareData.parseHexToInt(hex.substring(2, 6)) / 4.0);
                            break;

                        case 0x20:     // HV Voltage
                            // HV voltage uses only the first data byte.
                            lvTable[4][1] = String.valueOf(FirmwareData.parseHexToInt(hex.substring(2, 4)));
                            break;

                        case 0x24:     // HV Current
                            // The second data byte b maps 255 to 0 and anything else to b + 1, so
                            // 9 gives 10.
                            int b = FirmwareData.parseHexToInt(hex.substring(4, 6));
                            lvTable[5][1] = String.valueOf((b == 255) ? 0 : b + 1);
                            break;

                        case 0x26:     // Temp
                            // Temperature is the second data byte minus 40.
                            lvTable[6][1] = String.valueOf(FirmwareData.parseHexToInt(hex.substring(4, 6)) - 40);
                            break;

                        case 0x01:     // BMS Voltage
                            lvTable[3][1] = String.valueOf(FirmwareData.parseHexToInt(hex.substring(2, 6)) / 4.0);
                            break;

                        case 0x02:     // LV Set Point
                            int B = FirmwareData.parseHexToInt(hex.substring(4, 6));
                            // This is 8.425 + (B/3) × 0.095 scaled by 100, truncated by the int
                            // cast and then divided back: B = 30 gives 937.5, then 937, then 9.37
                            // V.
                            lvTable[8][1] = String.valueOf((int) (B / 3.0 * 9.5 + 842.5) / 100.0);
                            break;
                    }
                }

                // Every LV row shares one header, so the else branch runs only when lastHeader
                // still holds another mode's header.
                pidIndex++;
                if (pidIndex >= lvTable.length) pidIndex = 0;

                if (lastHeader.equals(lvTable[pidIndex][3])) {
                    command = "03" + lvTable[pidIndex][4];
                } else {
                    lastHeader = lvTable[pidIndex][3];
                    command = "atsh" + lastHeader;
                    AppState.requestState = 1;
                }
                break;
            default:
                AppState.requestState = -1;
        }

        return command;
    }

    /**
     * Runs the same three-state cycle over batteryTable, decoding by the identifier's low byte
     * from readBatteryResponse. After the switch it sets AppState.pollDelayMs to 50 on every call,
     * whatever the state.
     */
    private static String nextBatteryCommand(String hex) {
        String command = "";

        // This only wraps the index; header-less rows are skipped after each decode.
        if (pidIndex >= batteryTable.length) pidIndex = 0;

        switch (AppState.requestState) {
            case 0:
                lastHeader = batteryTable[pidIndex][3];
                command = "atsh" + lastHeader;
                AppState.requestState++;
                break;

            case 1:
                // As in the main cycle, a reply without ok skips the row and returns to state 0
                // with an empty command.
                AppState.requestState++;
                if (hex.lastIndexOf("ok") > -1 || hex.lastIndexOf("OK") > -1) {
                    command = "03" + batteryTable[pidIndex][4];
                    break;
                } else {
                    pidIndex++;
                }
                AppState.requestState = 0;
                break;

            case 2:
                hex = FirmwareData.readBatteryResponse(hex);
                if (!hex.equals("error")) {
                    switch (FirmwareData.parseHexToInt(hex.substring(0, 2))) {
                        case 0x58:     // Cell Max Volt
                            // Cell max is kept raw in mainValues[0] so the min reply can form the
                            // spread. Rows 2 and 3 are adjacent, so max is polled just before min.
                            mainValues[0] = FirmwareData.parseHexToInt(hex.substring(2, 6));
                            batteryTable[2][1] = String.valueOf(mainValues[0] / 1000);
                            break;
                        case 0x59:     // Cell Min Volt
                            int cellMin = FirmwareData.parseHexToInt(hex.substring(2, 6));
                            // mainValues[0] must hold the max from the preceding reply. After this
                            // line it holds max - min: 4120 and 4080 give 40, shown as 0.04.
                            mainValues[0] = mainValues[0] - cellMin;
                            batteryTable[3][1] = String.valueOf(cellMin / 1000.0);
                            batteryTable[4][1] = String.valueOf(mainValues[0] / 1000);
                            break;

                        case 0x42:     // Voltage
                            batteryTable[0][1] = String.valueOf(FirmwareData.parseHexToInt(hex.substring(2, 6)) / 4.0);
                            break;

                        case 0x43:     // Current
                            batteryTable[1][1] = String.valueOf((FirmwareData.parseHexToInt(hex.substring(2, 6)) - 40000) / 40.0);
                            break;

                        case 0x46:     // SoC
                            batteryTable[7][1] = String.valueOf(FirmwareData.parseHexToInt(hex.substring(2, 6)) / 10.0);
                            break;
                        case 0x61:     // SoH
                            // Raw 9650 gives 96.5.
                            batteryTable[8][1] = String.valueOf(FirmwareData.parseHexToInt(hex.substring(2, 6)) / 100.0);
                            break;
                        case 0x45:     // Resistance
                            batteryTable[9][1] = String.valueOf(FirmwareData.parseHexToInt(hex.substring(2, 6)) / 2.0);
                            break;
                        case 0x56:     // Battery Temp
                            // (a - 80) / 2.0 equals a/2 - 40: raw 130 gives 25.0.
                            batteryTable[5][1] = String.valueOf((FirmwareData.parseHexToInt(hex.substring(2, 4)) - 80) / 2.0);
                            break;
                        case 0x5C:     // Coolant Temp
                            batteryTable[6][1] = String.valueOf((FirmwareData.parseHexToInt(hex.substring(2, 4)) - 80) / 2.0);
                            break;


                        case 0x01:     // CMU1
                            // Each module reply carries two cell voltages in characters 2-6 and
                            // 6-10, each raw / 2000 + 1 with three decimals: raw 6000 gives 4.000.
                            // Locale.US keeps a dot as the decimal separator. Characters 10-16
                            // hold three temperatures written to the matching row 19-27. Integer
                            // division truncates, so raw 131 gives 25, not 25.5. The reply must be
                            // at least 16 characters long for these substrings.
                            batteryTable[10][1] = String.format(Locale.US, "%.3f", (FirmwareData.parseHexToInt(hex.substring(2, 6)) / 2000.0) + 1.0);
                            batteryTable[10][1] += ", ";
                            batteryTable[10][1] += String.format(Locale.US, "%.3f", (FirmwareData.parseHexToInt(hex.substring(6, 10)) / 2000.0) + 1.0);
                            batteryTable[19][1] = String.valueOf((FirmwareData.parseHexToInt(hex.substring(10, 12)) - 80) / 2);
                            batteryTable[19][1] += ", ";
                            batteryTable[19][1] += String.valueOf((FirmwareData.parseHexToInt(hex.substring(12, 14)) - 80) / 2);
                            batteryTable[19][1] += ", ";
                            batteryTable[19][1] += String.valueOf((FirmwareData.parseHexToInt(hex.substring(14, 16)) - 80) / 2);
                            break;
                        case 0x09:     // CMU2
                            batteryTable[11][1] = String.format(Locale.US, "%.3f", (FirmwareData.parseHexToInt(hex.substring(2, 6)) / 2000.0) + 1.0);
                            batteryTable[11][1] += ", ";
                            batteryTable[11][1] += String.format(Locale.US, "%.3f", (FirmwareData.parseHexToInt(hex.substring(6, 10)) / 2000.0) + 1.0);
                            batteryTable[20][1] = String.valueOf((FirmwareData.parseHexToInt(hex.substring(10, 12)) - 80) / 2);
                            batteryTable[20][1] += ", ";
                            batteryTable[20][1] += String.valueOf((FirmwareData.parseHexToInt(hex.substring(12, 14)) - 80) / 2);
                            batteryTable[20][1] += ", ";
                            batteryTable[20][1] += String.valueOf((FirmwareData.parseHexToInt(hex.substring(14, 16)) - 80) / 2);
                            break;
                        case 0x11:     // CMU3
                            batteryTable[12][1] = String.format(Locale.US, "%.3f", (FirmwareData.parseHexToInt(hex.substring(2, 6)) / 2000.0) + 1.0);
                            batteryTable[12][1] += ", ";
                            batteryTable[12][1] += String.format(Locale.US, "%.3f", (FirmwareData.parseHexToInt(hex.substring(6, 10)) / 2000.0) + 1.0);
                            batteryTable[21][1] = String.valueOf((FirmwareData.parseHexToInt(hex.substring(10, 12)) - 80) / 2);
                            batteryTable[21][1] += ", ";
                            batteryTable[21][1] += String.valueOf((FirmwareData.parseHexToInt(hex.substring(12, 14)) - 80) / 2);
                            batteryTable[21][1] += ", ";
                            batteryTable[21][1] += String.valueOf((FirmwareData.parseHexToInt(hex.substring(14, 16)) - 80) / 2);
                            break;
                        case 0x19:     // CMU4
                            batteryTable[13][1] = String.format(Locale.US, "%.3f", (FirmwareData.parseHexToInt(hex.substring(2, 6)) / 2000.0) + 1.0);
                            batteryTable[13][1] += ", ";
                            batteryTable[13][1] += String.format(Locale.US, "%.3f", (FirmwareData.parseHexToInt(hex.substring(6, 10)) / 2000.0) + 1.0);
                            batteryTable[22][1] = String.valueOf((FirmwareData.parseHexToInt(hex.substring(10, 12)) - 80) / 2);
                            batteryTable[22][1] += ", ";
                            batteryTable[22][1] += String.valueOf((FirmwareData.parseHexToInt(hex.substring(12, 14)) - 80) / 2);
                            batteryTable[22][1] += ", ";
                            batteryTable[22][1] += String.valueOf((FirmwareData.parseHexToInt(hex.substring(14, 16)) - 80) / 2);
                            break;
                        case 0x21:     // CMU5
                            batteryTable[14][1] = String.format(Locale.US, "%.3f", (FirmwareData.parseHexToInt(hex.substring(2, 6)) / 2000.0) + 1.0);
                            batteryTable[14][1] += ", ";
                            batteryTable[14][1] += String.format(Locale.US, "%.3f", (FirmwareData.parseHexToInt(hex.substring(6, 10)) / 2000.0) + 1.0);
                            batteryTable[23][1] = String.valueOf((FirmwareData.parseHexToInt(hex.substring(10, 12)) - 80) / 2);
                            batteryTable[23][1] += ", ";
                            batteryTable[23][1] += String.valueOf((FirmwareData.parseHexToInt(hex.substring(12, 14)) - 80) / 2);
                            batteryTable[23][1] += ", ";
                            batteryTable[23][1] += String.valueOf((FirmwareData.parseHexToInt(hex.substring(14, 16)) - 80) / 2);
                            break;
                        case 0x29:     // CMU6
                            batteryTable[15][1] = String.format(Locale.US, "%.3f", (FirmwareData.parseHexToInt(hex.substring(2, 6)) / 2000.0) + 1.0);
                            batteryTable[15][1] += ", ";
                            batteryTable[15][1] += String.format(Locale.US, "%.3f", (FirmwareData.parseHexToInt(hex.substring(6, 10)) / 2000.0) + 1.0);
                            batteryTable[24][1] = String.valueOf((FirmwareData.parseHexToInt(hex.substring(10, 12)) - 80) / 2);
                            batteryTable[24][1] += ", ";
                            batteryTable[24][1] += String.valueOf((FirmwareData.parseHexToInt(hex.substring(12, 14)) - 80) / 2);
                            batteryTable[24][1] += ", ";
                            batteryTable[24][1] += String.valueOf((FirmwareData.parseHexToInt(hex.substring(14, 16)) - 80) / 2);
                            break;
                        // Modules 7-9 use identifiers b0a3, b0ab and b0b3, matched here by their
                        // low bytes.
                        case 0xA3:     // CMU7
                            batteryTable[16][1] = String.format(Locale.US, "%.3f", (FirmwareData.parseHexToInt(hex.substring(2, 6)) / 2000.0) + 1.0);
                            batteryTable[16][1] += ", ";
                            batteryTable[16][1] += String.format(Locale.US, "%.3f", (FirmwareData.parseHexToInt(hex.substring(6, 10)) / 2000.0) + 1.0);
                            batteryTable[25][1] = String.valueOf((FirmwareData.parseHexToInt(hex.substring(10, 12)) - 80) / 2);
                            batteryTable[25][1] += ", ";
                            batteryTable[25][1] += String.valueOf((FirmwareData.parseHexToInt(hex.substring(12, 14)) - 80) / 2);
                            batteryTable[25][1] += ", ";
                            batteryTable[25][1] += String.valueOf((FirmwareData.parseHexToInt(hex.substring(14, 16)) - 80) / 2);
                            break;
                        case 0xAB:     // CMU8
                            batteryTable[17][1] = String.format(Locale.US, "%.3f", (FirmwareData.parseHexToInt(hex.substring(2, 6)) / 2000.0) + 1.0);
                            batteryTable[17][1] += ", ";
                            batteryTable[17][1] += String.format(Locale.US, "%.3f", (FirmwareData.parseHexToInt(hex.substring(6, 10)) / 2000.0) + 1.0);
                            batteryTable[26][1] = String.valueOf((FirmwareData.parseHexToInt(hex.substring(10, 12)) - 80) / 2);
                            batteryTable[26][1] += ", ";
                            batteryTable[26][1] += String.valueOf((FirmwareData.parseHexToInt(hex.substring(12, 14)) - 80) / 2);
                            batteryTable[26][1] += ", ";
                            batteryTable[26][1] += String.valueOf((FirmwareData.parseHexToInt(hex.substring(14, 16)) - 80) / 2);
                            break;
                        case 0xB3:     // CMU9
                            batteryTable[18][1] = String.format(Locale.US, "%.3f", (FirmwareData.parseHexToInt(hex.substring(2, 6)) / 2000.0) + 1.0);
                            batteryTable[18][1] += ", ";
                            batteryTable[18][1] += String.format(Locale.US, "%.3f", (FirmwareData.parseHexToInt(hex.substring(6, 10)) / 2000.0) + 1.0);
                            batteryTable[27][1] = String.valueOf((FirmwareData.parseHexToInt(hex.substring(10, 12)) - 80) / 2);
                            batteryTable[27][1] += ", ";
                            batteryTable[27][1] += String.valueOf((FirmwareData.parseHexToInt(hex.substring(12, 14)) - 80) / 2);
                            batteryTable[27][1] += ", ";
                            batteryTable[27][1] += String.valueOf((FirmwareData.parseHexToInt(hex.substring(14, 16)) - 80) / 2);
                            break;
                    }
                }
                // Step past every header-less row, wrapping at the end. From row 18 it skips rows
                // 19-27 and lands on row 0; from row 3 it skips row 4. The loop ends because rows
                // with headers exist.
                do {
                    pidIndex++;
                    if (pidIndex >= batteryTable.length) pidIndex = 0;
                } while (batteryTable[pidIndex][3].equals(""));

                // As in the other cycles, a changed header sends atsh and drops to state 1;
                // otherwise the request goes out at once.
                if (lastHeader.equals(batteryTable[pidIndex][3])) {
                    command = "03" + batteryTable[pidIndex][4];
                } else {
                    lastHeader = batteryTable[pidIndex][3];
                    command = "atsh" + lastHeader;
                    AppState.requestState = 1;
                }
                break;
            default:
                AppState.requestState = -1;
        }
        AppState.pollDelayMs = 50;
        return command;
    }
}
