/*
 * Extracts the uid of the favourite held by a my-favourites filter dialog item, as a Function.
 */
package net.soldevel.presenter.activities

import java.util.function.Function

internal object FilterInfoDeleteMyFavouriteCode : Function<FilterActivity.MyFavouritesFilterDialogItem, String> {
    override fun apply(item: FilterActivity.MyFavouritesFilterDialogItem): String {
        return item.mMyFavourite.uid
    }
}
