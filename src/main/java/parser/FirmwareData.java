package parser;

import java.util.Locale;

/**
 * Reads the adapter's replies to module requests. CAN auto-formatting is off, so every frame
 * starts with its own protocol byte: a single frame "0L" (L data bytes), a first frame "1LLL" (LLL
 * bytes in all), then consecutive frames "2n". Lines that are not hex (echo, "NO DATA", "OK") are
 * passed over.
 */
public final class FirmwareData {

    /**
     * The identifier's four hex digits, then the data: "05 62 BA 00 4E 20" gives "BA004E20".
     */
    public static String readMainResponse(String reply) {
        return payload(reply, 2);
    }

    /**
     * The identifier's low byte, then the data: "05 62 B0 21 4E 20" gives "214E20".
     */
    public static String readResponse(String reply) {
        return payload(reply, 4);
    }

    /**
     * As readResponse; battery replies often span several frames.
     */
    public static String readBatteryResponse(String reply) {
        return readResponse(reply);
    }

    public static int parseHexToInt(String hex) {
        return Integer.parseInt(hex, 16);
    }

    /**
     * Joins the reply's frames into its payload and drops the first skip hex digits (the service
     * byte and as much of the identifier as the caller does not want); "error" for a negative
     * (7F), empty or unreadable reply.
     */
    private static String payload(String reply, int skip) {
        StringBuilder data = new StringBuilder();
        int length = -1;
        // Upper-casing and dropping spaces lets "b0 21" and spaced bytes pass the hex test.
        // Splitting on runs of CR and LF also skips the blank lines a reply ends with.
        for (String line : reply.toUpperCase(Locale.US).replace(" ", "").split("[\r\n]+")) {
            if (line.length() < 2 || !line.matches("[0-9A-F]+")) {
                continue;
            }
            switch (line.charAt(0)) {
                case '0':
                    // A single frame's length is one hex digit, so it holds at most 15 bytes.
                    length = parseHexToInt(line.substring(1, 2));
                    data.append(line.substring(2));
                    break;
                case '1':
                    if (line.length() < 4) {
                        continue;
                    }
                    // Twelve-bit length: "10 0A 62 B0 01 17 70 18" gives 10 bytes, of which this
                    // frame carries six.
                    length = parseHexToInt(line.substring(1, 4));
                    data.append(line.substring(4));
                    break;
                default:
                    // A consecutive frame carries only its "2n" sequence byte before its data.
                    data.append(line.substring(2));
                    break;
            }
        }
        // Length counts bytes and data holds two digits a byte. A missing consecutive frame leaves
        // data short, and the reply is refused rather than cut.
        if (length < 1 || data.length() < length * 2 || length * 2 < skip || data.indexOf("7F") == 0) {
            return "error";
        }
        // Bytes past the stated length are padding: "05 62 B0 21 4E 20 00 00" has length 5 and
        // data "62B0214E200000", and with skip 4 gives "214E20".
        return data.substring(skip, length * 2);
    }
}
