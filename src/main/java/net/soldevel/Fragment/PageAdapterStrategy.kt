/*
 * Base class for the pager's page sets: subclasses fill two parallel lists, one of fragments and
 * one of titles, inside initFragments.
 */
package net.soldevel.Fragment

import androidx.fragment.app.Fragment

import net.soldevel.Utils.ResourceUtil

abstract class PageAdapterStrategy {

    val mFragments: MutableList<Fragment> = arrayListOf()
    val mFragmentTitles: MutableList<String> = arrayListOf()

    /**
     * Adds a fragment and its title together, so index i in both lists refers to the same page;
     * the title is a string resource id resolved through ResourceUtil.
     */
    protected fun addFragment(fragment: Fragment, title: Int) {
        mFragments.add(fragment)
        val text: String = ResourceUtil.getString(title)
        mFragmentTitles.add(text)
    }

    abstract fun initFragments(qrCodeSwitchFragment: QrCodeSwitchFragment): PageAdapterStrategy
}
