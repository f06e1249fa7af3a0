/*
 * Gson-mapped message list; messages is nullable, so callers must handle null.
 */
package net.soldevel.presenter.entities

import com.google.gson.annotations.SerializedName

data class MessageReadList(
        @SerializedName("messages")
        val messages: List<MyMessage>?
) : ExtraResponse()
