/*
 * Supplies a ViewPager with fragments and titles taken from a PageAdapterStrategy, which is chosen
 * by a StrategyMOD. setMod swaps in a new strategy, fills it, and notifies the pager. Returning
 * POSITION_NONE makes the pager rebuild every page after such a swap.
 */
package net.soldevel.Fragment

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

/**
 * The fragmentManager parameter is nullable, but `!!` throws if it is null.
 */
class PageAdapter(val qrCodeSwitchFragment: QrCodeSwitchFragment, strategyMOD: StrategyMOD, fragmentManager: FragmentManager?):
    FragmentStatePagerAdapter(fragmentManager!!) {

    private var mPageAdapterStrategy: PageAdapterStrategy = strategyMOD.createPageAdapterStrategy().initFragments(qrCodeSwitchFragment)

    override fun getCount(): Int {
        return mPageAdapterStrategy.mFragments.size
    }

    override fun getItem(position: Int): Fragment {
        return mPageAdapterStrategy.mFragments[position]
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return mPageAdapterStrategy.mFragmentTitles[position]
    }

    fun setMod(strategyMOD: StrategyMOD) {
        mPageAdapterStrategy = strategyMOD.createPageAdapterStrategy()
        // The new strategy's lists are filled before notifyDataSetChanged, so getCount and getItem
        // already reflect the new pages.
        mPageAdapterStrategy.initFragments(this.qrCodeSwitchFragment)
        notifyDataSetChanged()
    }

    override fun getItemPosition(`object`: Any): Int {
        // forces the pager to recreate all pages after the strategy changes
        return POSITION_NONE
    }
}
