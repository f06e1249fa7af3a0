/*
 * Pairs a member level with its name, decoded from the "level" and "name" JSON keys.
 */
package net.soldevel.presenter.entities

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class FilterMemberLevel(@SerializedName("level") val mLevel: String,
                             @SerializedName("name") val mName: String) : ExtraResponse(), Serializable
