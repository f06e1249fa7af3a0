/*
 * Builds a HistoryTradersAdapter over a new empty mutable list, as a no-argument function that can
 * be invoked whenever needed.
 */
package net.soldevel.presenter.activities

import net.soldevel.Adapter.HistoryTradersAdapter
import net.soldevel.presenter.entities.HistoryTrader

internal object HistoryTradersAdapterInitializer : Function0<HistoryTradersAdapter> {
    override fun invoke(): HistoryTradersAdapter {
        val pullList: MutableList<HistoryTrader> = ArrayList()
        return HistoryTradersAdapter(pullList)
    }
}
