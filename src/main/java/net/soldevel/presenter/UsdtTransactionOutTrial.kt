/*
 * Response carrying a trial ID, amount, actual amount, fee and creation date, all as strings. The
 * two getters return the noCharge and coinType fields of the nested Extra20707 object.
 */
package net.soldevel.presenter

import com.google.gson.annotations.SerializedName

import net.soldevel.presenter.entities.EmptyResponse
import net.soldevel.presenter.extra.Extra20707

data class UsdtTransactionOutTrial(
    @SerializedName("trialID") val trialID: String,
    @SerializedName("amount") val amount: String,
    @SerializedName("actual") val actualAmount: String,
    @SerializedName("fee") val fee: String,
    @SerializedName("create_date") val create_date: String,
    @SerializedName("extra") val extra: Extra20707
) : EmptyResponse() {
    fun getExtraNoCharge(): String {
        return this.extra.noCharge
    }

    fun getExtraCoinType(): String {
        return this.extra.coinType
    }
}
