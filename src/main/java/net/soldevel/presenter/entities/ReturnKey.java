/*
 * Maps a response whose 'aeskey' string getKey returns unchanged.
 */
package net.soldevel.presenter.entities;

import com.google.gson.annotations.SerializedName;

public class ReturnKey extends ExtraResponse {

    @SerializedName("aeskey")
    private String mKey;

    public String getKey() {
        return mKey;
    }

}
