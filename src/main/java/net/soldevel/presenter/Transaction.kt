/*
 * Gson-mapped USDT transaction that feeds the history list through UsdtHistoryInfo. Dates are
 * reformatted through DateFormatterUtil, the status code becomes text through StatusType, and the
 * amount is formatted with a coin suffix. transactionType is not read from JSON and stays NULL
 * until a caller assigns it, for example TransactionList.initTransactionType.
 */
package net.soldevel.presenter

import com.google.gson.annotations.SerializedName

import java.io.Serializable

import net.soldevel.Adapter.UsdtHistoryAdapter
import net.soldevel.Type.UsdtTransactionType
import net.soldevel.Utils.DateFormatterUtil
import net.soldevel.Utils.EditUtil
import net.soldevel.Utils.WalletUtil

data class Transaction(
    @SerializedName("id") val orderId: String,
    // Renamed getter so it does not clash with the formatted getAmount() of UsdtHistoryInfo
    @SerializedName("amount") @get:JvmName("getAmount_2") val amount: Double,
    @SerializedName("fee") val fee: Double,
    @SerializedName("status") val statusCode: String,
    @SerializedName("txid") val txId: String,
    @SerializedName("trans_address") val transAddress: String,
    @SerializedName("create_date") val createDate: String,
    @SerializedName("update_date") val updateDate: String
) : UsdtHistoryAdapter.UsdtHistoryInfo, Serializable {
    /**
     * Declared in the class body, so the data class leaves it out of equals, hashCode, toString
     * and copy.
     */
    var transactionType: UsdtTransactionType = UsdtTransactionType.NULL

    override fun getCreateTime(): String {
        return DateFormatterUtil.getFormatterDate(
            createDate,
            DateFormatterUtil.Formatter.DATE_SLASH
        )
    }

    override fun getUpdateTime(): String {
        return DateFormatterUtil.getFormatterDate(
            updateDate,
            DateFormatterUtil.Formatter.DATE_SLASH
        )
    }

    fun getCoinType(): String {
        return WalletUtil.WalletType.USDT.displayName
    }

    override fun getUpdateDateTimeSlash(): String {
        return DateFormatterUtil.getFormatterDate(
            updateDate,
            DateFormatterUtil.Formatter.DATE_TIME_SLASH
        )
    }

    /**
     * Gives the type text and the coin display name joined by one space, so getType depends on
     * transactionType being set first.
     */
    override fun getType(): String {
        return String.format("%s %s", this.transactionType.text, getCoinType())
    }

    override fun getStatus(): String {
        val status = StatusType.getInstance(statusCode)
        return status.statusText
    }

    /**
     * Overrides the interface getter. The raw Double is exposed to Java as getAmount_2 so the two
     * getters don't clash.
     */
    override fun getAmount(): String {
        return "${EditUtil.decimalFormat(amount, WalletUtil.WalletType.USDT)} ${getCoinType()}"
    }
}
