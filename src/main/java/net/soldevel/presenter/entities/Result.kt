/*
 * Wraps the Status list that Gson reads from the status key.
 */
package net.soldevel.presenter.entities

import com.google.gson.annotations.SerializedName

data class Result(
        @SerializedName("status")
        val status: List<Status>
)
