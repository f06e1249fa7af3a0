/*
 * Alipay variant of the QR code upload screen: it reports ALIPAY as its pay type and reads the QR
 * code id and resource id back from the launching intent's extras. newIntentWithEdit builds the
 * edit intent from the base class and targets this activity.
 */
package net.soldevel.presenter.activities;

import android.content.Context;
import android.content.Intent;

import net.soldevel.Type.PayType;
import net.soldevel.presenter.entities.QRCode;

public class ReceiveTypeAddAlipayActivity extends BaseUploadQRCodeActivity {

    public static Intent newIntentWithEdit(Context context,
                                           QRCode.StatusType statusType,String ID,String resID) {
        // The review status and both ids go into the base class's edit intent before the target
        // class is set.
        return BaseUploadQRCodeActivity.newIntentWithEdit(statusType,ID,resID)
                .setClass(context, ReceiveTypeAddAlipayActivity.class);
    }

    @Override
    protected PayType getQRCodeType() {
        return PayType.ALIPAY;
    }

    @Override
    protected void saveResID(String ID,String resID){
        super.saveResID(ID,resID);
    }

    @Override
    protected String getQrCodeId() {
        return getIntent().getStringExtra("key_qrcode_id");
    }

    @Override
    protected String getResID(String resID) {
        return getIntent().getStringExtra("key_qrcode_res_id");
    }

}
