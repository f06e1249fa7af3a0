/*
 * Looks up wallet figures for the main coin and USDT in the wallet list held in GlobalVars. Each
 * public getter resolves a coin code, scans that list for the first entry whose coinType matches,
 * and reads one field. A missing wallet gives a fresh zero-filled WalletItem rather than an error.
 * The main coin's code is read from GlobalVars on every call, so results follow whichever main
 * coin type is current.
 */
package net.soldevel.Utils

import net.soldevel.R
import net.soldevel.presenter.entities.WalletItem

class WalletUtil {
    enum class WalletType (code:String, displayName:String, val scale:Int){
        NULL("", "",0),
        USDT("USDT","USDT", 6),
        Main("","", 2);
        /**
         * Main's getter returns the current GlobalVars main coin type instead of its stored empty
         * string. The other constants return the value they were built with.
         */
        var code = code
            get(){
                if(this == Main) {
                    return GlobalVars.getMainCoinType()
                } else {
                    return field
                }
            }
        var displayName = displayName
            get(){
                if(this == Main) {
                    return GlobalVars.getMainCoinType() + ResourceUtil.getString(R.string.coin)
                } else {
                    return field
                }
            }

        companion object {
            /**
             * Constants are scanned in declaration order, so for code "" NULL matches before Main
             * is reached. A code that matches nothing also gives NULL.
             */
            @JvmStatic fun getInstance(code: String): WalletType{
                for (state in WalletType.values()) {
                    if (state.code == code) {
                        return state
                    }
                }
                return NULL
            }
        }
    }

    companion object {
        private fun getWallet(coinType: String): WalletItem{
            for(wallet in GlobalVars.getMyWallet()){
                if(wallet.coinType == coinType){
                    return wallet
                }
            }
            // This never returns null: an unknown coin gives a new WalletItem with coinType set
            // and 0.0 as the constructor's second argument.
            return WalletItem(coinType, 0.0)
        }
        private fun getMainWallet(): WalletItem{
            val mainCoinType = WalletType.Main.code
            return getWallet(mainCoinType)
        }
        private fun getUsdtWallet(): WalletItem{
            val usdtCoinType = WalletType.USDT.code
            return getWallet(usdtCoinType)
        }
        @JvmStatic fun getNoCharge(code: String): String{
            val noCharge = getWallet(code).noCharge
            // Appending "" only forces a String, so a noCharge of 0.0 comes back as "0.0".
            return noCharge.toString() + ""
        }

        @JvmStatic fun getNoCharge(walletType: WalletType): Double{
            return getWallet(walletType.code).noCharge
        }

        @JvmStatic fun getMainBalance(): Double{
            return getMainWallet().balance
        }
        @JvmStatic fun getMainCoin(): Double{
            return getMainWallet().available
        }
        @JvmStatic fun getMainGuarantee(): Double{
            return getMainWallet().guarantee
        }
        @JvmStatic fun getMainFrozen(): Double{
            return getMainWallet().frozen
        }
        @JvmStatic fun getUsdtBalance(): Double{
            return getUsdtWallet().balance
        }
        @JvmStatic fun getUsdtCoin(): Double{
            return getUsdtWallet().available
        }
        @JvmStatic fun getUsdtGuarantee(): Double{
            return getUsdtWallet().guarantee
        }
    }
}
