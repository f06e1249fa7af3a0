/*
 * Extracts the pay type's filterCode from a pay-type filter dialog item, as a Function.
 */
package net.soldevel.presenter.activities

import java.util.function.Function

internal object FilterInfoPayTypeFilterCode : Function<FilterActivity.PayTypeFilterDialogItem, String> {
    override fun apply(item: FilterActivity.PayTypeFilterDialogItem): String {
        return item.mPayType.filterCode
    }
}
