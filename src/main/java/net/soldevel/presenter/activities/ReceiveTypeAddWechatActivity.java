/*
 * Receive-type QR code screen for WeChat on top of BaseUploadQRCodeActivity; it reports
 * PayType.WECHAT and reads the QR code id and resource id from the launch intent extras.
 */
package net.soldevel.presenter.activities;

import android.content.Context;
import android.content.Intent;

import net.soldevel.Type.PayType;
import net.soldevel.presenter.entities.QRCode;

public class ReceiveTypeAddWechatActivity extends BaseUploadQRCodeActivity {
    /**
     * Builds the intent through the inherited newIntentWithEdit and points it at this class.
     */
    public static Intent newIntentWithEdit(Context context, QRCode.StatusType type, String id, String resID) {
        return newIntentWithEdit(type, id, resID)
                .setClass(context, ReceiveTypeAddWechatActivity.class);
    }

    @Override
    protected PayType getQRCodeType() {
        return PayType.WECHAT;
    }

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
