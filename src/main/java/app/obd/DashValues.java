package app.obd;

/**
 * The dashboard's values, filled by the DASHBOARD process and drawn by DashboardUpdater.
 */
public final class DashValues {

    /**
     * Row layout as in ObdDecoder's tables: name, current value as text, unit, header, request,
     * formula (for display only). Rows without a request are worked out from others. Rows 7, 20 and
     * 21 belong to the battery module; row 17 holds the unit of row 6 as its value.
     */
    public static final String[][] labels = {

            {"Motor Speed", "-", "rpm", "7e3", "22b402", "(a*256+b)-32767"},
            {"Speed", "-", "km/h", "7e3", "22ba00", "((a*256+b)-20000)/100"},
            {"Air Comp", "-", "kw", "7e3", "22bb01", "(a*256+b)/100"},
            {"Motor Temp", "-", "c", "7e3", "22b405", "a-40"},
            {"Drive Temp", "-", "c", "7e3", "22b407", "a-40"},
            {"SoC", "-", "%", "7e3", "22b701", "(a*256+b)/10"},
            {"Motor Torque", "-", "Nm/10", "7e3", "22b401", "(a*256+b)-32767"},
            {"Battery Temp", "-", "c", "781", "22b056", "(a/2)-40"},
            {"Power", "-", "kW/10", "", "", "Torque*Speed/10000"},

            {"pFL", "-", "psi", "724", "22b001", "A*4*0.145038"},
            {"tFL", "-", "c", "724", "22b003", "(A*2)-60"},
            {"pFR", "-", "psi", "", "", "B*4*0.145038"},
            {"tFR", "-", "c", "", "", "(B*2)-60"},
            {"pRL", "-", "psi", "", "", "D*4*0.145038"},
            {"tRL", "-", "c", "", "", "(D*2)-60"},
            {"pRR", "-", "psi", "", "", "C*4*0.145038"},
            {"tRR", "-", "c", "", "", "(C*2)-60"},

            {"Torque Unit", "Nm", "", "", "", ""},
            {"Outside Temp", "-", "c", "7e3", "22bb05", "a-40"},
            {"Coolant Temp", "-", "c", "7e3", "22b309", "a-40"},
            {"Battery", "-", "V", "781", "22b042", "(a*256+b)/4"},
            {"C Battery Temp", "-", "c", "781", "22b05c", "(a/2)-40"}};

    /**
     * The numbers by row. Row 8 holds the motor power in tenths of kW, or in efficiency mode the
     * energy per distance in Wh/km (power over speed).
     */
    public static final double[] values = new double[labels.length];

    /**
     * Set when a new value arrives; the updater clears it when it redraws.
     */
    public static boolean dirty = false;

    /**
     * Switched by a tap on the power value of the gauge pages.
     */
    public static boolean efficiencyMode = false;
}
