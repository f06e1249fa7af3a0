/*
 * Pairs a date string with the list of exchanges given for it.
 */
package net.soldevel.presenter.entities

import com.google.gson.annotations.SerializedName

data class UsdtExchangeHistory(
    @SerializedName("exchanges") val exchanges: List<Exchange>,
    @SerializedName("date") val date: String
) : ExtraResponse()
