/*
 * Lets the user pay a payee reached by QR code. The caller builds the launch intent through
 * newIntent, passing the payee nickname and id plus the fee-free balance, the remaining daily
 * amount and the remaining daily count as string extras. onCreate copies these extras into fields
 * before the views are filled. Pressing send checks the typed amount against those limits and the
 * global per-transfer bounds, then requests a trial through PostAPI and shows it in a confirmation
 * dialog. Only after the user confirms does it send the real transfer, and a success dialog closes
 * the screen.
 */
package net.soldevel.presenter.activities

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.text.method.PasswordTransformationMethod
import android.view.View

import kotlinx.android.synthetic.main.activity_qr_code_payment.*

import net.soldevel.BaseActivityKotlin
import net.soldevel.R
import net.soldevel.Dialog.DialogItem.QrCodePaymentDetailDialogItem
import net.soldevel.Dialog.SelectDialog
import net.soldevel.Type.APItype
import net.soldevel.Utils.DialogUtil
import net.soldevel.Utils.EditUtil
import net.soldevel.Utils.GlobalVars
import net.soldevel.Utils.OnClickListenerUtil
import net.soldevel.Utils.PostAPI
import net.soldevel.Utils.ResourceUtil
import net.soldevel.Utils.WalletUtil.WalletType
import net.soldevel.presenter.Callback.ApiCallback
import net.soldevel.presenter.entities.QrCodeRemitTrial

class QrCodePaymentActivity : BaseActivityKotlin() {

    private lateinit var mPayeeNickname: String
    private lateinit var mPayeeId: String

