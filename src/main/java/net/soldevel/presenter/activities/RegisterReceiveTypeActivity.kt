/*
 * Receive-type screen used during registration: pressing back opens MainActivity on the
 * switch-wallet fragment instead of just returning.
 */
package net.soldevel.presenter.activities

import net.soldevel.Fragment.SwitchWalletFragment
import net.soldevel.MainActivity
import net.soldevel.Type.FragmentType

class RegisterReceiveTypeActivity : ReceiveTypeActivity() {

    override fun overBackPressed() {
        startActivity(MainActivity.newInstance(mActivity, FragmentType.switchWallet, SwitchWalletFragment.newBundle()))
        finishAfterTransition()
    }

}
