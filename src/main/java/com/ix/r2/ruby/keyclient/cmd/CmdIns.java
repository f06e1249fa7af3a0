/*
 * Holds the instruction byte (INS) of each APDU command, meant to pair with the class byte of the
 * same name in CmdCla. Key and state commands lie between 0x10 and 0x1f, and elliptic-curve
 * session commands lie between 0x90 and 0x95.
 */
package com.ix.r2.ruby.keyclient.cmd;

/**
 * Different command Instruction for APDU Data.
 */
public class CmdIns {
    public static final int SET_BT_USER_MODE = 0x6b;
    public static final int READ_DATA = 0x9c;
    public static final int WRITE_PERSO_DATA = 0x9a;
    public static final int READ_PERSO_DATA = 0x9b;
    /**
     * READ_DATA is 0x9c and WRITE_DATA is 0x9d, next to the perso pair 0x9a and 0x9b.
     */
    public static final int WRITE_DATA = 0x9d;
    public static final int GET_UID = 0x12;
    public static final int GET_FW_VERSION = 0x11;
    public static final int GET_MODE_STATE = 0x10;
    public static final int GET_SERVICE_PUBLIC_KEY = 0x17;
    public static final int SET_SERVICE_PUBLIC_KEY = 0x16;
    public static final int GEN_USER_KEY_PAIR = 0x18;
    public static final int SET_USER_KEY_PAIR = 0x19;
    /**
     * CmdCla has SET_USER_PUBLIC_KEY, but no instruction of that name is defined here.
     */
    public static final int GET_USER_PUBLIC_KEY = 0x1a;
    public static final int GEN_SE_KEY_PAIR = 0x1f;
    public static final int GET_SE_PUBLIC_KEY = 0x1c;
    public static final int SET_HOST_PUBLIC_KEY = 0x1d;
    public static final int GET_HOST_PUBLIC_KEY = 0x1e;
    public static final int ECDH_ESTABLISH_SESSION = 0x90;
    public static final int ECDSA_SIGN = 0x91;
    public static final int ECIES_DERIVE_SHARED_SECRET = 0x92;
    public static final int ECDH_CLOSE = 0x93;
    public static final int ECDH_GET_COUNTER = 0x94;
    public static final int GEN_RAND_KEY = 0x95;
    /**
     * 0x2a00 needs two bytes, unlike every other value here. CmdCla has no class constant under
     * this name.
     */
    public static final int GET_DEVICE_NAME = 0x2a00;
    public static final int GEN_RAND = 0x1b;
}
