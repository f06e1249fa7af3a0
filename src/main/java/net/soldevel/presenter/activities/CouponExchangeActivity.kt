/*
 * Walks the user through exchanging a coupon from the category passed in the launch intent: first
 * a coupon type, then a face value, then a quantity, and finally a transaction password. onCreate
 * wires the views and loads the category's coupon types into typeOptions. Each choice rebuilds the
 * option list for the next step, and clearing or changing an earlier choice resets the later ones.
 * The send button first runs a trial request and shows its details for confirmation; confirming
 * sends the exchange with the trial's exchangeId. A successful exchange opens the coupon history
 * screen and closes this one.
 */
package net.soldevel.presenter.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import kotlin.math.min

import net.soldevel.BaseActivity
import net.soldevel.CustomViews.DefaultToast
import net.soldevel.Dialog.SelectDialog
import net.soldevel.R
import net.soldevel.Type.APItype
import net.soldevel.Utils.CheckUtil
import net.soldevel.Utils.ConvertUtil
import net.soldevel.Utils.DialogUtil
import net.soldevel.Utils.EditUtil
import net.soldevel.Utils.ErrorCodeUtil
import net.soldevel.Utils.PostAPI
import net.soldevel.Utils.ResourceUtil
import net.soldevel.Utils.UiUtil
import net.soldevel.Utils.WalletUtil
import net.soldevel.Utils.manager.BiometricsManager
import net.soldevel.Utils.manager.PasswordMaskManager
import net.soldevel.presenter.Callback.ApiCallback
import net.soldevel.presenter.entities.CouponCategory
import net.soldevel.presenter.entities.CouponExchange
import net.soldevel.presenter.entities.CouponOption
import net.soldevel.presenter.entities.CouponTrial
import net.soldevel.presenter.entities.Coupons

class CouponExchangeActivity : BaseActivity() {

    companion object {

        /**
         * Extra key under which newIntent stores the CouponCategory and from which data reads it
         * back.
         */
        private const val KEY_DATA = "key_data"

        @JvmStatic
        fun newIntent(context: Context, couponCategory: CouponCategory): Intent {
            return Intent(context, CouponExchangeActivity::class.java)
                .putExtra((KEY_DATA), couponCategory)
        }
    }

    /**
     * Read lazily, so the intent is only touched on first use, in setIconImageView; the cast
     * throws if the extra is missing or of another type.
     */
    private val data: CouponCategory by lazy {
        intent.getSerializableExtra(KEY_DATA) as CouponCategory
    }
    private var mBase64StringList: List<String> = listOf("")
    private var passwordMaskManager: PasswordMaskManager = PasswordMaskManager()

    /**
     * These option lists feed the three selection dialogs and are replaced wholesale, never edited
     * in place.
     */
    var typeOptions: List<CouponOption> = arrayListOf()
    var amountOptions: List<CouponOptionAmount> = arrayListOf()
    var countOptions: List<CouponOptionCount> = arrayListOf()

