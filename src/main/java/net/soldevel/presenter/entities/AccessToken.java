/*
 * Request body pairing a service ID with an int timestamp, serialized by Gson under the keys
 * serviceID and timestamp.
 */
package net.soldevel.presenter.entities;

import com.google.gson.annotations.SerializedName;

public class AccessToken {

    @SerializedName("serviceID")
    private String mServiceId;
    @SerializedName("timestamp")
    private int mTimestamp;

    public AccessToken(String pServiceId, int pTimestamp) {
        mServiceId = pServiceId;
        mTimestamp = pTimestamp;
    }
}
