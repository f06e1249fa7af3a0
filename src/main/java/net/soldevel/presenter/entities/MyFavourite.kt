/*
 * Serializable favourite entry: uid and nickname, plus a mutable isSelect flag that defaults to
 * false.
 */
package net.soldevel.presenter.entities

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class MyFavourite(
        @SerializedName("uid")
        val uid: String,
        @SerializedName("nickname")
        val nickname: String,
        @SerializedName("isSelect")
        var isSelect: Boolean = false
): Serializable
