/*
 * Gives the member level screen a level's name and its rules, turning the list of rules into one
 * bulleted block of text.
 */
package net.soldevel.presenter.entities

import com.google.gson.annotations.SerializedName

import java.io.Serializable

import net.soldevel.Utils.Logger
import net.soldevel.presenter.activities.MemberLevelActivity

data class Task(
    @SerializedName("name") val mName: String,
    @SerializedName("rules") val mRules: List<String>
) : MemberLevelActivity.MemberLevelContentInfo(), Serializable {

    override fun getMemberLevelName(): String {
        return mName
    }

    override fun getMemberLevelRule(): String {
        val list = mutableListOf<String>()
        mRules.forEach {
            Logger.debug(it)
            list.add("\u2022 $it")
        }
        // For rules ["A", "B"] this yields "• A\n• B"; an empty rule list yields an empty string.
        return list.joinToString(separator = "\n")
    }
}
