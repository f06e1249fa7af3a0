/*
 * Reply to adding an order. Gson fills a status string and the created Order. The getters forward
 * the id, serial, region and waiting state to that Order, and getStatus maps the status text to an
 * OrderAddStatus.
 */
package net.soldevel.presenter.entities;

import com.google.gson.annotations.SerializedName;

public class OrderAdd extends ExtraResponse {

    @SerializedName("status")
    private String mStatus;
    @SerializedName("order")
    private Order mOrder;

    public Boolean isWaitingOrder() {
        return mOrder.isWaitingOrder();
    }

    public String getOrderId() {
        return mOrder.getOrderId();
    }

    public String getRegion() {
        return mOrder.getRegionName();
    }

    public String getOrderSerial() {
        return mOrder.getOrderSerial();
    }

    public enum OrderAddStatus {
        ADD("add"), LOCK("lock");

        private String mStatus;

        private String getStatus() {
            return mStatus;
        }

        OrderAddStatus(String value) {
            this.mStatus = value;
        }

        /**
         * Compares value case-sensitively against each constant's text in declaration order.
         * Anything that does not match, including null, yields ADD, so "LOCK" gives ADD while
         * "lock" gives LOCK.
         */
        static public OrderAddStatus getInstance(String value) {
            for (OrderAddStatus o : OrderAddStatus.values())
                if (o.getStatus().equals(value))
                    return o;
            return ADD;
        }
    }

    public OrderAddStatus getStatus() {
        return OrderAddStatus.getInstance(mStatus);
    }
}
