/*
 * List row model with two constructors: one wraps a BaseOrder with the online flag, pay-status
 * text and status supplied by the caller; the other wraps an OrderList item, derives its status
 * from the record type and maps that to a localized pay-status label. Each instance fills only one
 * of mBaseOrder and mOrderListItem and leaves the other null.
 */
package net.soldevel.presenter.entities;

import net.soldevel.R;
import net.soldevel.Type.OrderStatus;
import net.soldevel.Utils.ResourceUtil;
import net.soldevel.presenter.interfaces.BaseOrder;

public class ExchangeOrderListAdapterItem {

    public enum Type {
        BASE_ORDER, ORDER_LIST_ITEM
    }

    private BaseOrder mBaseOrder;
    private OrderStatus mOrderStatus;
    private String region;

    public boolean isOnLine;
    public String payStatus;

    private OrderList.OrderListItem mOrderListItem;

    public ExchangeOrderListAdapterItem(BaseOrder pBaseOrder, boolean isOnLine, String payStatus, OrderStatus pOrderStatus) {
        mBaseOrder = pBaseOrder;
        this.isOnLine = isOnLine;
        this.payStatus = payStatus;
        this.mOrderStatus = pOrderStatus;
    }

    public ExchangeOrderListAdapterItem(OrderList.OrderListItem pOrderListItem) {
        this.mOrderListItem = pOrderListItem;
        this.mOrderStatus = OrderStatus.newInstance(pOrderListItem.getRecordType());
        // The status must already be set here, because getPayStatus switches on it.
        this.payStatus = getPayStatus(mOrderStatus);
    }

    public BaseOrder getBaseOrder() {
        return mBaseOrder;
    }

    public OrderStatus getOrderStatus() {
        return mOrderStatus;
    }

    /**
     * CANCEL and FINISH get localized labels; every other status maps to an empty string.
     */
    private String getPayStatus(OrderStatus pOrderStatus) {
        switch (pOrderStatus) {
            case CANCEL:
                return ResourceUtil.getString(R.string.cancel_status_end);
            case FINISH:
                return ResourceUtil.getString(R.string.finish_status);
            default:
                return "";
        }
    }

    public OrderList.OrderListItem getOrderListItem() {
        return mOrderListItem;
    }
}
