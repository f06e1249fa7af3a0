package net.soldevel.Fragment

/**
 * BaseFragment
 * Kotlin Class
 */
open class BaseFragmentKotlin : BaseFragment()
