/*
 * Wraps an action type label and its integer code as a select-dialog entry that is always enabled
 * and titled by the label.
 */
package net.soldevel

import net.soldevel.Dialog.SelectDialog

class ActionTypeDialogItem(var actionType: String, var actionTypeCode: Int) :
    SelectDialog.SelectDialogItem() {
    override fun getSelectDialogItemTitle(): String {
        return actionType
    }

    override fun isSelectDialogItemEnable(): Boolean {
        return true
    }
}
