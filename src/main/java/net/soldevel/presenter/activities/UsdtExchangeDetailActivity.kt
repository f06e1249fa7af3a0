/*
 * Shows one finished coin exchange: the amount bought, the amount deducted, the rate and the time.
 * A caller gets the intent from newInstance, which stores the Exchange under KEY_EXCHANGE. The
 * lazy exchange property reads it back the first time setView uses it.
 */
package net.soldevel.presenter.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import net.soldevel.BaseActivityKotlin
import net.soldevel.R
import net.soldevel.Utils.EditUtil
import net.soldevel.Utils.WalletUtil
import net.soldevel.presenter.entities.Exchange
import java.io.Serializable

class UsdtExchangeDetailActivity : BaseActivityKotlin() {

    /**
     * The cast throws if the extra is missing or is not an Exchange, so this screen must be
     * started with an intent from newInstance.
     */
    private val exchange: Exchange by lazy { intent.getSerializableExtra(KEY_EXCHANGE) as Exchange }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_usdt_exchange_detail)
        initView()
        setView()
    }

    private fun initView() {
        findViewById<ImageView>(R.id.backTextView).setOnClickListener { finish() }
    }

    private fun setView() {
        // Each amount is formatted with the wallet type of its own coin, and the rate uses the
        // target coin's type.
        val toWalletType = WalletUtil.WalletType.getInstance(exchange.toCoinType)
        val fromWalletType = WalletUtil.WalletType.getInstance(exchange.fromCoinType)
        // "%s%s" puts the coin name right after the number with no space between them.
        findViewById<TextView>(R.id.buy_price_text_view).text = String.format("%s%s", EditUtil.decimalFormat(exchange.toAmount, toWalletType), toWalletType.displayName)
        findViewById<TextView>(R.id.deduction_amount_text_view).text = String.format("%s%s", EditUtil.decimalFormat(exchange.fromAmount, fromWalletType), fromWalletType.displayName)
        findViewById<TextView>(R.id.tran_rate_text_view).text = EditUtil.decimalFormat(exchange.ratio, toWalletType)
        findViewById<TextView>(R.id.time_text_view).text = exchange.getUpdateDateTimeSlash()

    }

    companion object {
        const val KEY_EXCHANGE = "key_exchange"
        fun newInstance(activity: Activity, exchange: Exchange): Intent {
            // The cast to Serializable selects the Serializable overload of putExtra.
            return Intent(activity, UsdtExchangeDetailActivity::class.java)
                    .putExtra(KEY_EXCHANGE, exchange as Serializable)
        }
    }
}
