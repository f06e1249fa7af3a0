/*
 * Carries one record entry that Gson fills from the date, action, amount and orderID keys. It
 * passes those values unchanged to DepositAndWithdrawalRecordActivity through the
 * RecordContentInfo properties.
 */
package net.soldevel.presenter.entities

import com.google.gson.annotations.SerializedName

import java.io.Serializable

import net.soldevel.presenter.activities.DepositAndWithdrawalRecordActivity

data class Record(
        @SerializedName("date")
        val mDate: String,
        @SerializedName("action")
        val mAction: String,
        @SerializedName("amount")
        val mAmount: Double,
        @SerializedName("orderID")
        val mOrderID: String
) : DepositAndWithdrawalRecordActivity.RecordContentInfo(), Serializable {
    override val date: String get() {
        return mDate
    }

    /**
     * The status reported is the raw action value, with no mapping or translation.
     */
    override val status: String get() {
        return mAction
    }

    override val amount: Double get() {
        return mAmount
    }
    override val orderId: String get() {
        return mOrderID
    }
}
