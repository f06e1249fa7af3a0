package net.soldevel.presenter.entities

import java.io.Serializable

import net.soldevel.Dialog.SelectDialog
import net.soldevel.Utils.WalletUtil

class CoinType(walletType: WalletUtil.WalletType) : SelectDialog.SelectDialogItem(), Serializable {
    
    var code: String = ""
    var displayName: String = ""
    
    init {
        this.code = walletType.getCode()
        this.displayName = walletType.getDisplayName()
    }
	
	override val isSelectDialogItemEnable: Boolean
		get() = true
	override val selectDialogItemTitle: String
		get() = displayName
    
    /**
     * Only code is compared, so two instances from the same wallet type match whatever their
     * displayName.
     */
    fun equalsCode(other: CoinType): Boolean {
        return code == other.code
    }
}
