/*
 * Registration response that adds only the new member's id to ExtraResponse.
 */
package net.soldevel.presenter.entities;

import com.google.gson.annotations.SerializedName;

public class MemberRegister extends ExtraResponse {

    @SerializedName("id")
    private String mId;

    public String getId() {
        return mId;
    }
}