    private lateinit var mFeeFreeBalance: String
    private lateinit var mDayBalance: String
    private lateinit var mDayCount: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_qr_code_payment)
        // initMember must run before setView, because setView reads the lateinit fields and
        // reading one before assignment throws UninitializedPropertyAccessException.
        initMember()
        initView()
        setView()
    }

    private fun initMember() {
        // A missing extra becomes an empty string, so every lateinit field is assigned after this
        // method.
        mPayeeNickname = intent.getStringExtra(KEY_PAYEE_NICKNAME) ?: ""
        mPayeeId = intent.getStringExtra(KEY_PAYEE_ID) ?: ""

        mFeeFreeBalance = intent.getStringExtra(KEY_FEE_FREE_BALANCE) ?: ""
        mDayBalance = intent.getStringExtra(KEY_DAY_BALANCE) ?: ""
        mDayCount = intent.getStringExtra(KEY_DAY_COUNT) ?: ""
    }

    private fun initView() {
        // Limits typed decimals to the USDT scale, while the balances below are formatted with the
        // Main wallet type.
        out_amount_edit_text.filters = arrayOf<InputFilter>(EditUtil.createLimitPlacesInputFilter(WalletType.USDT.scale))
        out_amount_edit_text.transformationMethod = NumericKeyBoardTransformationMethod()

        backTextView.setOnClickListener { finish() }

        OnClickListenerUtil.setCopyOnClickListener(this, copy_payee_nickname_button, payee_nickname_text)
        OnClickListenerUtil.setCopyOnClickListener(this, copy_payee_id_button, payee_id_text)

        send_button.setOnClickListener {
            // No request is made unless validation passes; on failure the reason has already been
            // written to amount_error_text or shown in a dialog.
            if (isValidQuantity()) {
                qrCodeRemitTrial()
            }
        }
    }

    private fun setView() {
        payee_nickname_text.text = mPayeeNickname
        payee_id_text.text = mPayeeId
        fee_free_balance_text.text = ResourceUtil.getString(R.string.fee_free_G_balance, EditUtil.decimalFormat(mFeeFreeBalance, WalletType.Main))
        day_balance_text.text = ResourceUtil.getString(R.string.current_balance, EditUtil.decimalFormat(mDayBalance, WalletType.Main))
        day_count_text.text = ResourceUtil.getString(R.string.remaining_times_day, mDayCount)
    }

    /**
     * The checks run in a fixed order and the first one that fails sets the message and returns
     * false, so order decides which message is shown. For example, with a fee-free balance of 100,
     * an amount of 150 reports the balance error even if it also exceeds the upper bound. The
     * first check compares text literally, so "0.0" passes it and is then judged by the lower
     * bound.
     */
    private fun isValidQuantity(): Boolean {
        run {
            if (out_amount_edit_text.text.toString() == "" || out_amount_edit_text.text.toString() == "0") {
                amount_error_text.text = ResourceUtil.getString(R.string.enter_amount)
                return false
            }

            val amount = out_amount_edit_text.text.toString().toDouble()
            if (amount > mFeeFreeBalance.toDouble()) {
                amount_error_text.text = ResourceUtil.getString(R.string.error_ts_wallet_balance_not_enough)
                return false
            }

            if (amount < GlobalVars.getRemitPerQuantityLowerBound().toDouble()) {
                amount_error_text.text = ResourceUtil.getString(R.string.cannot_be_less_than, GlobalVars.getRemitPerQuantityLowerBound())
                return false
            }

            if (amount > GlobalVars.getRemitPerQuantityUpperBound().toDouble()) {
                amount_error_text.text = ResourceUtil.getString(R.string.cannot_be_greater_than, GlobalVars.getRemitPerQuantityUpperBound())
                return false
            }

            if (amount > mDayBalance.toDouble()) {
                amount_error_text.text = ResourceUtil.getString(R.string.exceeded_daily_transfer_limit)
                return false
            }

            // The daily count is checked last. It reports through a dialog instead of inline and
            // clears the inline text, so that no earlier message stays visible. A count of "0"
            // parses to 0.0 and is rejected.
            if (mDayCount.toDouble() <= 0) {
                DialogUtil.showInfo(mActivity as Context, R.string.number_transfers_reached_limit)
                amount_error_text.text = ""
                return false
            }

            amount_error_text.text = ""
            return true
        }
    }

    private fun qrCodeRemitTrial() {
        showProgressDialog()
        // The amount is sent as the raw text of the field, and the progress dialog is shown before
        // the call.
        PostAPI.getInstance().qrCodeRemitTrial(out_amount_edit_text.text.toString(), object : ApiCallback(mActivity as Activity, APItype.qrCodeRemitTrial) {
            override fun onValidResponse(response: Any) {
                val trial = response as QrCodeRemitTrial

                SelectDialog.show(SelectDialog.Builder<QrCodePaymentDetailDialogItem>(context)
                        .setTitleRes(R.string.payment_confirmation)
                        .setItems(QrCodePaymentDetailDialogItem(mPayeeNickname, mPayeeId, trial))
                        .setShowCancel(true)
                        .setOnClickListener { qrCodeRemitTrans(trial.quantity) })
            }
        })
    }

    internal fun qrCodeRemitTrans(quantity: String) {
        showProgressDialog()
        PostAPI.getInstance().qrCodeRemitTrans(mPayeeId, quantity, object : ApiCallback(mActivity as Activity, APItype.qrCodeRemitTrans) {
            override fun onValidResponse(response: Any?) {
                // The screen closes only when the success dialog's button is pressed, not when the
                // response arrives.
                DialogUtil.showInfo(mActivity as Context, R.string.payment_successful, DialogInterface.OnClickListener { _, _ -> finish() })
            }
        })
    }

    // Shows the digits as typed while keeping the numeric keyboard of a password field
    private class NumericKeyBoardTransformationMethod : PasswordTransformationMethod() {

        override fun getTransformation(source: CharSequence, view: View?): CharSequence {
            return source
        }
    }

    companion object {
        private const val KEY_PAYEE_NICKNAME = "key_payee_nickname"
        private const val KEY_PAYEE_ID = "key_payee_id"

        private const val KEY_FEE_FREE_BALANCE = "key_fee_free_balance"
        private const val KEY_DAY_BALANCE = "key_day_balance"
        private const val KEY_DAY_COUNT = "key_day_count"

        @JvmStatic
        fun newIntent(context: Context, payeeNickname: String, payeeId: String, feeFreeBalance: String, dayBalance: String, dayCount: String): Intent {
            val intent = Intent(context, QrCodePaymentActivity::class.java)
            intent.putExtra(KEY_PAYEE_NICKNAME, payeeNickname)
            intent.putExtra(KEY_PAYEE_ID, payeeId)
            intent.putExtra(KEY_FEE_FREE_BALANCE, feeFreeBalance)
            intent.putExtra(KEY_DAY_BALANCE, dayBalance)
            intent.putExtra(KEY_DAY_COUNT, dayCount)
            return intent
        }
    }
}
