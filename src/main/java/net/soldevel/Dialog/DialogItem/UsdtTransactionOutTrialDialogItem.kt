/*
 * Wraps a USDT withdrawal trial as a SelectDialog row of the USDT_TRANSACTION_OUT_TRIAL view type.
 * The amount, actual amount, fee and creation time are read once from the UsdtTransactionOutTrial
 * at construction. The coin label comes from the wallet type's display name, and the destination
 * address is kept as passed in. The row is always enabled and selected and has no title.
 */
package net.soldevel.Dialog.DialogItem

import net.soldevel.Dialog.SelectDialog
import net.soldevel.Utils.WalletUtil
import net.soldevel.presenter.UsdtTransactionOutTrial

class UsdtTransactionOutTrialDialogItem(walletType: WalletUtil.WalletType,
                                        usdtTransactionOutTrial: UsdtTransactionOutTrial,
                                        outAddress: String) : SelectDialog.SelectDialogItem() {

    val outAddress: String? = outAddress
    val coinType: String? = walletType.displayName
    val amount: String? = usdtTransactionOutTrial.amount
    val actualAmount: String? = usdtTransactionOutTrial.actualAmount
    val fee: String? = usdtTransactionOutTrial.fee
    val time: String? = usdtTransactionOutTrial.create_date

    override fun getViewType(): SelectDialog.ViewType? = SelectDialog.ViewType.USDT_TRANSACTION_OUT_TRIAL

    override fun isSelectDialogItemEnable(): Boolean = true

    override fun isSelected(): Boolean = true

    override fun getSelectDialogItemTitle(): String? = null

}
