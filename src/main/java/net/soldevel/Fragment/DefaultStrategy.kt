/*
 * Builds the default pages for QrCodeSwitchFragment: an optional receive-payment page, then the
 * history page, which is always added. It returns itself so the call can be chained.
 */
package net.soldevel.Fragment

import net.soldevel.R
import net.soldevel.Utils.GlobalVars

/**
 * 預設策略
 * Kotlin Class
 */
internal class DefaultStrategy : PageAdapterStrategy() {
    override fun initFragments(qrCodeSwitchFragment: QrCodeSwitchFragment): PageAdapterStrategy {
        // 開關開啟且可收款時才顯示收款碼頁面
        if (GlobalVars.getQrCodeRemitSwitchType() && GlobalVars.isCanQrCodeRemit()) {
            addFragment(PayeeQrCodeFragment(), R.string.receive_pay)
        }

        addFragment(QrCodePaymentRecordFragment(), R.string.history)
        return this
    }
}
