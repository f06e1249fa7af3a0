/*
 * Gson-mapped response carrying a single message string from the "message" key.
 */
package net.soldevel.presenter.entities

import com.google.gson.annotations.SerializedName

data class MessageReadContent(
        @SerializedName("message")
        val message: String
): ExtraResponse()
