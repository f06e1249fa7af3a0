/*
 * Subclasses must implement onSuccess; onFail receives a status code and does nothing by default.
 */
package net.soldevel.presenter.Callback

abstract class IpAddressCallback {
    abstract fun onSuccess()
    open fun onFail(statusCode: String) {}
}
