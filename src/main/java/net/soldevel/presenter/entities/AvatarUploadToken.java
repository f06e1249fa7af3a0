/*
 * Response holding an accessToken string on top of the error code and message inherited from
 * ExtraResponse.
 */
package net.soldevel.presenter.entities;

import com.google.gson.annotations.SerializedName;

public class AvatarUploadToken extends ExtraResponse {

    @SerializedName("accessToken")
    private String mAccessToken;

    public String getAccessToken() {
        return mAccessToken;
    }
}
