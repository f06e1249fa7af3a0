/*
 * Wraps a UsdtExchangeTrial as a select-dialog entry shown with the USDT_EXCHANGE view type; it is
 * always enabled, has no title, and reports itself as selected no matter what the user picks.
 */
package net.soldevel.Dialog.DialogItem;

import net.soldevel.Dialog.SelectDialog;
import net.soldevel.presenter.entities.UsdtExchangeTrial;

public class UsdtExchangeTrialSelectDialogItem extends SelectDialog.SubSelectDialogItem<UsdtExchangeTrial>{

    public UsdtExchangeTrialSelectDialogItem(UsdtExchangeTrial item) {
        super(item);
    }

    @Override
    public Boolean isSelectDialogItemEnable() {
        return true;
    }

    @Override
    public SelectDialog.ViewType getViewType() {
        return SelectDialog.ViewType.USDT_EXCHANGE;
    }

    @Override
    public String getSelectDialogItemTitle() {
        return null;
    }

    @Override
    public boolean isSelected() {
        return true;
    }
}
