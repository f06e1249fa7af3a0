/*
 * Holds the figures for a QR code payment confirmation as a SelectDialog row. The amount, fee,
 * total and remaining balance are read from a QrCodeRemitTrial at construction, and the payee
 * nickname and id are stored as given. The row uses the QR_CODE_PAYMENT view type, is always
 * enabled and selected, and has no title.
 */
package net.soldevel.Dialog.DialogItem

import net.soldevel.Dialog.SelectDialog
import net.soldevel.presenter.entities.QrCodeRemitTrial

class QrCodePaymentDetailDialogItem(payeeNickname: String, payeeId: String, qrCodeRemitTrial: QrCodeRemitTrial)
    : SelectDialog.SelectDialogItem() {

    val paymentAmount: String = qrCodeRemitTrial.quantity
    val handlingFeeAmount: String = qrCodeRemitTrial.fee
    val paymentTotalAmount: String = qrCodeRemitTrial.total
    val payeeNickname: String = payeeNickname
    val payeeId: String = payeeId
    val balanceAfterPayment: String = qrCodeRemitTrial.remainNoCharged

    override fun getViewType(): SelectDialog.ViewType? = SelectDialog.ViewType.QR_CODE_PAYMENT

    override fun isSelectDialogItemEnable(): Boolean = true

    override fun isSelected(): Boolean = true

    override fun getSelectDialogItemTitle(): String? = null

}
