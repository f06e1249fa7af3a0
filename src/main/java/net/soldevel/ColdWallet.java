/*
 * Shows the cold wallet layout, where a click on the find-card view shows the progress dialog. A
 * denied permission result or a refused Bluetooth-enable request shows the connection-failed
 * dialog. getCallback builds a CryptoUtil.Callback that closes the progress dialog and then shows
 * either a confirmation or that same failure dialog.
 */
package net.soldevel;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;

import net.soldevel.Utils.DialogUtil;
import net.soldevel.Utils.RequestCodeUtil;
import net.soldevel.presenter.interfaces.CryptoUtil;

public class ColdWallet extends BaseActivity {

    private View mFindCard;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cold_wallet);
        mFindCard = findViewById(R.id.cod_wallet_find_card);
        initView();
    }

    private void initView() {
        // This only shows the progress dialog; the callback from getCallback is what dismisses it.
        mFindCard.setOnClickListener(v -> showProgressDialog());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Request REQUEST_CODE_REGISTERING_R2 counts as failed unless exactly one result comes back
        // granted; failure shows the connection-failed dialog.
        if (requestCode == RequestCodeUtil.REQUEST_CODE_REGISTERING_R2 && (grantResults.length != 1 || grantResults[0] != PackageManager.PERMISSION_GRANTED))
            DialogUtil.showConnectionFailed(mActivity);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request REQUEST_BLUETOOTH_ENABLE is handled here, and only a non-OK result shows the
        // failure dialog.
        switch (requestCode) {
            case RequestCodeUtil.REQUEST_BLUETOOTH_ENABLE:
                if (resultCode != RESULT_OK) {
                    DialogUtil.showConnectionFailed(mActivity);
                }
                break;
        }
    }

    /**
     * Both outcomes dismiss the progress dialog before showing a result, so it never remains
     * behind the result dialog. The error string passed to onFail is not shown.
     */
    private CryptoUtil.Callback getCallback() {
        return new CryptoUtil.Callback() {
            @Override
            public void onSuccess() {
                dismissProgressDialog();
                DialogUtil.showInfo(mActivity, R.string.confirm);
            }

            @Override
            public void onFail(String error) {
                dismissProgressDialog();
                DialogUtil.showConnectionFailed(mActivity);
            }
        };
    }

}
