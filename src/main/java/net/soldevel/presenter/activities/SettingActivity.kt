package net.soldevel.presenter.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView

import net.soldevel.BaseActivityKotlin
import net.soldevel.R
import net.soldevel.Utils.GlobalVars

/**
 * The settings menu opened from the wallet. Each row opens one screen; the account row carries a
 * badge while the member still has unbound account information.
 */
class SettingActivity : BaseActivityKotlin() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        findViewById<ImageView>(R.id.backTextView).setOnClickListener { finish() }

        val rows = mapOf(
            R.id.setting_user_info_view to UserInfoActivity::class.java,
            R.id.setting_use_setting_view to UseSettingActivity::class.java,
            R.id.setting_avatar_view to EditAvatarActivity::class.java,
            R.id.setting_member_level_view to MemberLevelActivity::class.java,
            R.id.setting_record_view to DepositAndWithdrawalRecordActivity::class.java,
            R.id.setting_blacklist_view to BlacklistSettingActivity::class.java,
            R.id.setting_language_view to ChangeLanguageActivity::class.java,
            R.id.setting_currency_view to ChangeCurrencyActivity::class.java,
            R.id.setting_novice_teaching_view to NoviceTeachingActivity::class.java,
            R.id.setting_service_contract_view to ServiceContractActivity::class.java,
            R.id.setting_contact_us_view to ContactUsActivity::class.java,
            R.id.setting_about_us_view to AboutUsActivity::class.java
        )
        for ((viewId, activityClass) in rows) {
            findViewById<View>(viewId).setOnClickListener { startActivity(Intent(mActivity, activityClass)) }
        }
    }

    override fun onResume() {
        super.onResume()
        // Both read member info, which can change on the screens this menu opens.
        findViewById<View>(R.id.setting_user_info_badge_view).visibility =
            if (GlobalVars.hasUnbindUserInfo()) View.VISIBLE else View.GONE
        // The merchant record is offered only to members allowed to see it who turned it on.
        findViewById<View>(R.id.setting_record_view).visibility =
            if (GlobalVars.isShowPrivateMerchantRecord() && GlobalVars.getMerchantRecordSwitchStatus()) View.VISIBLE else View.GONE
    }
}
