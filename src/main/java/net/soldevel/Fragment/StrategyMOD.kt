/*
 * Maps each strategy constant to a new page-adapter strategy instance.
 */
package net.soldevel.Fragment

enum class StrategyMOD {
    DEFAULT;

    fun createPageAdapterStrategy(): PageAdapterStrategy {
        return when (this) {
            DEFAULT -> DefaultStrategy()
        }
    }
}
