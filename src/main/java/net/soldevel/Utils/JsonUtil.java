/*
 * Turns an HTTP response into an ErrorCode for the API layer. parseResponse first asks CryptoUtil
 * whether the registration is still valid. If not, it clears that data and returns either
 * RETRY_CRYPTO_REGISTER or an invalid empty result, depending on the request. Otherwise it parses
 * the body with GsonUtil for request types whose ApiRequest asks for parsing, or returns a fixed
 * success or empty result from the status alone. Every path writes a log entry, through Logger.api
 * or Logger.exception.
 */
package net.soldevel.Utils;

import net.soldevel.Utils.manager.LogServerManager;
import net.soldevel.presenter.interfaces.CryptoUtil;
import net.soldevel.presenter.interfaces.ErrorCode;

import okhttp3.Response;

public class JsonUtil {

    /**
     * Status taken as success, together with 307.
     */
    private final static int VALID_HTTP_STATE = 200;

    public static ErrorCode parseResponse(PostAPI.RequestInfo requestInfo, Response response, String responseBody) {
        boolean isSuccess = response.code() == VALID_HTTP_STATE || response.code() == 307;
        if (!CryptoUtil.getInstance().isValidRegistered(response.code(), responseBody)) {
            CryptoUtil.getInstance().clearData();
            return returnInvalidRegistered(requestInfo, responseBody);
        } else {
            if (isParseResponse(requestInfo)) {
                ErrorCode errorCode = parseJson(requestInfo, response, responseBody);
                // A retry request from the parsed body wins even on a failing status. A parsed
                // result on 200 or 307 is returned as is. Anything else, such as a 500 whose body
                // parses or a failed parse, saves a failure log and returns the empty result.
                if ((errorCode != null) && (errorCode.isRetryApi())) {
                    return errorCode;
                } else if ((errorCode != null) && isSuccess) {
                    return errorCode;
                } else {
                    LogServerManager.saveFailLog(response, responseBody);
                    return newEmptyInstance();
                }
            } else {
                // Bodies that aren't parsed are still logged, marked notParseResponse.
                apiLog(requestInfo, response, "notParseResponse >>" + responseBody);
                return (isSuccess ? newSuccessInstance() : newEmptyInstance());
            }
        }
    }

    private static ErrorCode returnInvalidRegistered(PostAPI.RequestInfo requestInfo, String responseBody) {
        Logger.exception(new Exception("******Error Api crypto register expired: " + requestInfo.getUrl() + "   Response:" + responseBody));
        if (requestInfo.isRetryCryptoRegister()) {
            return ErrorCode.RETRY_CRYPTO_REGISTER;
        } else {
            return newEmptyInstance();
        }
    }

    /**
     * Synchronized on the class, so parses from several threads run one at a time; any exception
     * is logged with the url and body and gives null.
     */
    private synchronized static ErrorCode parseJson(PostAPI.RequestInfo requestInfo, Response response, String responseBody) {
        try {
            apiLog(requestInfo, response, responseBody);
            return GsonUtil.fromJson(requestInfo.getAPItype(), requestInfo.getHttpMethod(), responseBody);
        } catch (Exception e) {
            Logger.exception(new Exception("******Error Api: " + requestInfo.getUrl() + "   Response:" + responseBody));
            Logger.exception(e);
        }
        return null;
    }

    /**
     * A new object each call, with empty code and message and isValid false; callers see it as a
     * failed request.
     */
    private static ErrorCode newEmptyInstance() {
        return new ErrorCode() {

            @Override
            public String getErrorCode() {
                return "";
            }

            @Override
            public String getErrorMessage() {
                return "";
            }

            @Override
            public boolean isValid() {
                return false;
            }

            @Override
            public boolean isRetryApi() {
                return false;
            }
        };
    }

    /**
     * Code 0 with isValid true, used only when a body isn't parsed and the status was 200 or 307.
     */
    private static ErrorCode newSuccessInstance() {
        return new ErrorCode() {

            @Override
            public String getErrorCode() {
                return "0";
            }

            @Override
            public String getErrorMessage() {
                return "";
            }

            @Override
            public boolean isValid() {
                return true;
            }

            @Override
            public boolean isRetryApi() {
                return false;
            }
        };
    }

    /**
     * Exceptions while building the log line are caught, so logging never stops parsing.
     */
    private static void apiLog(PostAPI.RequestInfo requestInfo, Response response, String responseBody) {
        try {
            Logger.api(requestInfo.getUrl()
                    + " **method** " + requestInfo.getHttpMethod()
                    + " **body** " + requestInfo.getBodyLog()
                    + "  **status**  " + response.code()
                    + "  **response** " + responseBody);
        } catch (Exception e) {
            Logger.exception(e);
        }
    }

    /**
     * Looks up the request type's ApiRequest; true means the body is parsed into an ErrorCode.
     */
    private static boolean isParseResponse(PostAPI.RequestInfo requestInfo) {
        return ApiRequestUtil.getApiRequest(requestInfo.getAPItype()).isParseResponse();
    }

}
