/*
 * Gson-mapped response with a region and two lists: newly added orders and locked orders. The
 * boolean helpers treat a null list the same as an empty one. hasProcessingOrder is true when
 * either list has entries. isLockOrderUnPaid answers false when there is no locked order.
 */
package net.soldevel.presenter.entities;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class OrderSync extends ExtraResponse {

    @SerializedName("adds")
    private List<Order> mAddOrders;

    @SerializedName("locks")
    private List<LockOrder> mLockOrders;

    @SerializedName("region")
    private String region;

    public List<LockOrder> getLockOrders() {
        return mLockOrders;
    }

    public List<Order> getAddOrders() {
        return mAddOrders;
    }

    public String getRegion() {
        return region;
    }

    public boolean hasLockOrder() {
        return mLockOrders != null && !mLockOrders.isEmpty();
    }

    public boolean hasProcessingOrder() {
        return (mLockOrders != null && !mLockOrders.isEmpty()) ||
                (mAddOrders != null && !mAddOrders.isEmpty());
    }

    public boolean isLockOrderUnPaid() {
        // hasLockOrder rules out a null or empty list, so the loop body always runs at least once.
        // The trailing false only covers the case with no locks.
        if (hasLockOrder()) {
            // Only the first locked order is checked
            for (LockOrder lockOrder : mLockOrders) {
                return !lockOrder.isPaid();
            }
        }
        return false;
    }

}
