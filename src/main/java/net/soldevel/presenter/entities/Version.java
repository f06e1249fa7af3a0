/*
 * Holds the version string read by Gson from the version key.
 */
package net.soldevel.presenter.entities;

import com.google.gson.annotations.SerializedName;

public class Version extends ExtraResponse {

    @SerializedName("version")
    private String mVersion;

    public String getVersion() { return mVersion; }

}
