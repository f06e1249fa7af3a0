/*
 * Gson maps the JSON keys "account" and "passwordRetryLock" into this ExtraResponse.Extra subtype.
 */
package net.soldevel.presenter.extra

import com.google.gson.annotations.SerializedName

import net.soldevel.presenter.entities.ExtraResponse

data class Extra10720(
        @SerializedName("account")
        val account: String,
        @SerializedName("passwordRetryLock")
        val passwordRetryLock: Int
) : ExtraResponse.Extra()
