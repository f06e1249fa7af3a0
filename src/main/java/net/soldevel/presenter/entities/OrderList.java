/*
 * List of order records that Gson fills from the receipts key into OrderListItem rows.
 * getOrderListItems does not return null, and getLastIndexDate reads the create date of the last
 * row. Each OrderListItem keeps lock quantity and amount as strings and parses them when read. It
 * also maps region keys to localized abbreviations and can be built from a cancel push event
 * through chaining setters.
 */
package net.soldevel.presenter.entities;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.soldevel.R;
import net.soldevel.Type.PayType;
import net.soldevel.Utils.GlobalVars;
import net.soldevel.Utils.Push.PushTypeFactory;
import net.soldevel.Utils.ResourceUtil;

public class OrderList extends ExtraResponse {

    /**
     * Stays null when the JSON has no receipts key; getOrderListItems handles that case.
     */
    @SerializedName("receipts")
    private List<OrderListItem> mOrderListItems = null;

    /**
     * Returns a fresh empty ArrayList when the field is null. That list is not stored back, so
     * items added to it don't reach this object.
     */
    public List<OrderListItem> getOrderListItems() {
        return mOrderListItems == null ? new ArrayList<>() : mOrderListItems;
    }

    /**
     * Create date of the last row in the order the server sent, or "" when there are no rows. With
     * three rows it reads index 2.
     */
    public String getLastIndexDate() {
        return getOrderListItems().isEmpty() ? "" : getOrderListItems().get(getOrderListItems().size()-1).getCreateDate();
    }

    /**
     * One row of the list. It extends ExtraResponse itself and is Serializable, so it can be
     * written with Java serialization.
     */
    public static class OrderListItem extends ExtraResponse implements Serializable {
        @SerializedName("selfId")
        private String mSelfId;
        @SerializedName("selfNickname")
        private String mSelfNickname;
        @SerializedName("selfScore")
        private int mSelfScore;
        @SerializedName("traderId")
        private String mTraderId;
        @SerializedName("traderNickname")
        private String mTraderNickname;
        /**
         * transactionType feeds getOrderType and setOrderType, while the separate type key feeds
         * getRecordType; the two are easy to confuse.
         */
        @SerializedName("transactionType")
        private String mTransactionType;
        @SerializedName("type")
        private String mType;
        @SerializedName("orderId")
        private String mOrderId;
        @SerializedName("serialNumber")
        private String mSerialNumber;
        /**
         * Quantity and amount arrive as strings. The getters turn an empty string into 0 and parse
         * anything else, so "250" gives 250.
         */
        @SerializedName("lockQuantity")
        private String mLockQuantity;
        @SerializedName("lockAmount")
        private String mLockAmount;
        @SerializedName("price")
        private float mPrice;
        @SerializedName("paymentType")
        private String mPaymentType;
        @SerializedName("reason")
        private String mCancelReason;
        @SerializedName("lockDate")
        private String mLockDate;
        @SerializedName("startPayDate")
        private String mStartPayDate;
        @SerializedName("createDate")
        private String mCreateDate;

        /**
         * Only read back through getTraderBankNote; no setter writes it.
         */
        @SerializedName("traderBankNote")
        private String mTraderBankNote;

        @SerializedName("region")
        private String mRegion;

        /**
         * Builds a row from a cancel push. It copies ids, serial, lock figures, price, lock date,
         * order type, payment type and reason, and names the cancelling user as the trader. Self
         * and trader ids, score, region, start-pay and create dates stay unset.
         */
        static public OrderListItem newInstance(PushTypeFactory.PushTypeOrderCancel cancel) {
            return new OrderListItem()
                    .setTraderNickname(cancel.getCancelUserNick())
                    .setLockAmount(cancel.getLockAmount())
                    .setLockQuantity(cancel.getLockQuantity())
                    .setPrice(cancel.getPrice())
                    .setOrderId(cancel.getOrderId())
                    .setOrderSerial(cancel.getOrderSerial())
                    .setLockDate(cancel.getLockDate())
                    .setOrderType(cancel.getOrderType())
                    .setPaymentType(cancel.getPaymentType())
                    .setCancelReason(cancel.getCancelReason());
        }

        public String getSelfId() {
            return mSelfId;
        }

        public String getSelfNickname() {
            return mSelfNickname;
        }

        public int getSelfScore() {
            return mSelfScore;
        }

        public String getTraderId() {
            return mTraderId;
        }

        public String getTraderNickname() {
            return mTraderNickname;
        }

        public String getOrderType() {
            return mTransactionType;
        }

        public String getRecordType() {
            return mType;
        }

        public String getOrderId() {
            return mOrderId;
        }

        public String getOrderSerial() {
            return mSerialNumber;
        }

        /**
         * Integer.parseInt throws NumberFormatException for text that is not a whole number, such
         * as "2.5".
         */
        public Integer getLockQuantity() {
            return mLockQuantity.isEmpty() ? 0 : Integer.parseInt(mLockQuantity);
        }

        public Integer getLockAmount() {
            return mLockAmount.isEmpty() ? 0 : Integer.parseInt(mLockAmount);
        }

        public float getPrice() {
            return mPrice;
        }

        public String getPaymentType() {
            return mPaymentType;
        }

        /**
         * Converts mPaymentType through PayType.newInstance on each call; getPaymentType returns
         * the raw text instead.
         */
        public PayType getPayType() {
            return PayType.newInstance(mPaymentType);
        }

        public String getCancelReason() {
            return mCancelReason;
        }

        public String getLockDate() {
            return mLockDate;
        }

        public String getStartPayDate() {
            return mStartPayDate;
        }

        public String getCreateDate() {
            return mCreateDate;
        }

