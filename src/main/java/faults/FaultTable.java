package faults;

/**
 * The modules whose fault codes the diagnostic screen reads, in the order of the fault-text
 * arrays that diagnostic.loadFaultDescriptions picks by row.
 */
public final class FaultTable {

    /**
     * Row layout: module name, raw codes (eight hex digits a code: three code bytes and the status
     * byte), module address, decoded text, code count.
     */
    public static final String[][] table = {

            {"SDM", "-", "752", "", ""},
            {"SCU", "-", "7e2", "", ""},
            {"VCU", "-", "7e3", "", ""},
            {"TC", "-", "7e1", "", ""},
            {"DCDC", "-", "785", "", ""},
            {"BMS", "-", "781", "", ""},
            {"EVCC", "-", "7e4", "", ""},
            {"TBOX", "-", "754", "", ""},
            {"GW", "-", "710", "", ""},
            {"EPB", "-", "762", "", ""},
            {"EPS", "-", "732", "", ""},
            {"SCS", "-", "760", "", ""},
            {"FVCM", "-", "706", "", ""},
            {"FDR", "-", "764", "", ""},
            {"BCM", "-", "740", "", ""},
            {"PEPS", "-", "751", "", ""},
            {"HVAC", "-", "750", "", ""},
            {"ESCL", "-", "753", "", ""},
            {"IPK", "-", "720", "", ""},
            {"FICM", "-", "7c7", "", ""},
            {"TPMS", "-", "724", "", ""},
            {"RDA", "-", "765", "", ""}};

    /**
     * Taken once from the array's length when the class loads. The array initialiser fixes the
     * rows, so loops over the modules can use this in place of table.length.
     */
    public static final int tableLength = table.length;
}
