/*
 * Sends USDT out to an address in two server round trips: a trial request and then the real
 * transfer. On view creation it fetches member info to show the available balance. The send button
 * runs local checks on password, amount and eligibility, and then rounds the amount text. It then
 * requests a trial with amount, chain and address, and shows the result in a confirmation dialog
 * whose click submits the transfer with the trial ID and the password. The chosen chain is held in
 * chainType, which both the button styling and the trial request read.
 */
package net.soldevel.Fragment

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import java.math.BigDecimal

import net.soldevel.BaseActivity
import net.soldevel.Dialog.DefaultDialog
import net.soldevel.Dialog.DialogItem.UsdtTransactionOutTrialDialogItem
import net.soldevel.Dialog.SelectDialog
import net.soldevel.Fragment.UsdtTransactionInFragment.ChainType
import net.soldevel.R
import net.soldevel.Type.APItype
import net.soldevel.Utils.CheckUtil
import net.soldevel.Utils.DialogUtil
import net.soldevel.Utils.EditUtil
import net.soldevel.Utils.ErrorCodeUtil
import net.soldevel.Utils.GlobalVars
import net.soldevel.Utils.PostAPI
import net.soldevel.Utils.RequestCodeUtil
import net.soldevel.Utils.ResourceUtil
import net.soldevel.Utils.UiUtil
import net.soldevel.Utils.UserUtil
import net.soldevel.Utils.WalletUtil
import net.soldevel.Utils.manager.BiometricsManager
import net.soldevel.Utils.manager.PasswordMaskManager
import net.soldevel.presenter.Callback.ApiCallback
import net.soldevel.presenter.UsdtTransactionOutTrial
import net.soldevel.presenter.activities.UsdtActivity
import net.soldevel.presenter.activities.camera.ScanQRActivity

