/*
 * Carries the user and account details of a trade as read from JSON by Gson, each field filled
 * from its annotated key and exposed through read-only getters.
 */
package net.soldevel.presenter.entities;

import com.google.gson.annotations.SerializedName;

public class TradeInfo extends ExtraResponse {

    @SerializedName("username")
    private String mUsername;

    @SerializedName("account")
    private String mAccount;

    @SerializedName("name")
    private String mName;

    @SerializedName("branch")
    private String mBranch;

    public String getAccount() { return mAccount; }

    public String getBranch() { return mBranch; }

    public String getName() { return mName; }

    public String getUsername() { return mUsername; }

}
