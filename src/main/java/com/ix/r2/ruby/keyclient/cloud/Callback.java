package com.ix.r2.ruby.keyclient.cloud;

/**
 * Result callbacks of the key server API.
 */
public class Callback {

    /**
     * Exactly one of the two is called per request. A null reason means no error message could be
     * read.
     */
    public interface DefaultCallback<T> {
        void onSucceeded(T data);

        void onFailed(String reason);
    }
}
