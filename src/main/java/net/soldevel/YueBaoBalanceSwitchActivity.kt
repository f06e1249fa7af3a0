/*
 * Builds a two-tab pager for the Yu'E Bao balance. The tab labels and the page count both come
 * from the titles array, so the tabs and the pages stay the same length. Position 0 shows the
 * deposit/withdrawal fragment, and every other position shows the record fragment.
 */
package net.soldevel

import android.os.Bundle
import android.widget.ImageView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout

import net.soldevel.Utils.ResourceUtil

/**
 * The Yu'E Bao balance screen: moving coins in and out of the balance, and the record of those
 * moves, one tab each.
 */
class YueBaoBalanceSwitchActivity : BaseActivityKotlin() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_yuebao_balance_switch)
        findViewById<ImageView>(R.id.backTextView).setOnClickListener { finish() }

        val titles = intArrayOf(
            R.string.screens_yuebao_deposits_withdrawals,
            R.string.screens_yuebao_record
        )
        val viewPager = findViewById<ViewPager>(R.id.yuebao_balance_switch_view_pager)
        // BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT lets only the visible page reach the resumed
        // state, while the page off screen stays started.
        viewPager.adapter = object : FragmentPagerAdapter(supportFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getCount(): Int = titles.size

            // If a title is added to titles with no new branch here, the new position shows the
            // record fragment.
            override fun getItem(position: Int): Fragment = when (position) {
                0 -> YueBaoDepositsWithdrawalsFragment()
                else -> YueBaoDepositRecordFragment()
            }

            override fun getPageTitle(position: Int): CharSequence = ResourceUtil.getString(titles[position])
        }
        // Builds one tab per page from the adapter's count and titles, and keeps the selected tab
        // in step with swipes on the pager.
        findViewById<TabLayout>(R.id.yuebao_balance_switch_tab_layout).setupWithViewPager(viewPager)
    }
}
