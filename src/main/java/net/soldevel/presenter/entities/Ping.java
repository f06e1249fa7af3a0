/*
 * Mutable bean holding three string lists keyed licenseServer, keyServer and china. The fields are
 * package-private and there are no getters.
 */
package net.soldevel.presenter.entities;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Ping {

    @SerializedName("licenseServer")
    List<String> licenseServer;

    @SerializedName("keyServer")
    List<String> keyServer;

    @SerializedName("china")
    List<String> china;

    public Ping() {

    }

    /**
     * Each setter returns this so calls chain, e.g. new Ping().setChina(a).setKeyServer(b).
     */
    public Ping setChina(List<String> china) {
        this.china = china;
        return this;
    }

    public Ping setKeyServer(List<String> keyServer) {
        this.keyServer = keyServer;
        return this;
    }

    public Ping setLicenseServer(List<String> licenseServer) {
        this.licenseServer = licenseServer;
        return this;
    }

}
