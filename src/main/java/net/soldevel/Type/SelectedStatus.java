/*
 * Order list filter choices, each holding the list type code sent for it; CANCEL_FINISH joins two
 * codes with a comma.
 */
package net.soldevel.Type;

public enum SelectedStatus {
    UNLOCK_LOCK(""),
    UNPAID(""),
    PAID(""),
    CANCEL_FINISH("cancel,finish"),
    FINISH("finish"),
    CANCEL("cancel");

    private String mOrderListTypeCode;

    SelectedStatus(String orderListTypeCode) {
        mOrderListTypeCode = orderListTypeCode;
    }

    public String getOrderListTypeCode() {
        return mOrderListTypeCode;
    }
}
