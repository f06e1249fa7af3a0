/*
 * Builds a three-tab pager for the introducer screen. The titles array sets both the page count
 * and the labels the TabLayout takes from getPageTitle. getItem maps positions 0 and 1 to the
 * rebate and report fragments, and everything after them to the QR code fragment.
 */
package net.soldevel.presenter.activities

import android.os.Bundle
import android.widget.ImageView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout

import net.soldevel.BaseActivityKotlin
import net.soldevel.Fragment.IntroduceRebateMoneyFragment
import net.soldevel.Fragment.IntroduceRebateMoneyReportFragment
import net.soldevel.Fragment.IntroducerQrCodeFragment
import net.soldevel.R
import net.soldevel.Utils.ResourceUtil

/**
 * The introducer (referral) screen: rebates to claim, the rebate report and the referral QR code,
 * one tab each.
 */
class IntroducerSwitchActivity : BaseActivityKotlin() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_introducer_switch)
        findViewById<ImageView>(R.id.backTextView).setOnClickListener { finish() }

        val titles = intArrayOf(
            R.string.screens_introducer_rebate,
            R.string.screens_introducer_report,
            R.string.screens_introducer_qr_code
        )
        val viewPager = findViewById<ViewPager>(R.id.introducer_switch_view_pager)
        viewPager.adapter = object : FragmentPagerAdapter(supportFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getCount(): Int = titles.size

            // Position 2, and any position later added to titles without its own branch, falls to
            // the else branch and shows the QR code fragment.
            override fun getItem(position: Int): Fragment = when (position) {
                0 -> IntroduceRebateMoneyFragment()
                1 -> IntroduceRebateMoneyReportFragment()
                else -> IntroducerQrCodeFragment()
            }

            // The pager asks only for positions from 0 up to getCount, which is titles.size, so
            // titles[position] stays in range.
            override fun getPageTitle(position: Int): CharSequence = ResourceUtil.getString(titles[position])
        }
        // Creates the tabs from the adapter that was set just above.
        findViewById<TabLayout>(R.id.introducer_switch_tab_layout).setupWithViewPager(viewPager)
    }
}