class UsdtTransactionOutFragment : BaseFragmentKotlin() {
    /**
     * Only set by newInstance; when it is null, the success dialog's button skips the move to the
     * history view.
     */
    var mUsdtActivity: UsdtActivity? = null
    /**
     * Starts as ERC; only the two chain buttons change it, and each change is followed by
     * changeChainStyle.
     */
    private var chainType = ChainType.ERC
    /**
     * One instance is shared: initView binds it to the password field and mask icon, then uses its
     * click listener on that same icon.
     */
    private val passwordMaskManager = PasswordMaskManager()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_usdt_transaction_out, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initView runs before callApi because setView, reached from the member-info response,
        // writes into views this screen has already set up.
        initView()
        callApi()
    }

    /**
     * Only successful QR-scanner results are handled; the scanned text under "key_result" replaces
     * the address field, and other request codes or a missing extra are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                RequestCodeUtil.REQUEST_QR_SCANNER -> {
                    data?.getStringExtra("key_result")?.let {
                        requireView().findViewById<EditText>(R.id.address_edit_text).setText(it)
                    }
                }
            }
        }
    }

    /**
     * Called on an existing instance, it builds a separate fragment and stores the activity in
     * that new fragment's field.
     */
    fun newInstance(usdtActivity: UsdtActivity): UsdtTransactionOutFragment {
        val usdtTransactionOutFragment = UsdtTransactionOutFragment()
        usdtTransactionOutFragment.mUsdtActivity = usdtActivity
        return usdtTransactionOutFragment
    }

    private fun initView() {
        // Checks run in order and the first failure stops the click: empty-password dialog, then
        // amount errors, then the transfer-out eligibility dialog.
        requireView().findViewById<Button>(R.id.send_button).setOnClickListener {
            if (isError()) {
                return@setOnClickListener
            }
            if (!isBalanceSufficient()) {
                return@setOnClickListener
            }
            if (!isVipMemberAndBoundRealName()) {
                return@setOnClickListener
            }
            // Rounding happens only after the amount has passed validation, and the trial request
            // then reads the rounded text back from the field.
            transactionOutAmountFormat()
            usdtTransactionOutTrial()
        }
        requireView().findViewById<View>(R.id.usdt_in_ert_button).setOnClickListener {
            chainType = ChainType.ERC
            changeChainStyle()
        }
        requireView().findViewById<View>(R.id.usdt_in_trc_button).setOnClickListener {
            chainType = ChainType.TRC
            changeChainStyle()
        }
        requireView().findViewById<ImageView>(R.id.scan_qrcode_view).setOnClickListener {
            startActivityForResult(
                ScanQRActivity.newIntent(
                    mActivity,
                    ScanQRActivity.ScanQRMode.MAIN
                ), RequestCodeUtil.REQUEST_QR_SCANNER
            )
        }
        // Assigning the array replaces any filters from the layout, leaving only the
        // decimal-places limit at the USDT scale.
        requireView().findViewById<EditText>(R.id.out_amount_edit_text).filters =
            arrayOf<InputFilter>(
                EditUtil.createLimitPlacesInputFilter(
                    WalletUtil.WalletType.USDT.scale
                )
            )
        requireView().findViewById<EditText>(R.id.out_amount_edit_text)
            .addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    // Clears the field when several characters are inserted at once, e.g. by pasting
                    if (before == 0 && count > 1) {
                        // Clearing the field re-enters this watcher with count 0 (e.g. pasting
                        // "12.5" into an empty field gives before 0, count 4, then the clear gives
                        // count 0), so the check does not loop.
                        requireView().findViewById<EditText>(R.id.out_amount_edit_text).setText("")
                    }
                }

                override fun afterTextChanged(s: Editable) {}
            })
        passwordMaskManager.setUi(
            requireView().findViewById(R.id.transaction_password_edit_text),
            requireView().findViewById(R.id.transaction_password_mask_image_view)
        )
        requireView().findViewById<ImageView>(R.id.transaction_password_mask_image_view)
            .setOnClickListener(
                passwordMaskManager.createOnClickListener()
            )
        // The cast throws if the host activity is not a BaseActivity; the icon shows only when
        // CheckUtil allows it.
        requireView().findViewById<TextView>(R.id.activity_usdt_transaction_out_biometric_image_view).visibility =
            if (!CheckUtil.isShowTransactionPasswordFingerPrintIcon(mActivity as BaseActivity)) View.GONE else View.VISIBLE
        // A new BiometricsManager gets the password field, the biometric icon and the mask icon,
        // so it can act on all three.
        requireView().findViewById<TextView>(R.id.activity_usdt_transaction_out_biometric_image_view)
            .setOnClickListener(
                BiometricsManager().createOnClickListener(
                    mActivity as BaseActivity,
                    requireView().findViewById<EditText>(R.id.transaction_password_edit_text),
                    requireView().findViewById<TextView>(R.id.activity_usdt_transaction_out_biometric_image_view),
                    requireView().findViewById<ImageView>(R.id.transaction_password_mask_image_view)
                )
            )
        requireView().findViewById<View>(R.id.usdt_in_ert_button)
            .findViewById<TextView>(R.id.usdt_erc_chain_button).text = "ERC 20"
        requireView().findViewById<View>(R.id.usdt_in_trc_button)
            .findViewById<TextView>(R.id.usdt_trc_chain_button).text = "TRC 20"
    }

    /**
     * Chain value sent with the trial request: ERC maps to an empty string and TRC to "TRON".
     */
    private val chainsType: String
        get() = if (isERCType) "" else "TRON"

    private val isERCType: Boolean
        get() = chainType == ChainType.ERC

    /**
     * The selected chain's button gets the all_btn_button_0 background with white text, and the
     * other gets the negative background with logo_gradient_start text. The tip below switches
     * between the ERC warning and the TRC string.
     */
    private fun changeChainStyle() {
        requireView().findViewById<View>(R.id.usdt_in_ert_button)
            .findViewById<TextView>(R.id.usdt_erc_chain_button).background =
            ContextCompat.getDrawable(
                mActivity,
                if (isERCType) R.drawable.all_btn_button_0 else R.drawable.negative_button_background
            )
        requireView().findViewById<View>(R.id.usdt_in_ert_button)
            .findViewById<TextView>(R.id.usdt_erc_chain_button).setTextColor(
                ContextCompat.getColor(
                    mActivity,
                    if (isERCType) R.color.white else R.color.logo_gradient_start
                )
            )
        requireView().findViewById<View>(R.id.usdt_in_trc_button)
            .findViewById<TextView>(R.id.usdt_trc_chain_button).background =
            ContextCompat.getDrawable(
                mActivity,
                if (isERCType) R.drawable.negative_button_background else R.drawable.all_btn_button_0
            )
        requireView().findViewById<View>(R.id.usdt_in_trc_button)
            .findViewById<TextView>(R.id.usdt_trc_chain_button).setTextColor(
                ContextCompat.getColor(
                    mActivity,
                    if (isERCType) R.color.logo_gradient_start else R.color.white
                )
            )
        requireView().findViewById<TextView>(R.id.usdt_second_tip).text =
            ResourceUtil.getString(if (isERCType) R.string.erc_twenty_out_warning else R.string.usdt_trc)
    }

    private fun isBalanceSufficient(): Boolean {
        // Only the first failing rule sets the error text: empty or not a number, then over balance,
        // then over the upper bound. Passing all of them clears the text.
        if (requireView().findViewById<EditText>(R.id.out_amount_edit_text).text.toString().toBigDecimalOrNull() == null) {
            // toBigDecimalOrNull is null for empty or non-numeric text such as "" or "abc", so the
            // BigDecimal constructors in later branches only see parseable text.
            requireView().findViewById<TextView>(R.id.amount_error_text_view).text =
                ResourceUtil.getString(R.string.please_enter_trans_amount)
        } else if (BigDecimal(requireView().findViewById<EditText>(R.id.out_amount_edit_text).text.toString()).compareTo(
                BigDecimal(
                    WalletUtil.getNoCharge(WalletUtil.WalletType.USDT).toString()
                )
            ) > 0
        ) {
            // compareTo ignores scale and only a result above zero fails, so with a balance of 100
            // both "100" and "100.00" pass this rule.
            requireView().findViewById<TextView>(R.id.amount_error_text_view).text =
                ResourceUtil.getString(R.string.transfer_out_error)
        } else if (BigDecimal(requireView().findViewById<EditText>(R.id.out_amount_edit_text).text.toString()).compareTo(
                BigDecimal(
                    GlobalVars.getTransactionOutUpperBound().toDouble().toString()
                )
            ) > 0
        ) {
            // With a balance of 100 and an upper bound of 50, an amount of 80 passes the balance
            // rule but fails here, showing the limit formatted at the USDT scale.
            requireView().findViewById<TextView>(R.id.amount_error_text_view).text =
                ResourceUtil.getString(
                    R.string.usdt_transfer_limit,
                    EditUtil.decimalFormat(
                        GlobalVars.getTransactionOutUpperBound(),
                        WalletUtil.WalletType.USDT
                    )
                )
        } else {
            // The error text is cleared only when every rule passes; every failing path falls
            // through to return false with its message left in place.
            requireView().findViewById<TextView>(R.id.amount_error_text_view).text = ""
            return true
        }
        return false
    }

    private fun isVipMemberAndBoundRealName(): Boolean {
        // Any false result from GlobalVars blocks sending and shows the reminder dialog; no
        // request is made.
        if (!GlobalVars.isCanTransactionOut()) {
            DefaultDialog.show(
                DefaultDialog.Builder(mActivity).setTitleText(R.string.reminder)
                    .setMessageText(R.string.real_name_verification_vip).setConfirmText(R.string.learn)
            )
            return false
        }
        return true
    }

    private fun callApi() {
        // The progress dialog is opened here, and this callback does not override
        // isDismissProgressDialog, unlike the transfer call.
        showProgressDialog()
        PostAPI.getInstance()
            .memberInfo(object : ApiCallback(mActivity, APItype.memberInfo) {
                override fun onValidResponse(response: Any) {
                    UserUtil.memberInfoValidResponse(response)
                    // setView runs only after the response has been passed to UserUtil, and it
                    // then reads the balance from WalletUtil.
                    setView()
                }
            })
    }

    private fun setView() {
        requireView().findViewById<TextView>(R.id.title_out_amount_text_view)
            ?.setText(
                ResourceUtil.getString(
                    R.string.available_balance,
                    EditUtil.decimalFormat(
                        WalletUtil.getNoCharge(WalletUtil.WalletType.USDT),
                        WalletUtil.WalletType.USDT
                    )
                )
            )
        // The address field is emptied each time member info arrives, which discards any address
        // already typed or scanned.
        requireView().findViewById<EditText>(R.id.address_edit_text)?.setText("")
    }

    private fun isError(): Boolean {
        // Returns true, blocking the send, when UiUtil reports the empty-password case for the
        // transaction password field.
        if (UiUtil.showEmptyTransationPasswordDialog(
                mActivity,
                requireView().findViewById(R.id.transaction_password_edit_text)
            )
        ) {
            return true
        } else return false
    }

    private fun transactionOutAmountFormat() {
        // Rewriting the field re-triggers the watcher with the old text length as before, which is
        // non-zero after validation, so the paste-clearing rule does not fire.
        requireView().findViewById<EditText>(R.id.out_amount_edit_text)
            .setText(
                EditUtil.decimalRoundedNumberFormat(
                    requireView().findViewById<EditText>(R.id.out_amount_edit_text).text.toString(),
                    WalletUtil.WalletType.USDT
                )
            )
        // setText moves the cursor to the start, so it is put back at the end of the new text.
        requireView().findViewById<EditText>(R.id.out_amount_edit_text)
            .setSelection(requireView().findViewById<EditText>(R.id.out_amount_edit_text).text.length)
    }

    private fun usdtTransactionOutTrial() {
        showProgressDialog()
        // Amount and address are read from the fields at request time, and chainsType reflects the
        // chain selected at that moment.
        PostAPI.getInstance().usdtTransactionOutTrial(
            requireView().findViewById<EditText>(R.id.out_amount_edit_text).text.toString(),
            chainsType,
            requireView().findViewById<EditText>(R.id.address_edit_text).text.toString(),
            object : ApiCallback(mActivity, APItype.usdtTransactionOutTrial) {
                override fun onValidResponse(response: Any) {
                    val trial = response as UsdtTransactionOutTrial
                    // The dialog holds a single item built from the trial and the address;
                    // cancelling it sends nothing, and only a click on the item submits the
                    // transfer.
                    SelectDialog.show(
                        SelectDialog.Builder<UsdtTransactionOutTrialDialogItem>(context)
                            .setTitleRes(R.string.payment_details)
                            .setItems(
                                UsdtTransactionOutTrialDialogItem(
                                    WalletUtil.WalletType.USDT,
                                    trial,
                                    requireView().findViewById<EditText>(R.id.address_edit_text).text.toString()
                                )
                            )
                            .setShowCancel(true)
                            .setOnClickListener(object :
                                SelectDialog.OnClickListener<UsdtTransactionOutTrialDialogItem> {
                                override fun onClick(item: UsdtTransactionOutTrialDialogItem) {
                                    // Only the trial ID is passed on; the amount and address are
                                    // not sent again with the transfer.
                                    usdtTransactionOut(trial.trialID)
                                }
                            })
                    )
                }

                override fun showInvalidResponseDialog(
                    errorCode: String?,
                    errorMessage: String?,
                    response: Any?
                ) {
                    // For E20707 the response is cast to the trial type, and a failed cast throws.
                    // The message shows the trial's extra amount formatted for the coin type the
                    // trial reports; every other code gets the default handling.
                    if (ErrorCodeUtil.ErrorCodeInfo.E20707.equals(errorCode)) {
                        val trial = response as UsdtTransactionOutTrial
                        DialogUtil.showErrorCode(
                            this@UsdtTransactionOutFragment.mActivity,
                            errorCode,
                            ResourceUtil.getString(
                                R.string.error_no_fee_first,
                                EditUtil.decimalFormat(
                                    trial.getExtraNoCharge(),
                                    WalletUtil.WalletType.getInstance(trial.getExtraCoinType())
                                )
                            )
                        )
                    } else super.showInvalidResponseDialog(
                        errorCode,
                        errorMessage,
                        response
                    )
                }
            }
        )
    }

    /**
     * Reads the password when the transfer is submitted, not when the trial was requested, so
     * edits made while the confirmation dialog was open are sent.
     */
    fun usdtTransactionOut(trialID: String?) {
        showProgressDialog()
        PostAPI.getInstance()
            .usdtTransactionOut(
                trialID,
                requireView().findViewById<EditText>(R.id.transaction_password_edit_text).text.toString(),
                object : ApiCallback(mActivity, APItype.usdtTransactionOut) {
                    // The success dialog's button moves the host activity to its history view when
                    // mUsdtActivity is set.
                    override fun onValidResponse(response: Any) {
                        DialogUtil.showInfo(
                            this@UsdtTransactionOutFragment.mActivity,
                            R.string.successful_operation,
                            DialogInterface.OnClickListener { dialog, which ->
                                if (mUsdtActivity != null) {
                                    mUsdtActivity?.toHistory()
                                }
                            })
                    }

                    // Returning false keeps the progress dialog up after this call, unlike the
                    // member-info and trial requests.
                    override fun isDismissProgressDialog(): Boolean {
                        return false
                    }
                })
    }
}
