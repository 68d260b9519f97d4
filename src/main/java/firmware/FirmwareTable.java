package firmware;

/**
 * The modules whose software the firmware screen reads.
 */
public final class FirmwareTable {

    /**
     * Row layout: module name, software number read (saved as "firmware" + row), module address,
     * version read (saved as "version" + row), fixed text shown beside the name in landscape. Row 7
     * is the battery module, whose software number goes with each SOH entry.
     */
    public static final String[][] IDTABLE = {

            {"VCU", "-", "7e3", "-", "Vehicle Control Unit"},
            {"SCU", "-", "7e2", "-", "Shift Control Unit"},
            {"SDM", "-", "752", "-", "Airbag Module"},
            {"DCDC", "-", "785", "-", "DC/DC Converter"},
            {"EVCC", "-", "7e4", "-", "Charging Controller"},
            {"TC", "-", "7e1", "-", "Traction Motor Controller"},
            {"TBOX", "-", "754", "-", "Telematics Box"},
            {"BMS", "-", "781", "-", "Battery Management System"},
            {"GW", "-", "710", "-", "Gateway"},
            {"EPB", "-", "762", "-", "Electric Park Brake"},
            {"EPS", "-", "732", "-", "Power Steering"},
            {"SCS", "-", "760", "-", "Stability Control"},
            {"FVCM", "-", "706", "-", "Front View Camera"},
            {"FDR", "-", "764", "-", "Front Radar"},
            {"BCM", "-", "740", "-", "Body Control Module"},
            {"PEPS", "-", "751", "-", "Keyless Entry"},
            {"HVAC", "-", "750", "-", "Climate Control"},
            {"ESCL", "-", "753", "-", "Steering Column Lock"},
            {"IPK", "-", "720", "-", "Instrument Cluster"},
            {"FICM", "-", "7c7", "-", "Infotainment"},
            {"TPMS", "-", "724", "-", "Tyre Pressure Monitor"},
            {"RDA", "-", "765", "-", "Rear Drive Assist"}};
}
