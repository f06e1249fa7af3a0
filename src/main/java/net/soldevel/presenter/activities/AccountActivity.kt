/*
 * Shows a forgotten-password form that asks for either an account name or a country code plus
 * mobile number, along with a nickname, and checks them with the server before opening one of two
 * recovery screens. The login method read from GlobalVars decides which fields are shown, which
 * auth type ("0" or "2") is sent, and which identifier goes into the request. onCreate builds the
 * country-code list before wiring views, because the default code and selected item come from its
 * first entry. Both action buttons run the same empty-field validation, then call
 * checkAccountAndNickName, whose callback picks the next activity from the ForgetPasswordCheckType
 * it was given. onResume re-registers the customer-service countdown callback that drives a timer
 * label.
 */
package net.soldevel.presenter.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import net.soldevel.BaseActivityKotlin
import net.soldevel.ForgetLoginPasswordSafeQuestionActivity
import net.soldevel.LoginActivity
import net.soldevel.R
import net.soldevel.UserCheck
import net.soldevel.Dialog.SelectDialog
import net.soldevel.Helper.CustomerServiceManager
import net.soldevel.Type.APItype
import net.soldevel.Utils.DialogUtil
import net.soldevel.Utils.EditUtil
import net.soldevel.Utils.GlobalVars
import net.soldevel.Utils.PostAPI
import net.soldevel.Utils.ResourceUtil
import net.soldevel.Utils.UiUtil
import net.soldevel.Utils.UserUtil
import net.soldevel.Utils.manager.CountdownTimeManager
import net.soldevel.presenter.Callback.ApiCallback
import net.soldevel.presenter.entities.CustomerService
import net.soldevel.presenter.entities.MilliSecondFormatter

class AccountActivity : BaseActivityKotlin() {

    private val mBackView: View by bindView(net.soldevel.gplayer_a.R.id.backTextView)
    private val mAccountLayout: View by bindView(R.id.account_layout)
    private val mAccountEditText: EditText by bindView(R.id.target)
    private val mAccountErrorTextView: TextView by bindView(R.id.account_error_text_view)
    private val mSafeQuestionButton: View by bindView(net.soldevel.gplayer_a.R.id.send_button)
    private val mMobileForm: LinearLayout by bindView(R.id.mobile_form)
    private val mMobileUnderLine: LinearLayout by bindView(R.id.mobile_under_line)
    private val mMobileEditText: EditText by bindView(net.soldevel.gplayer_a.R.id.mobile_edit_text)
    private val mCountryCodeTextBackgroundView: RelativeLayout by bindView(R.id.country_code_text_background_view)
    private val mCountryCodeTextView: TextView by bindView(net.soldevel.gplayer_a.R.id.country_code_text_view)
    private val mMobileErrorMsg: TextView by bindView(R.id.mobile_error_msg)
    private val mCountCodeErrorMsg: TextView by bindView(R.id.countCode_error_msg)
    /**
     * Read once when the activity is constructed, so every later branch sees the same method for
     * the life of this screen.
     */
    private val loginMethod = GlobalVars.getLoginMethod()
    /**
     * Starts empty and is set from the first list item in initDialogItem; after that it changes
     * only when the user picks a code in the dialog.
     */
    private var countryCode: String = ""
    private val mNicknameEditText: EditText by bindView(net.soldevel.gplayer_a.R.id.nickname_edit_text)
    private val mPhoneCheckButton: View by bindView(R.id.phone_check)
    private val mNickNameErrorMsg:TextView by bindView(R.id.nickname_error_text_view)
    private val mCustomerService:ImageView by bindView(net.soldevel.gplayer_a.R.id.customer_service_image_view)

