/*
 * Carries balance and limit fields parsed from JSON by Gson, keeping amounts as text and deriving
 * numeric views on each read.
 */
package net.soldevel.presenter.entities

import com.google.gson.annotations.SerializedName

import java.math.BigDecimal

data class YueBaoBalanceInfo(
        @SerializedName("available")
        val availableBalance: String,
        @SerializedName("yuebaoBalance")
        val yueBaoBalance: String,
        @SerializedName("yuebaoInterestRate")
        val interestRate: Double,
        @SerializedName("transInQuantityNeed")
        val transInLimit: String,
        @SerializedName("principalDoRemainQuantity")
        val dailyUpperLimit: String,
        @SerializedName("principalRemainQuantity")
        val yueBaoTotalDepositUpperLimit: String
) : ExtraResponse() {
    /**
     * Throws NumberFormatException on non-numeric text.
     */
    val doubleTypeAvailableBalance
        get() = availableBalance.toDouble()
    val doubleTypeAvailableYueBaoBalance
        get() = yueBaoBalance.toDouble()
    /**
     * Going through toString gives BigDecimal the printed digits, so 0.05 stays 0.05 instead of
     * the double's binary expansion.
     */
    val bigDecimalTypeYueRate
        get() = BigDecimal(interestRate.toString())
}
