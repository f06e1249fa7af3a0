/*
 * Extracts the region's key from a region filter dialog item, as a Function returning a String.
 */
package net.soldevel.presenter.activities

import java.util.function.Function

internal object FilterInfoRegionFilterCode : Function<FilterActivity.RegionFilterDialogItem, String> {
    override fun apply(item: FilterActivity.RegionFilterDialogItem): String {
        return item.mRegion.key
    }
}
