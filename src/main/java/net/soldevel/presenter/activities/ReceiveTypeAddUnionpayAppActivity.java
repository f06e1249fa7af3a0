/*
 * Receive-type QR code screen for the UnionPay app on top of BaseUploadQRCodeActivity; it reports
 * PayType.UNIONPAYAPP and reads the QR code id and resource id from the launch intent extras.
 */
package net.soldevel.presenter.activities;

import android.content.Context;
import android.content.Intent;

import net.soldevel.Type.PayType;
import net.soldevel.presenter.entities.QRCode;

/**
 * UnionPay app QR code receive type.
 */
public class ReceiveTypeAddUnionpayAppActivity extends BaseUploadQRCodeActivity {
    /**
     * Builds the intent through the inherited newIntentWithEdit and points it at this class.
     */
    public static Intent newIntentWithEdit(Context context, QRCode.StatusType statusType, String qrCodeID, String resID) {
        return newIntentWithEdit(statusType, qrCodeID, resID)
                .setClass(context, ReceiveTypeAddUnionpayAppActivity.class);
    }

    @Override
    protected PayType getQRCodeType() {
        return PayType.UNIONPAYAPP;
    }

    /**
     * Only delegates to the base implementation.
     */
    @Override
    protected void saveResID(String qrCodeID, String resID) {
        super.saveResID(qrCodeID, resID);
    }

    @Override
    protected String getQrCodeId() {
        return getIntent().getStringExtra("key_qrcode_id");
    }

    /**
     * Returns the intent's resource id whatever qrCodeID is passed in.
     */
    @Override
    protected String getResID(String qrCodeID) {
        return getIntent().getStringExtra("key_qrcode_res_id");
    }
}
