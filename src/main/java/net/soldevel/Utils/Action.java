/*
 * String constants that name the actions the app passes around: a default, a forced logout, order
 * events (a detail, a countdown, a cancel from the app's own API call, and pushed cancel, lock,
 * paid and finish broadcasts), a USDT balance update and an OK result.
 */
package net.soldevel.Utils;

public class Action {

    public static final String DEFAULT = "default";
    public static final String FORCED_LOGOUT = "forced_logout";

    public static final String ORDER_DETAIL = "order_detail";
    public static final String ORDER_COUNTDOWN = "order_countdown";
    public static final String ORDER_CANCEL = "order_cancel"; //主動API 取消成功
    public static final String ORDER_CANCEL_BROADCAST = "order_cancel_broadcast"; //Push取消訂單
    public static final String ORDER_LOCK_BROADCAST = "order_lock_broadcast"; //Push 鎖單成功
    public static final String ORDER_PAID_BROADCAST = "order_paid_broadcast"; //Push 付款成功
    public static final String ORDER_FINISH_BROADCAST = "order_finish_broadcast"; //Push 訂單完成

    public static final String USDT_BALANCE = "usdt_balance";

    public static final String RESULT_OK = "result_ok";
}
