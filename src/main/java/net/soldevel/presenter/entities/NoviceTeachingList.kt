/*
 * Wraps the JSON array under the key list as a mutable list of NoviceTeaching.
 */
package net.soldevel.presenter.entities

import com.google.gson.annotations.SerializedName

data class NoviceTeachingList(
    @SerializedName("list")
    val mList: MutableList<NoviceTeaching>
) : ExtraResponse()
