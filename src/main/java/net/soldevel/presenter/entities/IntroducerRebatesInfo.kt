/*
 * Gson-mapped rebate summary: an introducee count plus a claimable quantity kept as raw text.
 */
package net.soldevel.presenter.entities

import com.google.gson.annotations.SerializedName

import net.soldevel.Utils.EditUtil
import net.soldevel.Utils.WalletUtil

data class IntroducerRebatesInfo(
        @SerializedName("introduceeCount")
        val introduceeCount: Int,
        @SerializedName("quantityCanClaim")
        val quantity: String
): ExtraResponse() {
    /**
     * Computed on each read by passing the raw quantity to EditUtil.decimalFormat with
     * WalletType.Main.
     */
    val formatQuantity: String
        get() = EditUtil.decimalFormat(quantity, WalletUtil.WalletType.Main)
}
