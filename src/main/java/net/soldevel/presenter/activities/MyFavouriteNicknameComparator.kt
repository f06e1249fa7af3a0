/*
 * Orders favourites by nickname using compareValues; if a nickname is null, that favourite sorts
 * first.
 */
package net.soldevel.presenter.activities

import net.soldevel.presenter.entities.MyFavourite

class MyFavouriteNicknameComparator : Comparator<MyFavourite> {
    override fun compare(o1: MyFavourite, o2: MyFavourite): Int {
        return compareValues(o1.nickname, o2.nickname)
    }
}
