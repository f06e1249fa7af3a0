/*
 * Carries the USDT exchange rate, read from the JSON "ratio" field.
 */
package net.soldevel.presenter.entities

import com.google.gson.annotations.SerializedName

data class UsdtExchangeRate(
    @SerializedName("ratio") val rate: Double
) : ExtraResponse()
