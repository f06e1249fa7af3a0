/*
 * Coupon entry shown in SelectDialog, titled by its name and always enabled; open, so subclasses
 * may extend it.
 */
package net.soldevel.presenter.entities

import com.google.gson.annotations.SerializedName

import net.soldevel.Dialog.SelectDialog

open class CouponOption(@SerializedName("cpname") val name: String, @SerializedName("info") val info: List<Info>) : SelectDialog.SelectDialogItem() {
    override fun isSelectDialogItemEnable(): Boolean = true

    override fun getSelectDialogItemTitle(): String = name
}
