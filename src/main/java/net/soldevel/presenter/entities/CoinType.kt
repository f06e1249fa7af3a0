/*
 * Adapts a WalletUtil.WalletType into a selectable, serializable SelectDialog entry, copying its
 * code and display name once at construction.
 */
package net.soldevel.presenter.entities

import java.io.Serializable

import net.soldevel.Dialog.SelectDialog
import net.soldevel.Utils.WalletUtil

class CoinType(walletType: WalletUtil.WalletType) : SelectDialog.SelectDialogItem(), Serializable {
    
    var code: String = ""
    var displayName: String = ""
    
    init {
        this.code = walletType.code
        this.displayName = walletType.displayName
    }
	
	override fun isSelectDialogItemEnable(): Boolean = true
	override fun getSelectDialogItemTitle(): String = displayName
    
    /**
     * Compares by code alone; displayName is ignored.
     */
    fun equalsCode(other: CoinType): Boolean {
        return code == other.code
    }
}
