/*
 * Reply carrying one FinishedOrder and a status string. isFinishOrder compares the status with
 * "finish", and isCoinSupplier checks the first origin bank branch and the locker bank branch for
 * "auto".
 */
package net.soldevel.presenter.entities;

import com.google.gson.annotations.SerializedName;

public class OrderDetail extends ExtraResponse {

    @SerializedName("status")
    private String mStatus;
    @SerializedName("order")
    private FinishedOrder mOrder;

    public FinishedOrder getOrder() {
        return mOrder;
    }

    public boolean isFinishOrder() {
        return mStatus.equals("finish");
    }

    /**
     * @return true when the origin or locker bank branch is "auto".
     */
    public boolean isCoinSupplier() {
        // Calling equals on the literal keeps a null branch from throwing.
        return "auto".equals(getOrder().getOriginBankBranch(0)) || ("auto").equals(getOrder().getLockerBankBranch());
    }
}
