/*
 * Listener with three no-argument outcome callbacks: cancel, complete, error.
 */
package net.soldevel.presenter.interfaces;

public interface SSWAuthCompletion {
    void onCancel();
    void onComplete();
    void onError();
}
