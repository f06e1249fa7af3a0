/*
 * Turns a region filter dialog item into display text by resolving its getName() value through
 * ResourceUtil.getString.
 */
package net.soldevel.presenter.activities

import java.util.function.Function
import net.soldevel.Utils.ResourceUtil

internal object FilterInfoRegionName : Function<FilterActivity.RegionFilterDialogItem, String> {
    override fun apply(item: FilterActivity.RegionFilterDialogItem): String {
        return ResourceUtil.getString(item.mRegion.getName())
    }
}
