/*
 * Gson model pairing a question id with its description; both default to empty.
 */
package net.soldevel.presenter.entities

import com.google.gson.annotations.SerializedName

data class UserSafeQuestion(
        @field:SerializedName("id") val mId: String = "",
        @field:SerializedName("desc") val mQuestion: String = ""
)
