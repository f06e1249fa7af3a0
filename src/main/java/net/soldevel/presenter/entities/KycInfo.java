/*
 * Reads KYC status from a response as three stages, each with a set flag and a verified flag, and
 * builds on EmptyResponse. Only the set flags have setters, and those return this so calls can be
 * chained. The verified flags can only come from JSON.
 */
package net.soldevel.presenter.entities;

import com.google.gson.annotations.SerializedName;

public class KycInfo extends EmptyResponse {

    /**
     * Each flag defaults to false when its key is missing from the JSON.
     */
    @SerializedName("kyc_stage1_isset")
    private boolean mKycStage1IsSet;

    @SerializedName("kyc_stage1_verified")
    private boolean mKycStage1Verified;

    @SerializedName("kyc_stage2_isset")
    private boolean mKycStage2IsSet;

    @SerializedName("kyc_stage2_verified")
    private boolean mKycStage2Verified;

    @SerializedName("kyc_stage3_isset")
    private boolean mKycStage3IsSet;

    @SerializedName("kyc_stage3_verified")
    private boolean mKycStage3Verified;

    /**
     * Returns this, so calls can chain, for example new
     * KycInfo().setKycStage1IsSet(true).setKycStage2IsSet(false).
     */
    public KycInfo setKycStage1IsSet(boolean kycStage1IsSet) {
        mKycStage1IsSet = kycStage1IsSet;
        return this;
    }

    public KycInfo setKycStage2IsSet(boolean kycStage2IsSet) {
        mKycStage2IsSet = kycStage2IsSet;
        return this;
    }

    public KycInfo setKycStage3IsSet(boolean kycStage3IsSet) {
        mKycStage3IsSet = kycStage3IsSet;
        return this;
    }

    public boolean isKycStage1IsSet() {
        return mKycStage1IsSet;
    }

    public boolean isKycStage1Verified() {
        return mKycStage1Verified;
    }

    public boolean isKycStage2IsSet() {
        return mKycStage2IsSet;
    }

    public boolean isKycStage2Verified() {
        return mKycStage2Verified;
    }

    public boolean isKycStage3IsSet() {
        return mKycStage3IsSet;
    }

    public boolean isKycStage3Verified() {
        return mKycStage3Verified;
    }
}
