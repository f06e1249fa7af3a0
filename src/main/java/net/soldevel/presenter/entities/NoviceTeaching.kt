/*
 * Gson fills this record from the JSON keys id, key, name, resID and updatedAt, keeping every
 * value as a string.
 */
package net.soldevel.presenter.entities

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class NoviceTeaching(
    @SerializedName("id")
    val mId: String,
    @SerializedName("key")
    val mKey: String,
    @SerializedName("name")
    val mName: String,
    @SerializedName("resID")
    val mResId: String,
    @SerializedName("updatedAt")
    val mUpdatedAt: String
) : ExtraResponse(),
    Serializable
