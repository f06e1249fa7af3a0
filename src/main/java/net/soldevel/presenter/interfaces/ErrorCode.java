package net.soldevel.presenter.interfaces;

/**
 * The outcome of an API call: every response entity implements it (through EmptyResponse), and
 * JsonUtil makes the empty, success and retry outcomes.
 */
public interface ErrorCode {

    /**
     * Returned when the crypto registration has expired and the request may register again:
     * ApiUtil.retryApi then registers again and repeats the request.
     */
    ErrorCode RETRY_CRYPTO_REGISTER = new ErrorCode() {
        @Override
        public boolean isValid() {
            return false;
        }

        @Override
        public String getErrorCode() {
            return "";
        }

        @Override
        public String getErrorMessage() {
            return "";
        }

        @Override
        public boolean isRetryApi() {
            return true;
        }
    };

    boolean isValid();

    String getErrorCode();

    String getErrorMessage();

    boolean isRetryApi();
}
