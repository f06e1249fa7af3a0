/*
 * Subclasses must implement onSuccess; onFail takes no arguments and does nothing by default.
 */
package net.soldevel.presenter.Callback

abstract class SimpleCallback {
    abstract fun onSuccess()
    open fun onFail() {}
}
