/*
 * Gson model holding the status and token strings of a response.
 */
package net.soldevel.presenter.entities

import com.google.gson.annotations.SerializedName

data class RealNameAuthentication(
    @SerializedName("status")
    val mStatus: String,
    @SerializedName("token")
    val mToken: String
) : ExtraResponse()
