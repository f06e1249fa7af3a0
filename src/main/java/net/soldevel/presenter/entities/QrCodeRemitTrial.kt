package net.soldevel.presenter.entities

import com.google.gson.annotations.SerializedName

/**
 * 送金試算回應
 */
data class QrCodeRemitTrial(
    @SerializedName("quantity")
    val quantity: String,
    @SerializedName("fee")
    val fee: String,
    @SerializedName("total")
    val total: String,
    @SerializedName("remain_no_charged")
    val remainNoCharged: String
) : ExtraResponse()
