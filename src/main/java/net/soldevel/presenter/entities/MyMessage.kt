/*
 * Serializable message summary mapped by Gson; readStatus, rewardStatus and isTop are vars, so
 * they can change on the instance after parsing.
 */
package net.soldevel.presenter.entities

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class MyMessage(
        @SerializedName("createDate")
        val createDate: String,
        @SerializedName("messageID")
        val messageId: String,
        @SerializedName("reward")
        val reward: String,
        @SerializedName("readStatus")
        var readStatus: Boolean,
        @SerializedName("subject")
        val subject: String,
        @SerializedName("rewardStatus")
        var rewardStatus: String,
        @SerializedName("top")
        var isTop: Boolean
) : Serializable
