/*
 * Runs a screen for moving an amount into or out of a YueBao balance: it loads the balance info,
 * shows the totals, checks the typed amount as it changes, and submits a deposit or withdrawal
 * with the transaction password, closing the activity on success. The balance info arrives
 * asynchronously into the lateinit info field, so every amount check first tests whether it is
 * initialized. getQuantity sets isOverFlowError, which getAmountErrorMessage then reads, so the
 * two are always called together. Listeners are wired in initView before setView starts the
 * request, so the response can re-run the amount check.
 */
package net.soldevel

import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import java.math.BigDecimal
import java.util.ArrayList

import kotlinx.android.synthetic.main.fragment_deposits_withdrawals.*

import net.soldevel.Fragment.BaseFragmentKotlin
import net.soldevel.Type.APItype
import net.soldevel.Utils.CheckUtil
import net.soldevel.Utils.EditUtil
import net.soldevel.Utils.PostAPI
import net.soldevel.Utils.ResourceUtil
import net.soldevel.Utils.UiUtil
import net.soldevel.Utils.WalletUtil
import net.soldevel.Utils.DialogUtil
import net.soldevel.Utils.manager.BiometricsManager
import net.soldevel.Utils.manager.PasswordMaskManager
import net.soldevel.Dialog.SelectDialog
import net.soldevel.presenter.Callback.ApiCallback
import net.soldevel.presenter.entities.YueBaoBalanceInfo

