/*
 * Base response implementing ErrorCode from a numeric errorCode alone: ErrorCodeUtil.isSuccess
 * decides validity, the message is empty and retry is never requested, while ExtraResponse
 * overrides the message.
 */
package net.soldevel.presenter.entities;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import net.soldevel.Utils.ErrorCodeUtil;
import net.soldevel.presenter.interfaces.ErrorCode;

public class EmptyResponse implements ErrorCode, Serializable {

    @SerializedName("errorCode")
    private int mErrorCode;

    @Override
    public boolean isValid() {
        return ErrorCodeUtil.isSuccess(mErrorCode);
    }

    @Override
    public String getErrorCode() {
        return mErrorCode + "";
    }

    @Override
    public String getErrorMessage() {
        return "";
    }

    @Override
    public boolean isRetryApi() {
        return false;
    }
}
