/*
 * Gson-mapped response pairing an integer total with a list of tasks.
 */
package net.soldevel.presenter.entities

import com.google.gson.annotations.SerializedName

data class MemberLevel(
        @SerializedName("total")
        val mTotal : Int,
        @SerializedName("tasks")
        val mTasks : List<Task>
): ExtraResponse()
