/*
 * Shows the USDT balance and the in-transaction (guarantee) amount, and opens UsdtActivity with
 * the current balance when the card is tapped. While the fragment is resumed, a receiver listens
 * for the "usdt_balance" broadcast and redraws both amounts. Privacy mode, read from shared
 * preferences on every redraw, replaces both amounts with a mask.
 */
package net.soldevel.Fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import net.soldevel.R
import net.soldevel.Utils.EditUtil
import net.soldevel.Utils.SharedPreferencesManager
import net.soldevel.Utils.WalletUtil
import net.soldevel.presenter.activities.UsdtActivity

class USDTWalletFragment : BaseFragmentKotlin() {
    private var mBroadcastReceiver: BroadcastReceiver? = null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_usdt_wallet, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setView()
        setAmountView()
    }

    override fun onResume() {
        super.onResume()
        registerReceiverBroadcast()
    }

    override fun onPause() {
        super.onPause()
        unregisterReceiverBroadcast()
    }

    private fun registerReceiverBroadcast() {
        // The receiver is created once and reused. It is registered on each resume and
        // unregistered on each pause, so every registration is paired with one removal.
        if (mBroadcastReceiver == null) {
            mBroadcastReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    // Intents without an action are ignored.
                    if (intent.action == null) return
                    when (intent.action) {
                        "usdt_balance" -> setAmountView()
                    }
                }
            }
        }
        var intentFilter = IntentFilter()
        intentFilter.addAction("usdt_balance")
        // Registration is on the host activity, so the matching unregister below must use that
        // same activity.
        mActivity.registerReceiver(mBroadcastReceiver, intentFilter)
    }

    private fun unregisterReceiverBroadcast() {
        // This runs in onPause, which follows an onResume that has already registered the
        // receiver.
        if (mBroadcastReceiver != null) mActivity.unregisterReceiver(mBroadcastReceiver)
    }

    private fun setView() {
        initView()
    }

    private fun initView() {
        requireView().findViewById<ConstraintLayout>(R.id.usdt_background)!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // available is read at tap time, so the activity receives the balance as it is
                // then.
                startActivity(UsdtActivity.newIntent(mActivity, available))
            }
        })
    }

    private fun setAmountView() {
        // When privacy mode is on, both amounts show the mask instead of numbers.
        if (SharedPreferencesManager.getInstance().getBoolean(SharedPreferencesManager.getInstance().KEY_PRIVACY_MODEL)) {
            requireView().findViewById<TextView>(R.id.usdt_balance).text = HIDE_MODE_TEXT
            requireView().findViewById<TextView>(R.id.usdt_in_transaction).text = HIDE_MODE_TEXT
        } else {
            requireView().findViewById<TextView>(R.id.usdt_balance).text = available
            // The guarantee amount is formatted with the USDT rules, like the balance.
            requireView().findViewById<TextView>(R.id.usdt_in_transaction).text = EditUtil.decimalFormat(WalletUtil.getUsdtGuarantee(), WalletUtil.WalletType.USDT)
        }
    }

    private val available: String
        /**
         * Recomputed from WalletUtil on every read, never cached.
         */
        private get() = EditUtil.decimalFormat(WalletUtil.getUsdtCoin(), WalletUtil.WalletType.USDT)

    companion object {
        private var HIDE_MODE_TEXT = "****"
    }
}
