/*
 * Gson model holding a date string and its list of Remit entries.
 */
package net.soldevel.presenter.entities

import com.google.gson.annotations.SerializedName

data class QrCodeRemit (
    @SerializedName("date")
    val date: String,
    @SerializedName("remits")
    val remits: List<Remit>
) : ExtraResponse()