        /**
         * The coin type is the app-wide value from GlobalVars, the same for every row.
         */
        public String getCoinType() {
            return GlobalVars.getMainCoinType();
        }

        /**
         * A null or empty nickname both become "", so callers can display the result without a
         * null check.
         */
        public String getNick() {
            return TextUtils.isEmpty(mTraderNickname) ? "" : mTraderNickname;
        }

        public String getTraderBankNote() {
            return mTraderBankNote;
        }

        /**
         * Maps the region key from the JSON to a localized short name through ResourceUtil.
         * Matching is exact and case-sensitive: "Guangdong" gives guangdong_abbr, while
         * "guangdong" or any unlisted key falls through to all_abbr. Shanxi and Shaanxi are
         * separate keys, each with its own string.
         */
        public String getRegionNameNick() {
            switch (mRegion) {
                case "Beijing":
                    return ResourceUtil.getString(R.string.beijing_abbr);
                case"Tianjin":
                    return ResourceUtil.getString(R.string.tianjin_abbr);
                case "Shanghai":
                    return ResourceUtil.getString(R.string.shanghai_abbr);
                case "Chongqing":
                    return ResourceUtil.getString(R.string.chongqing_abbr);
                case "Hebei":
                    return ResourceUtil.getString(R.string.hebei_abbr);
                case "Shanxi":
                    return ResourceUtil.getString(R.string.shanxi_abbr);
                case "Liaoning":
                    return ResourceUtil.getString(R.string.liaoning_abbr);
                case "Jilin":
                    return ResourceUtil.getString(R.string.jilin_abbr);
                case "Heilongjiang":
                    return ResourceUtil.getString(R.string.heilongjiang_abbr);
                case "Jiangsu":
                    return ResourceUtil.getString(R.string.jiangsu_abbr);
                case "Zhejiang":
                    return ResourceUtil.getString(R.string.zhejiang_abbr);
                case "Anhui":
                    return ResourceUtil.getString(R.string.anhui_abbr);
                case "Fujian":
                    return ResourceUtil.getString(R.string.fujian_abbr);
                case "Jiangxi":
                    return ResourceUtil.getString(R.string.jiangxi_abbr);
                case "Shandong":
                    return ResourceUtil.getString(R.string.shandong_abbr);
                case "Henan":
                    return ResourceUtil.getString(R.string.henan_abbr);
                case "Hubei":
                    return ResourceUtil.getString(R.string.hubei_abbr);
                case "Hunan":
                    return ResourceUtil.getString(R.string.hunan_abbr);
                case "Guangdong":
                    return ResourceUtil.getString(R.string.guangdong_abbr);
                case "Hainan":
                    return ResourceUtil.getString(R.string.hainan_abbr);
                case "Sichuan":
                    return ResourceUtil.getString(R.string.sichuan_abbr);
                case "Guizhou":
                    return ResourceUtil.getString(R.string.guizhou_abbr);
                case "Yunnan":
                    return ResourceUtil.getString(R.string.yunnan_abbr);
                case "Tibet":
                    return ResourceUtil.getString(R.string.tibet_abbr);
                case "Shaanxi":
                    return ResourceUtil.getString(R.string.shaanxi_abbr);
                case "Gansu":
                    return ResourceUtil.getString(R.string.gansu_abbr);
                case "Qinghai":
                    return ResourceUtil.getString(R.string.qinghai_abbr);
                case "Ningxia":
                    return ResourceUtil.getString(R.string.ningxia_abbr);
                case "Xinjiang":
                    return ResourceUtil.getString(R.string.xinjiang_abbr);
                case "InnerMongolia":
                    return ResourceUtil.getString(R.string.innermongolia_abbr);
                case "Guangxi":
                    return ResourceUtil.getString(R.string.guangxi_abbr);
                // special
                case "Macau":
                    return ResourceUtil.getString(R.string.macau_abbr);
                case "HongKong":
                    return ResourceUtil.getString(R.string.hongkong_abbr);
            }
            // Reached for every key without a matching case, so the all-regions abbreviation is
            // the fallback.
            return ResourceUtil.getString(R.string.all_abbr);
        }

        /**
         * Setters return this so newInstance can fill a row in one chain.
         */
        public OrderListItem setTraderNickname(String nick) {
            mTraderNickname = nick;
            return this;
        }

        /**
         * Stores the raw string; an empty value later reads back as 0 through getLockAmount.
         */
        public OrderListItem setLockAmount(String amt) {
            mLockAmount = amt;
            return this;
        }

        public OrderListItem setLockQuantity(String qty) {
            mLockQuantity = qty;
            return this;
        }

        public OrderListItem setPrice(float price) {
            mPrice = price;
            return this;
        }

        public OrderListItem setOrderId(String id) {
            mOrderId = id;
            return this;
        }

        public OrderListItem setOrderSerial(String serial) {
            mSerialNumber = serial;
            return this;
        }

        public OrderListItem setLockDate(String date) {
            mLockDate = date;
            return this;
        }

        public OrderListItem setOrderType(String type) {
            mTransactionType = type;
            return this;
        }

        /**
         * setPayCode and setPaymentType both write mPaymentType, so whichever is called last wins.
         */
        public OrderListItem setPayCode(String payType) {
            mPaymentType = payType;
            return this;
        }

        public OrderListItem setPaymentType(String type) {
            mPaymentType = type;
            return this;
        }

        public OrderListItem setCancelReason(String reason) {
            mCancelReason = reason;
            return this;
        }

        /**
         * The region is set only here or by JSON; newInstance does not call this setter.
         */
        public OrderListItem setRegion(String region) {
            mRegion = region;
            return this;
        }
    }
}
