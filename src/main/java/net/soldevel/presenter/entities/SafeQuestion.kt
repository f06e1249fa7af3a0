/*
 * Holds one security question read from the JSON fields "id" and "question", missing ones default
 * to empty, and gives the select dialog its question text as title, always enabled.
 */
package net.soldevel.presenter.entities

import com.google.gson.annotations.SerializedName

import net.soldevel.Dialog.SelectDialog

/**
 * Safe Question
 */
data class SafeQuestion(
    @SerializedName("id") val mId: String = "",
    @SerializedName("question") val mQuestion: String = ""
) : SelectDialog.SelectDialogItem() {
    override fun isSelectDialogItemEnable(): Boolean {
        return isEnabledItem()
    }

    fun isEnabledItem(): Boolean {
        return true
    }

    override fun getSelectDialogItemTitle(): String {
        return mQuestion
    }
}
