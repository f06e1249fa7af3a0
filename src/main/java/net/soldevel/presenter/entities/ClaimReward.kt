/*
 * Gson-mapped response that keeps the claimed amount as a string.
 */
package net.soldevel.presenter.entities

import com.google.gson.annotations.SerializedName

data class ClaimReward(
        @SerializedName("amount") val amount: String
) : ExtraResponse()