    /**
     * Both lateinit fields are assigned in initDialogItem, which onCreate calls before any view
     * setup that could read them.
     */
    private lateinit var dialogItem:List<CountryCodeSelectDialogItem>
    private lateinit var selectedDialogItem:CountryCodeSelectDialogItem

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account)
        initDialogItem()
        initView()
        setView()
    }

    override fun onResume() {
        super.onResume()
        setCustomerServiceCountdownTimeCallback()
    }

    private fun initDialogItem(){
        dialogItem = createSelectDialogItems()
        // The first entry is the "86" item, so a user who never opens the dialog sends mobile
        // numbers with code 86.
        countryCode = this.dialogItem.get(0).getCode()
        selectedDialogItem = this.dialogItem.get(0)
    }

    private fun initView(){
        mAccountLayout.setOnFocusChangeListener(UiUtil.createUnderLineOnFocusChangeListener(mAccountLayout))
        setAllEvent()

    }

    /**
     * Returns true when either field is empty. If the nickname is empty, the conjunction also runs
     * the account check, so both error labels are set. If it is not empty, the account check still
     * runs through the last operand.
     */
    private fun isAccountStatusSetErrorMessage():Boolean {
        return (UiUtil.setEmptyErrorMessage(mNicknameEditText, mNickNameErrorMsg) &&
                UiUtil.setEmptyErrorMessage(mAccountEditText, mAccountErrorTextView)) ||
                UiUtil.setEmptyErrorMessage(mNicknameEditText, mNickNameErrorMsg) ||
                UiUtil.setEmptyErrorMessage(mAccountEditText, mAccountErrorTextView)
    }
    private fun isPhoneStatusSetErrorMessage():Boolean{
        // Same pattern as the account variant: the result is true if either check reports an
        // error, and both checks always run at least once, so both error labels are refreshed.
        return (checkCountryCodeMobile() && checkNickName()) || checkCountryCodeMobile() || (checkNickName())
    }
    private fun setAllEvent(){
        mBackView.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View) {
                finish()
            }
        })

        mSafeQuestionButton.setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View) {
                var isAccountMethodLogin = isAccountLoginMethod()
                // A true result from the validation for the active method ends the click before
                // any state is stored or a request is sent.
                if(isAccountMethodLogin && isAccountStatusSetErrorMessage()) return
                else if(!isAccountMethodLogin && isPhoneStatusSetErrorMessage()) return
                // Only this safe-question path stores the auth type and identifier in GlobalVars
                // before the request. The phone path relies on the account returned by the server
                // instead.
                GlobalVars.setLoginAuthType(getAuthType())
                GlobalVars.setLoginAccount(getLoginAccount())
                showProgressDialog()
                checkAccountAndNickName(ForgetPasswordCheckType.SafeQuestionCheck)
            }
        })

        mCountryCodeTextView.setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View) {
                SelectDialog.show(SelectDialog.Builder<CountryCodeSelectDialogItem>(mActivity)
                    .setTitleRes(R.string.choose_country_code)
                    .setItems(dialogItem)
                    .setOnClickListener(object : SelectDialog.OnClickListener<CountryCodeSelectDialogItem>{
                        // Code, label and selected item are updated together, so the next
                        // getMobile call and the next dialog open use the same choice.
                        override fun onClick(selectedItem: CountryCodeSelectDialogItem) {
                            countryCode = selectedItem.getCode()
                            mCountryCodeTextView.setText(selectedItem.getSelectDialogItemTitle())
                            selectedDialogItem = selectedItem
                        }
                    }))
            }
        })
        mPhoneCheckButton.setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View) {
                var isAccountMethodLogin = isAccountLoginMethod()
                if(isAccountMethodLogin && isAccountStatusSetErrorMessage()) return
                else if(!isAccountMethodLogin && isPhoneStatusSetErrorMessage()) return
                showProgressDialog()
                checkAccountAndNickName(ForgetPasswordCheckType.PhoneCheck)
            }
        })
        mCustomerService.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Sets the global flag before the customer-service screen is started in anonymous
                // mode.
                GlobalVars.sIsLife = true
                CustomerServiceManager.getInstance().startActivity(mActivity, PostAPI.AnonymousMode.ENABLE)
            }
        })
    }

    /**
     * Chooses which recovery screen the server check leads to and which response field decides
     * whether it can be used.
     */
    enum class ForgetPasswordCheckType {
        SafeQuestionCheck,
        PhoneCheck
    }
    /**
     * Sends the auth type, the account or prefixed mobile, and the raw nickname. Only a valid
     * response reaches onValidResponse, where the cast assumes the usercheck API returns a
     * UserCheck.
     */
    private fun checkAccountAndNickName(type: ForgetPasswordCheckType) {
        PostAPI.getInstance().checkAccountNickName(getAuthType(),getAPIAccount(),
            mNicknameEditText.text.toString(),object :ApiCallback(mActivity, APItype.usercheck){
                override fun onValidResponse(response: Any?) {
                    var apiResult: UserCheck = response as UserCheck

                    when(type) {
                        ForgetPasswordCheckType.PhoneCheck -> {
                            var mobileTip = apiResult.mobileTip
                            // Stored before the empty-tip test, so GlobalVars.account is replaced
                            // even when the error dialog is shown instead of moving on.
                            GlobalVars.account = apiResult.account
                            if (mobileTip.isEmpty()) {
                                DialogUtil.showInfo(mActivity, R.string.error_phone_number_not_set)
                                return
                            }
                            // Passes the server's mobileTip under "KEY_MOBILE" to the verify
                            // screen. finish() then drops this form from the back stack.
                            startActivity(Intent(mActivity, ForgetLoginPasswordVerifyActivity::class.java).putExtra("KEY_MOBILE", mobileTip))
                            finish()
                        }
                        ForgetPasswordCheckType.SafeQuestionCheck-> {
                            // A false existSecurity flag means there is no safe question to
                            // answer, so the user stays here with an error dialog.
                            if (!apiResult.existSecurity) {
                                DialogUtil.showErrorMessage(mActivity, R.string.verification_cannot_used, null)
                                return
                            }
                            startActivity(Intent(mActivity, ForgetLoginPasswordSafeQuestionActivity::class.java))
                            finish()
                        }
                    }
                }
        })
    }

    private fun getAPIAccount():String{
        // Branches like getLoginAccount: auth type "0" sends the typed account, and any other type
        // sends the code-prefixed mobile.
        if(getAuthType() == "0"){
            return getAccount()
        } else {
            return getMobile()
        }
    }

    private fun setView(){
        // Pre-fills the account field with the last login account, even when the account form is
        // hidden.
        mAccountEditText.setText(UserUtil.getLastLoginAccount())
        mAccountLayout.visibility = if(isAccountLoginMethod()) View.VISIBLE else View.GONE
        mAccountErrorTextView.visibility = if(isAccountLoginMethod()) View.VISIBLE else View.GONE
        // The next assignment overrides this one. The net result is a hidden mobile form for
        // account login and a visible one for mobile login. The nickname error label stays visible
        // either way.
        mMobileForm.visibility = if(isAccountLoginMethod()) View.VISIBLE else View.VISIBLE
        mMobileForm.visibility = if(isAccountLoginMethod()) View.GONE else View.VISIBLE
        mNickNameErrorMsg.visibility = if(isAccountLoginMethod()) View.VISIBLE else View.VISIBLE
    }

    // "0" for account login, "2" for mobile login
    private fun getAuthType():String{
        return if(isAccountLoginMethod()) "0" else "2"
    }
    private fun isAccountLoginMethod():Boolean{
        return loginMethod == LoginActivity.LoginMethod.ACCOUNT
    }
    private fun getLoginAccount():String {
        return if(isAccountLoginMethod()) getAccount() else getMobile()
    }
    private fun getAccount():String{
        return mAccountEditText.text.toString()
    }
    private fun getMobile():String{
        // Joins the code and the edited number with a dot. For example, code "86" and a number
        // that EditUtil returns as N give "86.N".
        return countryCode +"." + EditUtil.removeFirstZero(mMobileEditText.text.toString())
    }
    private fun checkCountryCodeMobile():Boolean{
        val isMobileError = UiUtil.setEmptyError(mMobileEditText, mMobileErrorMsg, R.string.mobile_phone_number_cannot_be_blank)
        val isCountryError = UiUtil.setEmptyError(mCountryCodeTextView, mCountCodeErrorMsg, R.string.country_code_select)

        // Both checks run before the OR, so both error labels are updated even when the first one
        // already fails.
        return isMobileError || isCountryError
    }
    private fun checkAccount():Boolean{
        return UiUtil.setEmptyError(mAccountEditText, mAccountErrorTextView, R.string.field_not_blank)
    }
    private fun checkNickName():Boolean{
        return UiUtil.setEmptyError(mNicknameEditText, mNickNameErrorMsg, R.string.field_not_blank)
    }
    /**
     * The order here fixes the default: index 0 ("86") is the preselected item and also the
     * initial countryCode.
     */
    private fun createSelectDialogItems(): List<CountryCodeSelectDialogItem> {
        val dialogItems = ArrayList<CountryCodeSelectDialogItem>()
        dialogItems.add(CountryCodeSelectDialogItem("86", R.string.china))
        dialogItems.add(CountryCodeSelectDialogItem("886", R.string.taiwan))
        dialogItems.add(CountryCodeSelectDialogItem("852", R.string.hongkong))
        dialogItems.add(CountryCodeSelectDialogItem("853", R.string.macao))
        dialogItems.add(CountryCodeSelectDialogItem("30", R.string.greece))
        dialogItems.add(CountryCodeSelectDialogItem("27", R.string.south_africa))
        dialogItems.add(CountryCodeSelectDialogItem("243", R.string.democratic_congo))
        dialogItems.add(CountryCodeSelectDialogItem("242", R.string.republic_congo))
        dialogItems.add(CountryCodeSelectDialogItem("95", R.string.myanmar))
        dialogItems.add(CountryCodeSelectDialogItem("66", R.string.thailand))
        dialogItems.add(CountryCodeSelectDialogItem("856", R.string.laos))
        dialogItems.add(CountryCodeSelectDialogItem("63", R.string.philippines))
        dialogItems.add(CountryCodeSelectDialogItem("62", R.string.indonesia))
        dialogItems.add(CountryCodeSelectDialogItem("855", R.string.cambodia))
        dialogItems.add(CountryCodeSelectDialogItem("82", R.string.south_korea))
        // Marks the same item that initDialogItem takes as the default, so the dialog opens with
        // the current code highlighted.
        dialogItems[0].setSelected(true)
        return dialogItems
    }
    private fun setCustomerServiceCountdownTimeCallback(){
        // Registered again on every resume with this activity, so countdown updates reach the
        // label of the screen now in front.
        CustomerServiceManager.getInstance().setCountdownTimeCallback(object : CountdownTimeManager.CountdownTimeCallback(this){
            override fun onUpdateToUi(milliSecondFormatter: MilliSecondFormatter) {
                findViewById<TextView>(R.id.customer_service_countdown_time_text_view).visibility = View.VISIBLE
                // Builds an "mm:ss" label from the zero-padded parts. For example, 4 minutes 7
                // seconds shows as "04:07".
                findViewById<TextView>(R.id.customer_service_countdown_time_text_view).text = milliSecondFormatter.minuteZeroPadding + ":" + milliSecondFormatter.secondZeroPadding
            }

            override fun onStopToUi() {
                findViewById<TextView>(R.id.customer_service_countdown_time_text_view).visibility = View.GONE
            }

            // When the conversation completes, the user sees an info dialog, while the label is
            // hidden only by onStopToUi.
            override fun onCompletionToUi(mCustomerService: CustomerService) {
                DialogUtil.showInfo(mActivity, R.string.you_left_conversation)
            }
        })
    }
    /**
     * Holds the raw dialing code without "+" and a string resource id for the country name. Every
     * item is always enabled.
     */
    class CountryCodeSelectDialogItem(private val code:String, private val country:Int): SelectDialog.SelectDialogItem() {
        fun getCode():String{
            return code
        }
        override fun getSelectDialogItemTitle(): String {
            // The title is the localized country name followed by "+code". The Taiwan item, for
            // example, ends in "+886".
            return ResourceUtil.getString(country) + "+" + code
        }
        override fun isSelectDialogItemEnable(): Boolean {
            return true
        }
    }
}
