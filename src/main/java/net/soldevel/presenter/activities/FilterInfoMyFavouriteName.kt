/*
 * Extracts the favourite's nickname from a my-favourites filter dialog item, as a Function.
 */
package net.soldevel.presenter.activities

import java.util.function.Function

internal object FilterInfoMyFavouriteName : Function<FilterActivity.MyFavouritesFilterDialogItem, String> {
    override fun apply(item: FilterActivity.MyFavouritesFilterDialogItem): String {
        return item.mMyFavourite.nickname
    }
}
