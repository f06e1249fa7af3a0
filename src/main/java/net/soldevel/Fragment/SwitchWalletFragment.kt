package net.soldevel.Fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout

import net.soldevel.R
import net.soldevel.Utils.ResourceUtil

/**
 * The wallet tab of MainActivity: switches between the main-coin wallet and, when USDT is
 * enabled, the USDT wallet. Both pages are resumed together, because the USDT page shows the
 * balance the main wallet broadcasts after each member-info load.
 */
class SwitchWalletFragment : BaseFragmentKotlin() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_switch_wallet, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val fragments = arrayListOf<Fragment>(createWalletFragment())
        val titles = arrayListOf(ResourceUtil.getString(R.string.screens_wallet_main))
        if (ResourceUtil.getBoolean(R.bool.enable_usdt)) {
            fragments.add(USDTWalletFragment())
            titles.add(ResourceUtil.getString(R.string.screens_wallet_usdt))
        }

        val viewPager = view.findViewById<ViewPager>(R.id.switch_wallet_view_pager)
        viewPager.adapter = object : FragmentPagerAdapter(childFragmentManager, BEHAVIOR_SET_USER_VISIBLE_HINT) {
            override fun getCount(): Int = fragments.size
            override fun getItem(position: Int): Fragment = fragments[position]
            override fun getPageTitle(position: Int): CharSequence = titles[position]
        }
        val tabLayout = view.findViewById<TabLayout>(R.id.switch_wallet_tab_layout)
        tabLayout.setupWithViewPager(viewPager)
        tabLayout.visibility = if (fragments.size > 1) View.VISIBLE else View.GONE
    }

    /**
     * The wallet gets this fragment's arguments, so the "check order" flag of newBundle reaches
     * WalletFragment's first resume.
     */
    private fun createWalletFragment(): WalletFragment {
        val walletFragment = WalletFragment()
        walletFragment.arguments = Bundle(arguments ?: Bundle())
        // Consumed once, so a rebuilt view does not run the order check again.
        arguments?.clear()
        return walletFragment
    }

    companion object {
        /**
         * Arguments after a login: the wallet runs its full first-load flow (order sync and
         * reminders) once.
         */
        @JvmStatic
        fun newBundle(): Bundle = WalletFragment.newBundle(true)
    }
}
