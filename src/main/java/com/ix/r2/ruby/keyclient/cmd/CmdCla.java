/*
 * Holds the class byte (CLA) for each APDU command, one constant per command name. Most names have
 * an instruction byte of the same name in CmdIns. Only three values occur: 0x80, 0x81 and 0x83.
 * Many commands share one.
 */
package com.ix.r2.ruby.keyclient.cmd;

/**
 * Different command class for APDU Data.
 */
public class CmdCla {
    /**
     * This is the only command whose class byte is 0x80.
     */
    public static final int SET_BT_USER_MODE = 0x80;
    public static final int READ_DATA = 0x81;
    /**
     * READ_DATA and WRITE_DATA share 0x81. Their instruction bytes, 0x9c and 0x9d, tell them
     * apart.
     */
    public static final int WRITE_DATA = 0x81;
    public static final int WRITE_PERSO_DATA = 0x83;
    public static final int GET_UID = 0x83;
    public static final int GET_FW_VERSION = 0x83;
    public static final int GET_MODE_STATE = 0x83;
    /**
     * Uses 0x81 where GET_MODE_STATE uses 0x83. CmdIns has no constant under this name.
     */
    public static final int GET_MODE_STATE_KEEP_MEMORY = 0x81;
    public static final int READ_PERSO_DATA = 0x83;
    public static final int GET_SERVICE_PUBLIC_KEY = 0x83;
    public static final int SET_SERVICE_PUBLIC_KEY = 0x83;
    public static final int GEN_USER_KEY_PAIR = 0x83;
    public static final int SET_USER_KEY_PAIR = 0x83;
    public static final int GET_USER_PUBLIC_KEY = 0x83;
    public static final int SET_USER_PUBLIC_KEY = 0x83;
    /**
     * This is spelled GEN_SE_KEYPAIR here, but the CmdIns constant is GEN_SE_KEY_PAIR.
     */
    public static final int GEN_SE_KEYPAIR = 0x83;
    public static final int GET_SE_PUBLIC_KEY = 0x83;
    /**
     * The session, sign and derive commands use 0x81, while ECDH_GET_COUNTER uses 0x83.
     */
    public static final int ECDH_ESTABLISH_SESSION = 0x81;
    public static final int ECDSA_SIGN = 0x81;
    public static final int ECIES_DERIVE_SHARED_SECRET = 0x81;
    public static final int ECDH_CLOSE = 0x81;
    public static final int ECDH_GET_COUNTER = 0x83;
    public static final int SET_HOST_PUBLIC_KEY = 0x83;
    public static final int GET_HOST_PUBLIC_KEY = 0x83;
    /**
     * GEN_RAND_KEY is 0x81, whereas GEN_RAND is 0x83.
     */
    public static final int GEN_RAND_KEY = 0x81;
    public static final int GEN_RAND = 0x83;
    public static final int GET_ERROR = 0x83;
}
