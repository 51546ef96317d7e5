package at.hale.toolkit;

/**
 * Commands sent to the taximeter and its printer, and the answers that are not data.
 */
public final class Commands {
    public static final String GET_TAXI_STATUS_VIA_PRINTER = "\u001bT";
    public static final String GET_STORED_TRIP = "\u001bR";
    public static final String GREET_PRINTER = "\u001bG";
    public static final String GET_PRINTER_VERSION = "\u001bV";
    public static final String CHECK_PAPER = "\u001bP";
    public static final String GET_BUFFER_SIZE = "\u001bB";
    public static final String TURN_OFF_ECHO = "\u001bE0";
    public static final String RES_TURN_OFF_ECHO = "ECHO OFF\r\n";

    private Commands() {
    }
}
