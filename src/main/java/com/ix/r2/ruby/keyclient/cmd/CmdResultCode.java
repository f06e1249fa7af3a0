package com.ix.r2.ruby.keyclient.cmd;

/**
 * Values 1 to 4 are internal to the SDK. The other values are two-byte status words. SUCCESS is
 * 0x9000 read as a signed 16-bit value: (short) 0x9000 gives 36864 - 65536 = -28672. An unsigned
 * 36864 would not match it. The 0x66xx and 0x69xx codes are below 0x8000, so they have the same
 * value whether the status word is read as signed or unsigned.
 */
public class CmdResultCode {
    // SDK内部错误码
    public static final int ERROR_NO_DATA = 1;
    /**
     * These small values cannot clash with any status word listed here, because all of those are
     * 0x6601 or higher.
     */
    public static final int ERROR_DISCONNECT = 2;
    public static final int ERROR_PAGE_ID = 3;
    public static final int ERROR_TIMEOUT = 4;

    // 成功
    public static final int SUCCESS = -28672; //Success (0x9000 as a signed 16-bit value)
    public static final int CMD_NOT_ALLOWED = 0x6986;
    public static final int CMD_TIMEOUT = 0x6984;
    // 失败
    public static final int CMD_NOT_SUPPORTED = 0x6601; //Command Not Supported
    public static final int WRONG_MODE = 0x6602; //Wrong mode requested
    public static final int WRONG_LC = 0x6603; //Wrong byte count in Lc field of command APDU
    public static final int INTERNAL_ERROR = 0x6624;

    public static final int MISSING_SERVICE_PUBLIC_KEY = 0x6660; //Missing required service public key
    public static final int USER_KEY_PAIR_SIGNATURE_ERROR = 0x6661; //Incorrect user’s key pair signature
    public static final int PUBLIC_KEY_ERROR = 0x6662; //Received public key is not correct
    public static final int MISSING_USER_PUBLIC_KEY = 0x6663; //Missing required user public key
    public static final int MISSING_USER_PRIVATE_KEY = 0x6664; //Missing required user private key
    public static final int SERVICE_CODE_ERROR = 0x6665; //Incorrect Service Code
    public static final int HANDLE_ERROR = 0x6666; //Incorrect handle
    public static final int PREAMBLE_ERROR = 0x6667;  //Preamble is not correct
    public static final int UPDATE_COUNTER_ERROR = 0x6668;  //Update counter is not correct
    public static final int MAC_TAG_ERROR = 0x6669;  //MAC tag is not correct
    public static final int PAGE_ID_ERROR = 0x666A;  //Page ID is not correct
    public static final int CREDENTIAL_ERROR = 0x666B;  //Credential does not match
    public static final int MISSING_SE_KEY_PAIR = 0x666C;  //Missing required SE key pair
    public static final int MISSING_HOST_PUBLIC_KEY = 0x666D;  //Missing required host public key
    public static final int KEY_NOT_ON_THE_CURVE = 0x66C6;  //Received key is not on the curve

    /**
     * Returns the constant's name, or "UNKNOWN" for any value not listed, including status words
     * that are not declared here.
     */
    public static String printResultCode(int resultCode){
        String result = "UNKNOWN";
        // Case labels must be distinct compile-time constants. A new code whose value equals an
        // existing one will not compile here.
        switch(resultCode) {
            case CMD_TIMEOUT:
                result = "CMD_TIMEOUT";
                break;
            case CMD_NOT_SUPPORTED:
                result = "CMD_NOT_SUPPORTED";
                break;
            case WRONG_MODE:
                result = "WRONG_MODE";
                break;
            case WRONG_LC:
                result = "WRONG_LC";
                break;
            case SUCCESS:
                result = "SUCCESS";
                break;
            case CMD_NOT_ALLOWED:
                result = "CMD_NOT_ALLOWED";
                break;
            case INTERNAL_ERROR:
                result = "INTERNAL_ERROR";
                break;
            case ERROR_TIMEOUT:
                result = "ERROR_TIMEOUT";
                break;
            case ERROR_PAGE_ID:
                result = "ERROR_PAGE_ID";
                break;
            case ERROR_DISCONNECT:
                result = "ERROR_DISCONNECT";
                break;
            case ERROR_NO_DATA:
                result = "ERROR_NO_DATA";
                break;
            case MISSING_SERVICE_PUBLIC_KEY :
                result = "MISSING_SERVICE_PUBLIC_KEY";
                break;
            case USER_KEY_PAIR_SIGNATURE_ERROR :
                result = "USER_KEY_PAIR_SIGNATURE_ERROR";
                break;
            case PUBLIC_KEY_ERROR :
                result = "PUBLIC_KEY_ERROR";
                break;
            case MISSING_USER_PUBLIC_KEY :
                result = "MISSING_USER_PUBLIC_KEY";
                break;
            case MISSING_USER_PRIVATE_KEY :
                result = "MISSING_USER_PRIVATE_KEY";
                break;
            case SERVICE_CODE_ERROR :
                result = "SERVICE_CODE_ERROR";
                break;
            case HANDLE_ERROR :
                result = "HANDLE_ERROR";
                break;
            case PREAMBLE_ERROR :
                result = "PREAMBLE_ERROR";
                break;
            case UPDATE_COUNTER_ERROR :
                result = "UPDATE_COUNTER_ERROR";
                break;
            case MAC_TAG_ERROR :
                result = "MAC_TAG_ERROR";
                break;
            case PAGE_ID_ERROR :
                result = "PAGE_ID_ERROR";
                break;
            case CREDENTIAL_ERROR :
                result = "CREDENTIAL_ERROR";
                break;
            case MISSING_SE_KEY_PAIR :
                result = "MISSING_SE_KEY_PAIR";
                break;
            case MISSING_HOST_PUBLIC_KEY :
                result = "MISSING_HOST_PUBLIC_KEY";
                break;
            case KEY_NOT_ON_THE_CURVE :
                result = "KEY_NOT_ON_THE_CURVE";
                break;
        }
        return result;
    }

}
