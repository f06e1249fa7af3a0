/*
 * Holds the server domains read from JSON, one string per service: license, key, secure proxy,
 * customer service, version, avatar, custom proxy, log, download and official. Some property names
 * are shorter than their keys, such as domainKeyProxy for domain_key_secure_proxy.
 */
package net.soldevel.presenter.entities

import com.google.gson.annotations.SerializedName

data class Url(
    @SerializedName("domain_license_server") val domainLicenseServer: String,
    @SerializedName("domain_key_server") val domainKeyServer: String,
    @SerializedName("domain_key_secure_proxy") val domainKeyProxy: String,
    @SerializedName("domain_customer_service") val domainCustomerService: String,
    @SerializedName("domain_version") val domainVersion: String,
    @SerializedName("domain_avatar") val domainAvatar: String,
    @SerializedName("domain_custom_proxy") val domainCustomProxy: String,
    @SerializedName("domain_log") val domainLog: String,
    @SerializedName("domain_download") val domainDownload: String,
    @SerializedName("domain_official") val domainOfficial: String
)
