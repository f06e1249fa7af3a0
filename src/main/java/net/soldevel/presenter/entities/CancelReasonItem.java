/*
 * Select-dialog entry whose title is a string resource, looked up once through ResourceUtil when
 * the item is built.
 */
package net.soldevel.presenter.entities;

import net.soldevel.Dialog.SelectDialog;
import net.soldevel.Utils.ResourceUtil;

public class CancelReasonItem extends SelectDialog.SelectDialogItem {

    private String cancelReason;

    public CancelReasonItem(int pResId) {
        cancelReason = ResourceUtil.getString(pResId);
    }

    @Override
    public String getSelectDialogItemTitle() {
        return cancelReason;
    }

    @Override
    public Boolean isSelectDialogItemEnable() {
        return null;
    }
}
