/*
 * Hosts six tabbed pages for the USDT wallet, with a header showing the balance passed in through
 * newIntent. The PAGE_ constants are pager positions. Each one must match the index of its title
 * in PAGE_TITLES and its branch in getItem, because the page count and the labels both come from
 * that array. The exchange and withdrawal pages are built through newInstance with this activity.
 * toHistory moves the pager from an action page to the history page that matches it.
 */
package net.soldevel.presenter.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout

import net.soldevel.BaseActivityKotlin
import net.soldevel.Fragment.UsdtExchangeFragment
import net.soldevel.Fragment.UsdtHistoryExchangeFragment
import net.soldevel.Fragment.UsdtHistoryTransactionInFragment
import net.soldevel.Fragment.UsdtHistoryTransactionOutFragment
import net.soldevel.Fragment.UsdtTransactionInFragment
import net.soldevel.Fragment.UsdtTransactionOutFragment
import net.soldevel.R
import net.soldevel.Utils.ResourceUtil

/**
 * The USDT wallet: exchange with the main coin, deposit address, withdrawal, and the histories of
 * deposits, withdrawals and exchanges, one page each.
 */
class UsdtActivity : BaseActivityKotlin() {

    private val mViewPager: ViewPager by bindView(R.id.usdt_view_pager)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_usdt)
        findViewById<ImageView>(R.id.backTextView).setOnClickListener { finish() }
        // If the extra is missing, the header shows an empty string instead of "null".
        findViewById<TextView>(R.id.usdt_available_text_view).text = intent.getStringExtra(KEY_AVAILABLE_USDT) ?: ""

        // Built per page request: a history page the pager recreates loads its list afresh.
        mViewPager.adapter = object : FragmentStatePagerAdapter(supportFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            // Six pages, one for each entry in PAGE_TITLES.
            override fun getCount(): Int = PAGE_TITLES.size

            // PAGE_HISTORY_EXCHANGE (5) has no branch of its own and is reached through else.
            override fun getItem(position: Int): Fragment = when (position) {
                // The page is whatever newInstance returns when called on a fresh fragment with
                // this activity.
                PAGE_EXCHANGE -> UsdtExchangeFragment().newInstance(this@UsdtActivity)
                PAGE_TRANSACTION_IN -> UsdtTransactionInFragment()
                PAGE_TRANSACTION_OUT -> UsdtTransactionOutFragment().newInstance(this@UsdtActivity)
                PAGE_HISTORY_IN -> UsdtHistoryTransactionInFragment()
                PAGE_HISTORY_OUT -> UsdtHistoryTransactionOutFragment()
                else -> UsdtHistoryExchangeFragment()
            }

            // The pager passes only positions below getCount, so PAGE_TITLES[position] stays in
            // range.
            override fun getPageTitle(position: Int): CharSequence = ResourceUtil.getString(PAGE_TITLES[position])
        }
        // Tabs are built from the adapter's six titles and follow the pager as it moves.
        findViewById<TabLayout>(R.id.usdt_tab_layout).setupWithViewPager(mViewPager)
    }

    /**
     * Shows the history of what was just done: exchanges after an exchange, withdrawals after a
     * withdrawal, deposits otherwise.
     */
    fun toHistory() {
        // From PAGE_EXCHANGE (0) this goes to 5, and from PAGE_TRANSACTION_OUT (2) it goes to 4.
        // From 1, and also from any history page (3, 4 or 5), it goes to 3.
        mViewPager.currentItem = when (mViewPager.currentItem) {
            PAGE_EXCHANGE -> PAGE_HISTORY_EXCHANGE
            PAGE_TRANSACTION_OUT -> PAGE_HISTORY_OUT
            else -> PAGE_HISTORY_IN
        }
    }

    companion object {
        private const val KEY_AVAILABLE_USDT = "key_available_usdt"

        /**
         * These positions have to stay in the same order as PAGE_TITLES and the branches in
         * getItem. If they do not, a tab shows one page under another page's label.
         */
        private const val PAGE_EXCHANGE = 0
        private const val PAGE_TRANSACTION_IN = 1
        private const val PAGE_TRANSACTION_OUT = 2
        private const val PAGE_HISTORY_IN = 3
        private const val PAGE_HISTORY_OUT = 4
        private const val PAGE_HISTORY_EXCHANGE = 5

        private val PAGE_TITLES = intArrayOf(
            R.string.screens_usdt_exchange,
            R.string.screens_usdt_transaction_in,
            R.string.screens_usdt_transaction_out,
            R.string.screens_usdt_history_in,
            R.string.screens_usdt_history_out,
            R.string.screens_usdt_history_exchange
        )

        /**
         * @param availableUsdt the formatted available USDT balance, shown in the header.
         */
        @JvmStatic
        fun newIntent(context: Context, availableUsdt: String): Intent {
            // The balance is shown exactly as given, with no formatting done here.
            return Intent(context, UsdtActivity::class.java).putExtra(KEY_AVAILABLE_USDT, availableUsdt)
        }
    }
}
