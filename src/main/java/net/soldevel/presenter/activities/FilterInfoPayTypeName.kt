/*
 * Turns a pay-type filter dialog item into display text by resolving its getName() value through
 * ResourceUtil.getString.
 */
package net.soldevel.presenter.activities

import java.util.function.Function
import net.soldevel.Utils.ResourceUtil

internal object FilterInfoPayTypeName : Function<FilterActivity.PayTypeFilterDialogItem, String> {
    override fun apply(item: FilterActivity.PayTypeFilterDialogItem): String {
        return ResourceUtil.getString(item.mPayType.getName())
    }
}
