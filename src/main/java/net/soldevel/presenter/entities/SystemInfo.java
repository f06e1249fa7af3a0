/*
 * Holds server-supplied settings: three timing values, per-payment-method switches, parallel level
 * and name lists, a query increment base and a boxed liveness-check flag. Timings are stored in
 * seconds and exposed only in milliseconds. The nested objects are read through forwarding
 * getters, which need the matching key present.
 */
package net.soldevel.presenter.entities;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SystemInfo extends ExtraResponse {

    @SerializedName("remind_extend")
    private int mRemindExtend; // sec

    @SerializedName("locked_order_timeout")
    private int mLockedOrderTimeout; // sec

    @SerializedName("locked_order_extend")
    private int mLockedOrderExtend; // sec

    @SerializedName("gb_payment_methods")
    private List<PayTypeSwitch> mPayTypeSwitch;

    @SerializedName("userLevelMapping")
    private UserLevelMapping mUserLevelMapping;

    @SerializedName("orderQueryConditions")
    private OrderQueryConditions mOrderQueryConditions;

    @SerializedName("livingDetectionEnable")
    private Boolean livingDetectionEnable;

    /**
     * Multiplies in int arithmetic: 90 s gives 90000 ms. Values above 2147483 s exceed the int
     * range and wrap; the same holds for the two getters below.
     */
    public int getRemindExtendMilliSecond() {
        return mRemindExtend * 1000;
    }

    public int getLockedOrderTimeoutMilliSecond() {
        return mLockedOrderTimeout * 1000;
    }

    public int getLockedOrderExtendMilliSecond() {
        return mLockedOrderExtend * 1000;
    }

    public List<PayTypeSwitch> getPayTypeSwitch() {
        return mPayTypeSwitch;
    }

    /**
     * Levels and names arrive as two separate lists. Nothing here checks that they have equal
     * length or line up.
     */
    public List<String> getUserLevelMappingLevels() {
        return mUserLevelMapping.getLevels();
    }

    public List<String> getUserLevelMappingNames() {
        return mUserLevelMapping.getNames();
    }

    public int getOrderQueryConditionsIncrementBase() {
        return mOrderQueryConditions.getIncrementBase();
    }

    /**
     * Boxed, so null when the key was absent. Unboxing such a result into a boolean throws.
     */
    public Boolean isLivingDetectionEnable() {
        return livingDetectionEnable;
    }

    /**
     * Covers only the three timing fields, in their raw seconds.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("SystemInfo{");
        sb.append("mRemindExtend=").append(mRemindExtend);
        sb.append(", mLockedOrderTimeout=").append(mLockedOrderTimeout);
        sb.append(", mLockedOrderExtend=").append(mLockedOrderExtend);
        sb.append('}');
        return sb.toString();
    }

    /**
     * One entry per payment method: its name and whether its switch is on.
     */
    public static class PayTypeSwitch {

        @SerializedName("name")
        private String mName;

        /**
         * 'switch' is a Java keyword, so the field needs a different name from the key.
         */
        @SerializedName("switch")
        boolean mSwitch;

        public String getName() {
            return mName;
        }

        public boolean isSwitch() {
            return mSwitch;
        }
    }

    /**
     * Two parallel string lists; an index into one is meant to match the same index in the other.
     */
    public static class UserLevelMapping {

        @SerializedName("levels")
        List<String> mLevels;

        @SerializedName("names")
        List<String> mNames;

        public List<String> getLevels() {
            return mLevels;
        }

        public List<String> getNames() {
            return mNames;
        }

    }

    /**
     * Wraps a single int, which getOrderQueryConditionsIncrementBase reads; that getter needs the
     * object present.
     */
    public static class OrderQueryConditions {

        @SerializedName("incrementBase")
        int mIncrementBase;

        public int getIncrementBase() {
            return mIncrementBase;
        }

    }

}
