/*
 * Shows the member's bound mail, mobile, real-name and security-question state, and lets a guest
 * upgrade to a regular member. onCreate wires the click handlers once through initView, while
 * onResume re-reads GlobalVars through setView, so changes made in the settings screens opened
 * from here show on return. An upgrade runs in a fixed order: canUpgrade gates the click,
 * checkProcessingOrder asks the server about open orders, and memberGuestUpgrade is posted only
 * when none exist. mHasProcessingOrder is shared between the order-sync response and that
 * callback's progress-dialog check.
 */
package net.soldevel.presenter.activities

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import net.soldevel.LoginActivity
import net.soldevel.R
import net.soldevel.Type.APItype
import net.soldevel.Utils.DialogUtil
import net.soldevel.Utils.GlobalVars
import net.soldevel.Utils.PostAPI
import net.soldevel.Utils.RealNameUtil
import net.soldevel.Utils.ResourceUtil
import net.soldevel.Utils.UiUtil
import net.soldevel.BaseActivityKotlin
import net.soldevel.presenter.Callback.ApiCallback
import net.soldevel.presenter.entities.OrderSync

class UserInfoActivity : BaseActivityKotlin() {
    /**
     * Set from each order-sync response before isDismissProgressDialog reads it; stays false until
     * the first response arrives.
     */
    private var mHasProcessingOrder: Boolean = false
    /**
     * Compared by equality against GlobalVars.getRealNameStatus(); the empty string marks a member
     * who has submitted no real-name data.
     */
    private val UNBOUND_STATUS = ""
    private val REVIEW_STATUS = "Review"
    private val NOT_APPROVED_STATUS = "NotApproved"
    private val APPROVED_STATUS = "Approved"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_info)
        initView()
    }

    override fun onResume() {
        super.onResume()
        setView()
    }

    private fun initView() {
        findViewById<Button>(R.id.security_qa_setting_button).setOnClickListener {
            // Once a security question is set, the button does nothing, so it cannot be replaced
            // from this screen.
            if (GlobalVars.isSetSecurityQA()) return@setOnClickListener
            startActivity(Intent(mActivity, RegisterSafeQuestionActivity::class.java))
        }

        findViewById<Button>(R.id.mail_setting_button).setOnClickListener {
            startActivity(Intent(mActivity, SettingMailForRegisteredActivity::class.java))
        }

        findViewById<Button>(R.id.mobile_setting_button).setOnClickListener {
            // The target is chosen at click time, so binding a mobile elsewhere changes where the
            // next click goes without re-running initView.
            startActivity(Intent(mActivity, getMobileSettingNextPageClass()))
        }

        findViewById<Button>(R.id.realname_setting_button).setOnClickListener {
            if (RealNameUtil.canGoRealNameActivity()) {
                startActivity(Intent(mActivity, SettingRealnameActivity::class.java))
            }
        }

        findViewById<ImageView>(R.id.backTextView).setOnClickListener {
            finish()
        }

        findViewById<Button>(R.id.upgrade_button).setOnClickListener {

            // Rechecked here at click time rather than relying on the value setView last used to
            // style the button.
            if (canUpgrade()) {
                checkProcessingOrder()
            }
        }
    }

    private fun setView() {
        // An empty value makes setType show the unbound label instead of the value.
        setType(Type.MAIL, GlobalVars.memberMail, findViewById<TextView>(R.id.mail_text_view), findViewById<Button>(R.id.mail_setting_button))
        setType(Type.MOBILE, memberMobile, findViewById<TextView>(R.id.mobile_text_view), findViewById<Button>(R.id.mobile_setting_button))
        setRealNameType()

        // Shown while GlobalVars reports any unbound item.
        findViewById<TextView>(R.id.remind_view).visibility = if (GlobalVars.hasUnbindUserInfo()) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.register_info).text = registerInfo
        findViewById<RelativeLayout>(R.id.security_qa_layout).visibility = if (GlobalVars.isGuest()) View.VISIBLE else View.VISIBLE
        findViewById<Button>(R.id.security_qa_setting_button).text = ResourceUtil.getString(if (GlobalVars.isSetSecurityQA()) R.string.set_on else R.string.notyet_set)
        // Guests have no mail row but do get the upgrade button; members get the reverse.
        findViewById<RelativeLayout>(R.id.mail_layout).visibility = if (GlobalVars.isGuest()) View.GONE else View.VISIBLE
        findViewById<Button>(R.id.upgrade_button).visibility = if (GlobalVars.isGuest()) View.VISIBLE else View.GONE
        UiUtil.setConfirmButton(findViewById<Button>(R.id.upgrade_button), canUpgrade())
        findViewById<TextView>(R.id.titleTextView).text = ResourceUtil.getString(if (GlobalVars.isGuest()) R.string.become_regular else R.string.user_information)
        // The flag passed is true for every real-name status except Approved, including Review and
        // the empty status.
        UiUtil.setUserInfoConfirmButton(findViewById<Button>(R.id.realname_setting_button), isCompleteSettingRealName)
        UiUtil.setUserInfoConfirmButton(findViewById<Button>(R.id.security_qa_setting_button), isNeedToSetSecurityQa)
    }

    private fun getMobileSettingNextPageClass():Class<*>{
        return if(TextUtils.isEmpty(GlobalVars.getMemberMobile()))
            SettingMobileForRegisteredActivity::class.java
        else VerifyOldMobileActivity::class.java
    }
    private val memberMobile: String
        /**
         * Empty whenever no country code is stored, even if a number exists, so the row then shows
         * as unbound; code 1 with number 5550100 gives "(+1)5550100".
         */
        private get() = if (TextUtils.isEmpty(GlobalVars.getMemberCountryCode())) "" else "(+" + GlobalVars.getMemberCountryCode() + ")" + GlobalVars.getMemberMobile()
    private val registerInfo: String
        /**
         * The register date is followed directly by the months string, formatted with the number
         * of months passed.
         */
        private get() = GlobalVars.getRegisterDate() + ResourceUtil.getString(R.string.months, GlobalVars.getRegisterMonthPass())
    private val isNeedToSetSecurityQa: Boolean
        private get() = !GlobalVars.isSetSecurityQA()
    private val isCompleteSettingRealName: Boolean
        private get() = getRealNameStatus() != APPROVED_STATUS

    enum class Type(val unbindRes: Int, val titleRes: Int) {
        MAIL(R.string.email_not_been_bound, R.string.mailbox_verification),
        MOBILE(R.string.mobile_phone_not_yet_bound, R.string.phone_verification);

    }

    /**
     * An empty value puts the unbound text on the button and only the title in the text view;
     * otherwise the button reads change and the view shows the title, a newline, then the value.
     */
    private fun setType(type: Type, value: String, titleTextView: TextView, settingButton: Button) {
        if (TextUtils.isEmpty(value)) {
            settingButton.text = ResourceUtil.getString(type.unbindRes)
            titleTextView.text = ResourceUtil.getString(type.titleRes)
        } else {
            settingButton.text = ResourceUtil.getString(R.string.change)
            val s = String.format("%s\n%s", ResourceUtil.getString(type.titleRes), value)

            titleTextView.text = s
        }
    }

    private fun setRealNameType() {
        val realNameTextView = findViewById<TextView>(R.id.realname_text_view)
        realNameTextView.text = realNameTextViewText

        val realNameButton = findViewById<Button>(R.id.realname_setting_button)
        realNameButton.text = realNameSettingButtonText
    }

    private fun getRealNameStatus(): String {
        return GlobalVars.getRealNameStatus()
    }

    private val realNameTextViewText: String
        /**
         * Only an Approved member sees the stored real name under the title.
         */
        private get() = if (getRealNameStatus() == APPROVED_STATUS) {
            String.format("%s\n%s"
                    , ResourceUtil.getString(R.string.real_name_verification)
                    , GlobalVars.getRealName())
        } else {
            ResourceUtil.getString(R.string.real_name_verification)
        }

    private val realNameSettingButtonText: String
        private get() {
            var id = R.string.under_review
            // NotApproved shows review_failed only while RealNameUtil allows a new upload,
            // otherwise it keeps showing under_review; any other status, including Approved, falls
            // to real_verified.
            when {
                getRealNameStatus() == UNBOUND_STATUS -> id = R.string.real_verified_not
                getRealNameStatus() == REVIEW_STATUS -> id = R.string.under_review
                getRealNameStatus() == NOT_APPROVED_STATUS -> id = if (RealNameUtil.canUploadRealName()) R.string.review_failed else R.string.under_review
                else -> id = R.string.real_verified
            }
            return ResourceUtil.getString(id)
        }

    private fun canUpgrade(): Boolean {
        // All three must hold: a security question set, a non-empty mobile and a non-empty real
        // name; the real-name review status itself is not checked.
        return GlobalVars.isSetSecurityQA() && !TextUtils.isEmpty(GlobalVars.getMemberMobile()) && !TextUtils.isEmpty(GlobalVars.getRealName())
    }

    private fun checkProcessingOrder() {
        // The dialog shown here is not closed by this method; closing it depends on
        // isDismissProgressDialog below.
        showProgressDialog()
        PostAPI.getInstance().ordersync(object : ApiCallback(mActivity, APItype.ordersync) {
            override fun onValidResponse(response: Any) {
                val orderSync = response as OrderSync
                // Stored before branching so isDismissProgressDialog sees this response's answer.
                mHasProcessingOrder = orderSync.hasProcessingOrder()
                if (orderSync.hasProcessingOrder()) {
                    DialogUtil.showInfo(mActivity, R.string.order_not_completed)
                } else {
                    memberGuestUpgrade()
                }
            }

            // Returns true only when an order is pending, since that path ends with the info
            // dialog; with no pending order, the upgrade request is still to follow.
            override fun isDismissProgressDialog(): Boolean {
                return mHasProcessingOrder
            }
        })
    }

    /**
     * On success an info dialog is shown, and its button starts LoginActivity in a new task with
     * the old task cleared, so none of the guest-session screens remain on the back stack.
     */
    private fun memberGuestUpgrade() {
        PostAPI.getInstance().memberGuestUpgrade(object : ApiCallback(mActivity, APItype.memberGuestUpgrade) {
            override fun onValidResponse(response: Any) {
                DialogUtil.showInfo(mActivity, R.string.becoming_member,
                         DialogInterface.OnClickListener { dialog, which ->
                            startActivity(Intent(mActivity, LoginActivity::class.java)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                        })
            }
        })
    }
}
