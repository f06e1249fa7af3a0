/*
 * Gson-mapped category option that doubles as a SelectDialog entry. Every instance reports itself
 * as selectable and is titled by its full option name.
 */
package net.soldevel.presenter.entities

import com.google.gson.annotations.SerializedName

import net.soldevel.Dialog.SelectDialog

open class Category(
        @SerializedName("mainCategoryID") val mMainCategoryID: String,
        @SerializedName("optionOID") val mOptionOID: String,
        @SerializedName("fullOptionName") val mFullOptionName: String,
        @SerializedName("mainCategory") val mMainCategory: String,
        @SerializedName("optionContent") val mOptionContent: String,
        @SerializedName("optionMessage") val mOptionMessage: String
) : SelectDialog.SelectDialogItem() {

	override fun isSelectDialogItemEnable(): Boolean = true
	/**
	 * Only mFullOptionName reaches the dialog; the other fields are carried for callers.
	 */
	override fun getSelectDialogItemTitle(): String = mFullOptionName
}
