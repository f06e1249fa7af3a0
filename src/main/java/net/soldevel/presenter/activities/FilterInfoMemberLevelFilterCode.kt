/*
 * Extracts the level string from a member-level filter dialog item, as a Function returning a
 * String.
 */
package net.soldevel.presenter.activities

import java.util.function.Function

internal object FilterInfoMemberLevelFilterCode : Function<FilterActivity.MemberLevelFilterDialogItem, String> {
    override fun apply(item: FilterActivity.MemberLevelFilterDialogItem): String {
        return item.mFilterMemberLevel.mLevel
    }
}
