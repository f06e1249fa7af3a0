/*
 * Exchange response wrapping an Extra20707 payload; both properties read its noCharge and coinType
 * fields on each access.
 */
package net.soldevel.presenter.entities

import com.google.gson.annotations.SerializedName

import net.soldevel.presenter.extra.Extra20707

data class CouponExchange(@SerializedName("extra")
                          val extra: Extra20707) : EmptyResponse() {
    val extraNoCharge: String
        get() = extra.noCharge

    val extraCoinType: String
        get() = extra.coinType
}
