/*
 * Gson model of a QR remit scan result, where every field, counts and quantities included, arrives
 * as a string.
 */
package net.soldevel.presenter.entities

import com.google.gson.annotations.SerializedName

data class QrCodeRemitScan(
    @SerializedName("no_charged")
    val noCharged: String,
    @SerializedName("daily_remain_count")
    val dailyRemainCount: String,
    @SerializedName("daily_remain_quantity")
    val dailyRemainQuantity: String,
    @SerializedName("receiver_nickname")
    val receiverNickname: String
) : ExtraResponse()
