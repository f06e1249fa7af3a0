/*
 * Describes one completed coin conversion decoded by Gson and presents it as a row of the USDT
 * history list. Coin type codes are resolved through WalletUtil.WalletType to display names, dates
 * are reformatted by DateFormatterUtil, and labels come from string resources.
 */
package net.soldevel.presenter.entities

import com.google.gson.annotations.SerializedName

import java.io.Serializable

import net.soldevel.Adapter.UsdtHistoryAdapter
import net.soldevel.R
import net.soldevel.Utils.DateFormatterUtil
import net.soldevel.Utils.EditUtil
import net.soldevel.Utils.ResourceUtil
import net.soldevel.Utils.WalletUtil

data class Exchange(@SerializedName("from_coin_type") val fromCoinType: String,
                    @SerializedName("to_coin_type") val toCoinType: String,
                    @SerializedName("from_amount") val fromAmount: String,
                    @SerializedName("to_amount") val toAmount: String,
                    @SerializedName("approve_ratio") val ratio: Double,
                    @SerializedName("create_date") val createDate: String) : UsdtHistoryAdapter.UsdtHistoryInfo, Serializable {


    /**
     * Fills the pay_buy string with the source coin's display name first and the target coin's
     * second.
     */
    override fun getType(): String {
        return ResourceUtil.getString(R.string.pay_buy, WalletUtil.WalletType.getInstance(fromCoinType).displayName,
                WalletUtil.WalletType.getInstance(toCoinType).displayName)
    }

    override fun getCreateTime(): String =
        DateFormatterUtil.getFormatterDate(createDate, DateFormatterUtil.Formatter.DATE_SLASH)

    /**
     * No update time is decoded, so an empty string is returned.
     */
    override fun getUpdateTime(): String =
        ""

    override fun getStatus(): String =
        ResourceUtil.getString(R.string.finish_status)

    /**
     * Formats the received amount with the target coin's rules and appends that coin's display
     * name after a space.
     */
    override fun getAmount(): String =
        EditUtil.decimalFormat(toAmount, WalletUtil.WalletType.getInstance(toCoinType)) + " " +
                WalletUtil.WalletType.getInstance(toCoinType).displayName

    override fun getUpdateDateTimeSlash(): String =
        DateFormatterUtil.getFormatterDate(createDate, DateFormatterUtil.Formatter.DATE_TIME_SLASH)
}
