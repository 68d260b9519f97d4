package com.mg.zs.mgzsev;

import static elm327.Elm327StandIn.frames;
import static org.junit.Assert.assertEquals;

import app.obd.ObdDecoder;
import parser.FirmwareData;

import org.junit.Test;

/** The reply parsers, and ObdDecoder's streaming rows read through them. */
public class ParserTest extends CarTest {

    @Test
    public void readsSingleAndMultiFrameRepliesAndRefusesTheRest() {
        // Length 5 covers 62BA004E20, and dropping the two service digits leaves BA004E20. The
        // next reply is uppercased, and its trailing 00 00 falls beyond the length.
        assertEquals("BA004E20", FirmwareData.readMainResponse("05 62 BA 00 4E 20\r\r"));
        assertEquals("214E20", FirmwareData.readResponse("05 62 b0 21 4e 20 00 00"));
        // The first frame 10 0A announces 10 bytes, or 20 digits, which are complete only once the
        // 21 frame arrives. Without that frame, as below, the reply is refused.
        assertEquals("0117701838838587",
                FirmwareData.readBatteryResponse("10 0A 62 B0 01 17 70 18\r21 38 83 85 87\r\r"));
        // A reply that starts with 7F, a line that is not hex and an empty reply each give error.
        assertEquals("error", FirmwareData.readResponse("03 7F 22 31"));
        assertEquals("error", FirmwareData.readMainResponse("NO DATA"));
        assertEquals("error", FirmwareData.readResponse(""));
        // a first frame whose consecutive frame never came
        assertEquals("error", FirmwareData.readBatteryResponse("10 0A 62 B0 01 17 70 18"));
        assertEquals(20000, FirmwareData.parseHexToInt("4E20"));
    }

    @Test
    public void decodesTheBatteryAndLowVoltageRows() {
        // mode picks the table a reply fills: 1 fills the battery table and 2 fills the
        // low-voltage table.
        ObdDecoder.mode = 1;
        AppState.requestState = 2;
        ObdDecoder.nextCommand(frames("62B00117701838838587"));
        assertEquals("4.000, 4.100", ObdDecoder.batteryTable[10][1]);
        assertEquals("25, 26, 27", ObdDecoder.batteryTable[19][1]);

        ObdDecoder.mode = 2;
        AppState.requestState = 2;
        ObdDecoder.nextCommand(frames("62B0210070"));
        assertEquals("14.0", ObdDecoder.lvTable[0][1]);
    }
}
