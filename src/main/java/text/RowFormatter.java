package text;

/**
 * Builds the lines of the fault list.
 */
public final class RowFormatter {

    /**
     * Appends a code's text and its status word to the code already in the builder:
     * "U0111 -" gives "U0111 - Lost Communication With ... [Current]".
     */
    public static String join(StringBuilder code, String text, String status) {
        // Appends to the caller's builder, so the code it holds is changed as well as returned.
        return code.append(' ').append(text).append(' ').append(status).toString();
    }
}
