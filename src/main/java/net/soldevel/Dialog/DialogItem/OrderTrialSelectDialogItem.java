/*
 * Wraps an OrderTrial as a select-dialog entry that renders with the ORDER_TRIAL view type, is
 * always enabled and has no title; whether an option must be chosen depends on the trial's fee.
 */
package net.soldevel.Dialog.DialogItem;

import net.soldevel.Dialog.SelectDialog;
import net.soldevel.presenter.entities.OrderTrial;

public class OrderTrialSelectDialogItem extends SelectDialog.SubSelectDialogItem<OrderTrial> {

    public OrderTrialSelectDialogItem(OrderTrial item) {
        super(item);
    }

    @Override
    public Boolean isSelectDialogItemEnable() {
        return true;
    }

    @Override
    public SelectDialog.ViewType getViewType() {
        return SelectDialog.ViewType.ORDER_TRIAL;
    }

    @Override
    public boolean isRequiredSelectOption() {
        // A fee above zero makes choosing an option required; a fee of zero or less does not.
        return getItem().getFee() > 0;
    }

    @Override
    public String getSelectDialogItemTitle() {
        return null;
    }
}
