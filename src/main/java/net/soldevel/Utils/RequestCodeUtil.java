/*
 * Integer codes named after requests and screens, in two bands: 1000 to 1003 and 0 to 9. All
 * eleven values are distinct, so a code received back can be matched to exactly one constant.
 */
package net.soldevel.Utils;

public class RequestCodeUtil {
    public static final int REQUEST_CODE_REGISTERING_R2 = 1000;
    public static final int REQUEST_BLUETOOTH_ENABLE = 1001;
    public static final int REQUEST_QR_SCANNER = 1002;
    public static final int REQUEST_WRITE_EXTERNAL_STORAGE = 1003;

    public static final int EXCHANGE_ORDER_LIST_FRAGMENT = 0;
    public static final int ORDER_INFO_ACTIVITY = 4;
    public static final int PICK_IMAGE = 5;
    public static final int EXCHANGE_FILTER = 6;
    public static final int COUPON_EXCHANGE = 8;
    public static final int REFRESH_MY_MESSAGE = 7;
    public static final int MERCHANT_FILTER = 9;
}
