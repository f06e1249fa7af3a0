/*
 * Adds an optional extra object to EmptyResponse, so getErrorMessage returns the server's
 * appErrorMessage; a missing extra and an empty message both give an empty string.
 */
package net.soldevel.presenter.entities;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ExtraResponse extends EmptyResponse implements Serializable {

    @SerializedName("extra")
    private Extra mExtra;

    @Override
    public String getErrorMessage() {
        return mExtra == null ? "" : mExtra.getErrorMessage();
    }

    public static class Extra implements Serializable {
        @SerializedName("appErrorMessage")
        private String mErrorMessage;

        public String getErrorMessage() {
            return TextUtils.isEmpty(mErrorMessage) ? "" : mErrorMessage;
        }
    }
}
