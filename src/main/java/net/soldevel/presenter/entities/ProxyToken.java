/*
 * Maps a response carrying a token and an 'rsakey' string. getToken and getKey return them
 * unchanged.
 */
package net.soldevel.presenter.entities;

import com.google.gson.annotations.SerializedName;

public class ProxyToken extends ExtraResponse {

    @SerializedName("token")
    private String mToken;

    @SerializedName("rsakey")
    private String mKey;

    public String getKey() {
        return mKey;
    }

    public String getToken() {
        return mToken;
    }

}
