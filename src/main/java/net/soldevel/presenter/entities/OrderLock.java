/*
 * Reply to locking an order. Gson fills the LockOrder and an extra block whose own Extra subclass
 * adds maxLockAmount. getErrorMessage reads from that block and falls back to "" when it is
 * absent.
 */
package net.soldevel.presenter.entities;

import com.google.gson.annotations.SerializedName;

public class OrderLock extends EmptyResponse {

    @SerializedName("lock")
    private LockOrder mOrder;
    @SerializedName("extra")
    private Extra mExtra;

    public LockOrder getOrder() {
        return mOrder;
    }

    private Extra getExtra() {
        return mExtra;
    }

    public String getMaxLockAmount() {
        return getExtra().getMaxLockAmount();
    }

    /**
     * Delegates to the LockOrder's own waiting check.
     */
    public Boolean isWaitingOrder() {
        return mOrder.isWaitingOrder();
    }

    @Override
    public String getErrorMessage() {
        return getExtra() == null ? "" : getExtra().getErrorMessage();
    }

    /**
     * Same name as the parent's extra type; it also maps maxLockAmount, which is kept as the raw
     * string.
     */
    private static class Extra extends ExtraResponse.Extra {
        @SerializedName("maxLockAmount")
        private String mMaxLockAmount;

        public String getMaxLockAmount() {
            return mMaxLockAmount;
        }
    }
}
