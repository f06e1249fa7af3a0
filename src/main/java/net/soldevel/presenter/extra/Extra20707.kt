/*
 * Gson maps coinType, noCharge and quantityLowerBound into this ExtraResponse.Extra subtype,
 * keeping all three as strings, so the lower bound is not parsed as a number here.
 */
package net.soldevel.presenter.extra

import com.google.gson.annotations.SerializedName

import net.soldevel.presenter.entities.ExtraResponse

data class Extra20707(
        @SerializedName("coinType")
        val coinType: String,
        @SerializedName("noCharge")
        val noCharge: String,
        @SerializedName("quantityLowerBound")
        val quantityLowerBound: String
) : ExtraResponse.Extra()
