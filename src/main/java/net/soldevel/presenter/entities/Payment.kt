/*
 * Describes one payment account as Gson reads it from JSON. Most fields arrive as strings,
 * deprecation arrives as a boolean, and a nested EcnyData object comes with them. Only mBankNote
 * is mutable, and the accessor methods expose the name and bank note.
 */
package net.soldevel.presenter.entities

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class Payment(
    @SerializedName("account")
    val mAccount: String,
    @SerializedName("name")
    val name: String,
    @SerializedName("bankno")
    val mBankno: String,
    @SerializedName("bid")
    val mBid: String,
    @SerializedName("branch")
    val mBranch: String,
    @SerializedName("deprecation")
    val mDeprecation: Boolean,
    @SerializedName("username")
    val mUsername: String,
    @SerializedName("callbackURL")
    val mCallbackUrl: String,
    @SerializedName("memberID")
    val mMemberId: String,
    @SerializedName("nameNote")
    val mNameNote: String,
    @SerializedName("qrCodeID")
    val mQrCodeId: String,
    @SerializedName("qrType")
    val mQrType: String,
    @SerializedName("resID")
    val mResId: String,
    @SerializedName("status")
    val mStatus: String,
    @SerializedName("updateCount")
    val mUpdateCount: String,
    @SerializedName("uploadDate")
    val mUploadDate: String,
    @SerializedName("eCNYData")
    val mEcnyData: EcnyData,

    @SerializedName("bankNote")
    var mBankNote: String
) : Serializable {
    /**
     * Reads through to mEcnyData on each access, so it reflects whatever that nested object holds.
     */
    val ecnyWalletID get() = mEcnyData.walletID

    /**
     * Returns name, the JSON key name, not mUsername from the key username.
     */
    fun getUserName(): String{
        return name
    }

    fun getBankNote(): String{
        return mBankNote
    }
}