    /**
     * A null selection means that step is not chosen yet; the amount and count dialogs refuse to
     * open while the step before them is null.
     */
    var selectTypeDialogItem: CouponOption? = null
    var selectAmountDialogItem: CouponOptionAmount? = null
    var selectCountDialogItem: CouponOptionCount? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_coupon_exchange)
        // initView must run first so the listeners and icon exist before callApi's response calls
        // clearInfo on these views.
        initView()
        callApi()
    }

    private fun initView() {
        setIconImageView()
        findViewById<ImageView>(R.id.backTextView).setOnClickListener { finish() }
        findViewById<TextView>(R.id.coupon_type_text_view).setOnClickListener {
            // clearInfo runs before the new type is stored, so picking any type, even the same
            // one, also drops the chosen amount and count.
            SelectDialog.show(
                SelectDialog.Builder<CouponOption>(mActivity)
                    .setTitleRes(R.string.exchange_goods)
                    .setItems(typeOptions)
                    .setShowCancel(true)
                    .setOnClickListener { item: CouponOption ->
                        clearInfo()
                        selectTypeDialogItem = item
                        val couponTypeTextView = findViewById<TextView>(R.id.coupon_type_text_view)
                        couponTypeTextView.text = item.name
                        // The amount choices come only from the chosen type's info entries.
                        amountOptions = createOptionAmountItems(selectTypeDialogItem)
                    }
            )
        }
        findViewById<TextView>(R.id.coupon_amount_text_view).setOnClickListener {
            if (selectTypeDialogItem == null) {
                DialogUtil.showErrorMessage(mActivity, R.string.choose_merchant)
                return@setOnClickListener
            }
            SelectDialog.show(
                SelectDialog.Builder<CouponOptionAmount>(mActivity)
                    .setTitleRes(R.string.voucher_value)
                    .setItems(amountOptions)
                    .setOnClickListener { item: CouponOptionAmount ->
                        selectAmountDialogItem = item
                        val couponAmountTextView = findViewById<TextView>(R.id.coupon_amount_text_view)
                        couponAmountTextView.text = "${item.selectDialogItemTitle}"
                        countOptions = createOptionCountItems(selectAmountDialogItem)
                        // Keeps the count when it still fits the new amount, by data class
                        // equality on count. For example, count 3 survives a switch to an amount
                        // whose count list is 1..5 but is cleared if the list becomes 1..2.
                        if (selectCountDialogItem !in countOptions) {
                            selectCountDialogItem = null
                            findViewById<TextView>(R.id.coupon_count_text_view).text = ""
                        }
                    }
            )
        }
        findViewById<TextView>(R.id.coupon_count_text_view).setOnClickListener {
            if (selectAmountDialogItem == null) {
                DialogUtil.showErrorMessage(mActivity, R.string.choose_exchange_value)
                return@setOnClickListener
            }
            SelectDialog.show(
                SelectDialog.Builder<CouponOptionCount>(mActivity)
                    .setTitleRes(R.string.number_of_voucher)
                    .setItems(countOptions)
                    .setOnClickListener { item: CouponOptionCount ->
                        selectCountDialogItem = item
                        val couponCountTextView = findViewById<TextView>(R.id.coupon_count_text_view)
                        couponCountTextView.text = "${item.count}"
                    }
            )
        }
        // Nothing is sent while isError reports true; the type, amount and count are not checked
        // here.
        findViewById<Button>(R.id.send_button).setOnClickListener {
            if (isError()) return@setOnClickListener
            couponTrial()
        }

        val fingerPrintIconImageView = findViewById<TextView>(R.id.activity_coupon_exchange_biometric_image_view)

        // The biometric icon is shown only when CheckUtil allows it for this activity.
        fingerPrintIconImageView.visibility = if (CheckUtil
                .isShowTransactionPasswordFingerPrintIcon(mActivity)
        ) View.VISIBLE else View.GONE
        val biometricsManager = BiometricsManager()
        val editText = findViewById<EditText>(R.id.transaction_password_edit_text)
        val maskImageView = findViewById<ImageView>(R.id.transaction_password_mask_image_view)
        // The biometric click listener receives the password field and mask icon, so it can act on
        // the same views that passwordMaskManager controls.
        fingerPrintIconImageView.setOnClickListener(
            biometricsManager.createOnClickListener(
                mActivity,
                editText,
                fingerPrintIconImageView,
                maskImageView
            )
        )
        passwordMaskManager.setUi(editText, maskImageView)
        findViewById<ImageView>(R.id.transaction_password_mask_image_view)
            .setOnClickListener(passwordMaskManager.createOnClickListener())
    }

    private fun setIconImageView() {
        // The image arrives as "<header>,<base64 data>"; only the data part is decoded
        mBase64StringList = data.mBase64String.split(",")
        findViewById<ImageView>(R.id.icon_image_view).setImageBitmap(ConvertUtil.toBitmap(mBase64StringList[1]))
    }

    private fun isError(): Boolean {
        val editText = findViewById<EditText>(R.id.transaction_password_edit_text)
        // The result comes straight from UiUtil, which receives the activity and the password
        // field and may show a dialog itself.
        return UiUtil.showEmptyTransationPasswordDialog(mActivity, editText)
    }

    /**
     * The option lists are left as they are; the null checks in the amount and count listeners
     * keep stale lists from being shown.
     */
    private fun clearInfo() {
        selectTypeDialogItem = null
        findViewById<TextView>(R.id.coupon_type_text_view).text = ""
        selectAmountDialogItem = null
        findViewById<TextView>(R.id.coupon_amount_text_view).text = ""
        selectCountDialogItem = null
        findViewById<TextView>(R.id.coupon_count_text_view).text = ""
    }

    /**
     * Sends the chosen type name, denomination and count, each turned into a string by templates.
     */
    private fun couponTrial() {
        showProgressDialog()
        PostAPI.getInstance().couponTrial(
            selectTypeDialogItem?.name,
            "${selectAmountDialogItem?.denomination}",
            "${selectCountDialogItem?.count}",
            object : ApiCallback(mActivity, APItype.couponTrial) {
                override fun onValidResponse(response: Any?) {
                    val response = response as CouponTrial
                    // The confirmation dialog holds one COUPON_TRIAL item built from the current
                    // selections, so they must still be set when the response arrives. Confirming
                    // passes the trial response on to couponExchange.
                    SelectDialog.show(
                        SelectDialog.Builder<CouponTrialDialogItem>(mActivity)
                            .setTitleRes(R.string.voucher_details)
                            .setItems(
                                CouponTrialDialogItem(
                                    name = selectTypeDialogItem!!.name,
                                    denomination = selectAmountDialogItem!!.denomination,
                                    actualAmount = selectAmountDialogItem!!.actualAmount,
                                    count = selectCountDialogItem!!.count
                                )
                            )
                            .setShowCancel(true)
                            .setOnClickListener { couponExchange(response) }
                    )
                }

                override fun showInvalidResponseDialogOnClickListener(errorCode: String?) {
                    // Only for E10461 does dismissing the error dialog reload the coupon types,
                    // which also clears every selection.
                    if (ErrorCodeUtil.ErrorCodeInfo.E10461.equals(errorCode)) {
                        callApi()
                    }
                }
            })
    }

    /**
     * Authorises the exchange with the trial's exchangeId and the password text exactly as typed.
     */
    private fun couponExchange(response: CouponTrial) {
        showProgressDialog()
        PostAPI.getInstance().couponExchange(
            response.exchangeId,
            findViewById<EditText>(R.id.transaction_password_edit_text).text.toString(),
            object : ApiCallback(mActivity, APItype.couponExchange) {
                override fun onValidResponse(response: Any?) {
                    // RESULT_OK lets the calling screen react before this one closes in favour of
                    // the history screen.
                    setResult(Activity.RESULT_OK)
                    DefaultToast.show(R.string.successful_redemption)
                    startActivity(Intent(mActivity, CouponHistoryActivity::class.java))
                    finish()
                }

                override fun showInvalidResponseDialog(errorCode: String?, errorMessage: String?, response: Any?) {
                    // For E20707 the error payload is cast to CouponExchange, and the message
                    // shows extraNoCharge formatted for the coin type in extraCoinType.
                    if (ErrorCodeUtil.ErrorCodeInfo.E20707.equals(errorCode)) {
                        val exchange = response as CouponExchange
                        DialogUtil.showErrorCode(
                            mActivity,
                            errorCode,
                            ResourceUtil.getString(
                                R.string.error_no_fee_first,
                                EditUtil.decimalFormat(
                                    exchange.extraNoCharge,
                                    WalletUtil.WalletType.getInstance(exchange.extraCoinType)
                                )
                            )
                        )
                    } else {
                        // Every other error code uses the default ApiCallback dialog.
                        super.showInvalidResponseDialog(errorCode, errorMessage, response)
                    }
                }

            })
    }

    private fun callApi() {
        showProgressDialog()
        // Loads the category's coupon types with a GET request keyed by the category id.
        PostAPI.getInstance()
            .coupons(data.mId.toString(), object : ApiCallback(
                mActivity,
                APItype.coupons,
                PostAPI.HttpMethod.GET
            ) {
                override fun onValidResponse(response: Any?) {
                    typeOptions = (response as Coupons).data
                    // Old selections may refer to a previous type list, so they are cleared
                    // whenever a new one arrives.
                    clearInfo()
                }
            })
    }

    /**
     * Maps each info entry to one amount option, with amount becoming actualAmount. A null option
     * or null info gives an empty list.
     */
    private fun createOptionAmountItems(couponOption: CouponOption?): List<CouponOptionAmount> {
        return mutableListOf<CouponOptionAmount>().apply {
            couponOption?.info?.let { list ->
                list.forEach {
                    add(CouponOptionAmount(it.amount, it.denomination, it.count))
                }
            }
        }
    }

    /**
     * Data class equality lets a selection be compared with freshly rebuilt option items.
     */
    data class CouponOptionAmount(
        val actualAmount: Int,
        val denomination: Int,
        val count: Int
    ) : SelectDialog.SelectDialogItem() {

        override fun isSelectDialogItemEnable(): Boolean
            = true

        /**
         * The title is the formatted denomination, then in parentheses the formatted actual amount
         * followed by the main wallet's display name.
         */
        override fun getSelectDialogItemTitle(): String
            = String.format(
                "%s(%s%s)",
                EditUtil.integerFormat(denomination),
                EditUtil.integerFormat(actualAmount),
                WalletUtil.WalletType.Main.displayName
            )
    }

    /**
     * A single pre-selected row shown in the COUPON_TRIAL layout, carrying the chosen type,
     * denomination, actual amount and count. Its title is empty.
     */
    data class CouponTrialDialogItem(
        val name: String,
        val denomination: Int,
        val actualAmount: Int,
        val count: Int
    ) : SelectDialog.SelectDialogItem() {

        override fun isSelectDialogItemEnable(): Boolean
            = true

        override fun isSelected(): Boolean
            = true

        override fun getViewType(): SelectDialog.ViewType
            = SelectDialog.ViewType.COUPON_TRIAL

        override fun getSelectDialogItemTitle(): String
            = ""
    }

    /**
     * Offers quantities 1 to min(10, count). A count of 4 gives 1..4, a count of 25 gives 1..10,
     * and a count of 0 or less gives an empty list.
     */
    private fun createOptionCountItems(couponOptionAmount: CouponOptionAmount?): List<CouponOptionCount> {
        return mutableListOf<CouponOptionCount>().apply {
            couponOptionAmount?.let {
                val maxCount = min(10, it.count)
                for (count in 1..maxCount) {
                    add(
                        CouponOptionCount(count)
                    )
                }
            }
        }
    }

    /**
     * Equality depends only on count, which the membership check in the amount listener relies on.
     */
    data class CouponOptionCount(val count: Int) : SelectDialog.SelectDialogItem() {

        override fun isSelectDialogItemEnable(): Boolean
            = true

        override fun getSelectDialogItemTitle(): String
            = "${count}"
    }
}
