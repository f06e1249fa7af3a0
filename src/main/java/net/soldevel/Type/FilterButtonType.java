/*
 * The four choices a filter button can select, in declaration order.
 */
package net.soldevel.Type;

public enum FilterButtonType {
    // 篩選按鈕
    filter_all,             // 全部
    filter_in,
    filter_out,
    filter_recharge,        // 儲值
}
