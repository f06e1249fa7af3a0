/*
 * Gson response model for an exchange trial: JSON keys map to a trial ID, amounts, rate and date
 * (all strings) plus a nested Extra20707 object.
 */
package net.soldevel.presenter.entities

import com.google.gson.annotations.SerializedName

import net.soldevel.Utils.WalletUtil
import net.soldevel.presenter.extra.Extra20707

data class UsdtExchangeTrial(
        @field:SerializedName("trialID") val trialID: String,
        @field:SerializedName("fromAmount") val fromAmount: String,
        @field:SerializedName("toAmount") val toAmount: String, @field:SerializedName("rate") val rate: String,
        @field:SerializedName("trialDate") val trialDate: String,
        @field:SerializedName("extra") val extra: Extra20707)
    : EmptyResponse() {
    /**
     * These four properties sit outside the constructor, so data-class equals, copy and toString
     * ignore them; they are mutable so they can be set after parsing.
     */
    var fromCoinName = ""
    var toCoinName = ""
    var fromWalletType = WalletUtil.WalletType.NULL
    var toWalletType = WalletUtil.WalletType.NULL

    /**
     * Read through to extra on every access rather than being stored.
     */
    val extraNoCharge: String
        get() = extra.noCharge
    val extraCoinType: String
        get() = extra.coinType
}