class YueBaoDepositsWithdrawalsFragment : BaseFragmentKotlin() {
    private val passwordMaskManager = PasswordMaskManager()
    private lateinit var info: YueBaoBalanceInfo
    /**
     * Set to true by getQuantity when the text does not parse as an Int, for example "3000000000",
     * which exceeds Int.MAX_VALUE. Such input then reports the upper-limit or insufficient error
     * instead of being treated as the fallback 0.
     */
    private var isOverFlowError = false
    private lateinit var dialogItem: List<ActionTypeDialogItem>
    lateinit var selectedDialogItem: ActionTypeDialogItem

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_deposits_withdrawals, container, false)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        setView()
    }

    private fun initView() {
        // 選択画面用データ
        dialogItem = createMoreActionDialogItems()
        // The first item is the deposit entry with code 1, matching the isSelected flag set in
        // createMoreActionDialogItems.
        selectedDialogItem = dialogItem[0]

        // 生体認証
        biometric_image_view.visibility =
                if (CheckUtil.isShowTransactionPasswordFingerPrintIcon(mActivity as BaseActivity)) TextView.VISIBLE else TextView.INVISIBLE

        biometric_image_view.setOnClickListener(
                BiometricsManager()
                        .createOnClickListener(
                                mActivity as BaseActivity,
                                transaction_password_edit_text,
                                biometric_image_view,
                                transaction_password_mask_image_view
                        )
        )

        passwordMaskManager.setUi(transaction_password_edit_text, transaction_password_mask_image_view)
        transaction_password_mask_image_view.setOnClickListener(
                passwordMaskManager.createOnClickListener()
        )

        // 選択
        action.setOnClickListener {
            // Clearing the amount fires onTextChanged, so checkAmount sees empty text and blanks
            // the error line before the action changes.
            number_edit_text.setText("")
            SelectDialog.show(
                    SelectDialog.Builder<ActionTypeDialogItem>(mActivity)
                            .setItems(dialogItem)
                            .setOnClickListener(object : SelectDialog.OnClickListener<ActionTypeDialogItem> {
                                override fun onClick(item: ActionTypeDialogItem) {
                                    selectedDialogItem = item
                                    // getAmountErrorMessage picks its rules by comparing this
                                    // displayed text with the string resources, so the title must
                                    // equal one of them.
                                    action_text_view.text = selectedDialogItem.selectDialogItemTitle
                                }
                            })
            )
        }

        // 数量
        number_edit_text.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(s: CharSequence?, p1: Int, p2: Int, p3: Int) {
                checkAmount()
            }

            override fun afterTextChanged(p0: Editable?) {
            }
        })

        // 送信
        send_button.setOnClickListener {
            // A true result means a dialog or error message is already shown, so nothing is sent.
            if (setErrorInputMessage()) return@setOnClickListener

            // Code 1 deposits and code 2 withdraws; any other code sends nothing.
            if (selectedDialogItem.actionTypeCode == 1)
                yueBaoBalanceTransIn()                          // 預入
            else if (selectedDialogItem.actionTypeCode == 2)
                yueBaoBalanceTransOut()                         // 出金
        }
    }

    private fun setView() {
        getYueBaoBalanceInfo()
    }

    private fun checkAmount() {
        // Before the balance response arrives, info is uninitialized, so only the placeholder is
        // shown rather than reading unset limits.
        if (number_edit_text.text.isNotEmpty() && this::info.isInitialized) {
            setAmountErrorMessage()
        } else {
            custom_amount_range_error_text_view.text = " "
        }
    }

    /**
     * Returns true when an error message was set, which lets setErrorInputMessage block sending.
     */
    private fun setAmountErrorMessage(): Boolean {
        val amountErrorMessage = getAmountErrorMessage(getQuantity())
        custom_amount_range_error_text_view.text = amountErrorMessage
        return !TextUtils.isEmpty(amountErrorMessage)
    }

    private fun getAmountErrorMessage(number: Int): String {
        val num = number.toDouble()

        // For a deposit the first matching rule wins. With transInLimit 100, dailyUpperLimit 5000,
        // total limit 10000 and available balance 3000: 50 gives deposit_min, 4000 gives
        // Insufficient_quantity, 6000 gives deposit_max and 20000 gives deposit_max_all.
        if (action_text_view.text == ResourceUtil.getString(R.string.depoist)) {

            return when {
                (num > info.yueBaoTotalDepositUpperLimit.toDouble() || isOverFlowError)
                    -> ResourceUtil.getString(R.string.deposit_max_all)
                (num < info.transInLimit.toDouble())
                    -> ResourceUtil.getString(R.string.deposit_min, info.transInLimit.toInt())
                (num > info.dailyUpperLimit.toDouble())
                    -> ResourceUtil.getString(R.string.deposit_max)
                (num > info.availableBalance.toDouble())
                    -> ResourceUtil.getString(R.string.Insufficient_quantity)
                else -> ""
            }
        }
        else if (action_text_view.text == ResourceUtil.getString(R.string.withdrawl)) {
            // A withdrawal is limited only by the YueBao balance. For example, with a balance of
            // 800, 900 reports Insufficient_quantity.
            return when {
                (num > info.yueBaoBalance.toDouble() || isOverFlowError)
                    -> ResourceUtil.getString(R.string.Insufficient_quantity)
                else -> ""
            }
        }
        // Text matching neither action yields no error, so the amount passes.
        return ""
    }

    private fun getQuantity(): Int {
        return try {
            // The flag is reset on every call, so it reflects only the current text.
            isOverFlowError = false
            // Empty text returns 0 without setting the flag. Any text that fails toInt goes to the
            // catch block.
            if (number_edit_text.length() != 0) number_edit_text.text.toString().toInt() else 0
        } catch (e: Exception) {
            isOverFlowError = true
            0
        }
    }

    private fun getYueBaoBalanceInfo() {
        PostAPI.getInstance().yueBaoBalanceInfo(object : ApiCallback(mActivity, APItype.balanceInfo) {
            override fun onValidResponse(response: Any?) {
                // Assigning info enables the amount checks. checkAmount then re-validates an
                // amount that was typed before the response arrived.
                info = response as YueBaoBalanceInfo
                cash_total_text_view.text = EditUtil.decimalFormat(info.doubleTypeAvailableBalance, WalletUtil.WalletType.Main)
                balance_total_text_view.text = EditUtil.decimalFormat(info.doubleTypeAvailableYueBaoBalance, WalletUtil.WalletType.Main)
                balance_rate_text_view.text = EditUtil.decimalFormat(getPercentageOfYueBaoRate(info.bigDecimalTypeYueRate), WalletUtil.WalletType.Main)
                checkAmount()
            }
        })
    }

    private fun getPercentageOfYueBaoRate(yueRate: BigDecimal): Double {
        // Converts a fraction to a percentage, for example 0.035 × 100 = 3.5.
        return (yueRate * 100.toBigDecimal()).toDouble()
    }

    private fun yueBaoBalanceTransIn() {
        PostAPI.getInstance()
            .yueBaoBalanceTransIn(number_edit_text.text.toString(), transaction_password_edit_text.text.toString(), object : ApiCallback(mActivity, APItype.yuebaobalanceTransIn) {
                override fun onValidResponse(response: Any?) {
                    DialogUtil.showInfo(context, R.string.successful_operation,
                            object : DialogInterface.OnClickListener {
                                override fun onClick(di: DialogInterface?, i: Int) {
                                    // Confirming the success dialog closes the hosting activity.
                                    // The null-safe call does nothing if the fragment is detached.
                                    activity?.finish()
                                }
                            }
                    )
                }
            })
    }

    private fun yueBaoBalanceTransOut() {
        PostAPI.getInstance()
            .yueBaoBalanceTransOut(number_edit_text.text.toString(), transaction_password_edit_text.text.toString(), object : ApiCallback(mActivity, APItype.yuebaobalanceTransOut) {
                override fun onValidResponse(response: Any?) {
                    DialogUtil.showInfo(context, R.string.successful_operation,
                            object : DialogInterface.OnClickListener {
                                override fun onClick(di: DialogInterface?, i: Int) {
                                    activity?.finish()
                                }
                            }
                    )
                }
            })
    }

    // 未入力チェック
    private fun setErrorInputMessage(): Boolean {
        // The password check runs first, so an empty password stops the send before the amount is
        // checked.
        if (UiUtil.showEmptyTransationPasswordDialog(mActivity, transaction_password_edit_text)) return true
        // Sending is blocked until the balance info has loaded. Otherwise the call also refreshes
        // the shown amount error.
        if (!this::info.isInitialized || setAmountErrorMessage()) return true
        return false
    }

    // 選択ダイアログ生成
    private fun createMoreActionDialogItems(): List<ActionTypeDialogItem> {
        val actionTypeDialogItem = ArrayList<ActionTypeDialogItem>()
        actionTypeDialogItem.add(ActionTypeDialogItem(ResourceUtil.getString(R.string.depoist), 1))
        actionTypeDialogItem.add(ActionTypeDialogItem(ResourceUtil.getString(R.string.withdrawl), 2))
        // Marks deposit as selected initially, matching selectedDialogItem in initView.
        actionTypeDialogItem[0].isSelected = true
        return actionTypeDialogItem
    }
}
