/*
 * Orders history traders by nickname using compareValues; if a nickname is null, that trader sorts
 * first.
 */
package net.soldevel.presenter.activities

import net.soldevel.presenter.entities.HistoryTrader

class HistoryTradersNicknameComparator : Comparator<HistoryTrader> {
    override fun compare(o1: HistoryTrader, o2: HistoryTrader): Int {
        return compareValues(o1.nickname, o2.nickname)
    }
}
