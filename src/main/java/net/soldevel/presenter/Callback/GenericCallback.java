/*
 * Two-outcome callback: onSuccess receives a typed result and onFailure receives nothing;
 * EmptyGenericCallback ignores both.
 */
package net.soldevel.presenter.Callback;

public interface GenericCallback<T> {
    /**
     * 成功時の処理
     */
    void onSuccess(T result);

    /**
     * 失敗時の処理
     */
    void onFailure();

    class EmptyGenericCallback<T> implements GenericCallback<T> {

        @Override
        public void onSuccess(T result) {
        }

        @Override
        public void onFailure() {
        }
    }
}
