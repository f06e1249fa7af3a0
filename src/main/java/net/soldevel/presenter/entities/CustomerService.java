/*
 * Response carrying four string fields, euid, secret, roomid and name, exposed through plain
 * getters beside the error code and message inherited from ExtraResponse.
 */
package net.soldevel.presenter.entities;

import com.google.gson.annotations.SerializedName;

public class CustomerService extends ExtraResponse {

    @SerializedName("euid")
    private String mEuid;
    @SerializedName("secret")
    private String mSecret;
    @SerializedName("roomid")
    private String mRoomId;
    @SerializedName("name")
    private String mName;

    public String getEuid() {
        return mEuid;
    }

    public String getSecret() {
        return mSecret;
    }

    public String getRoomId() {
        return mRoomId;
    }

    public String getName() {
        return mName;
    }
}
