package com.ix.r2.ruby.keyclient.cmd;

/**
 * Mode states of the secure element, as the 2-byte hex the card reports.
 */
public class SEState {
    public static final String INIT = "0000";
    public static final String PERSO = "0100";
    public static final String NORMAL = "0200";
    public static final String AUTH = "0300";
    public static final String CHECK_ERROR = "FFFF";

    /**
     * Names a state for the log, e.g. "0200(NORMAL)". Unknown values keep only the hex.
     */
    public static String printState(String stateHex) {
        String name;
        if (stateHex == null) {
            return "null";
        } else if (INIT.equalsIgnoreCase(stateHex)) {
            name = "INIT";
        } else if (PERSO.equalsIgnoreCase(stateHex)) {
            name = "PERSO";
        } else if (NORMAL.equalsIgnoreCase(stateHex)) {
            name = "NORMAL";
        } else if (AUTH.equalsIgnoreCase(stateHex)) {
            name = "AUTH";
        } else if (CHECK_ERROR.equalsIgnoreCase(stateHex)) {
            name = "CHECK_ERROR";
        } else {
            name = "UNKNOWN";
        }
        return stateHex + "(" + name + ")";
    }
}
