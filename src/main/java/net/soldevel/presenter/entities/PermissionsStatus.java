/*
 * Package-private Serializable wrapper for one boxed 'disable' flag. isDisable returns it as is,
 * including null.
 */
package net.soldevel.presenter.entities;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

class PermissionsStatus implements Serializable {

    @SerializedName("disable")
    private Boolean mDisable;

    public Boolean isDisable() {
        return mDisable;
    }

}
