package net.soldevel.presenter.entities;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class OrderQueryFilter extends ExtraResponse {

    @SerializedName("orders")
    private List<Order> mOrders;

    @SerializedName("region")
    private String region;

    @SerializedName("total")
    private Integer mTotal;

    public List<Order> getOrders() {
        // When the total is zero or negative, the orders field is ignored and a new empty list is
        // returned, so callers never receive null in that case and changes to that list never
        // reach this entity.
        return getRecordCounts() > 0 ? mOrders : new ArrayList<>();
    }

    /**
     * Returns the server's "total" field (zero when absent), not the size of the orders list, so
     * the two can differ.
     */
    public int getRecordCounts() {
        return mTotal == null ? 0 : mTotal;
    }

    public String getRegion() {
        return region;
    }

}
