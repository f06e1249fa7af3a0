/*
 * Shows the status of the three verification stages and opens each stage's screen when its row is
 * tapped. onCreate requests the member's KycInfo, stores it in GlobalVars and renders it. onResume
 * renders again from that shared object, so flags set by a stage screen before it finishes appear
 * as soon as this menu comes back. For each stage, verified takes priority over submitted, which
 * takes priority over not verified. A row accepts taps only while its stage is unsubmitted, and
 * stages 2 and 3 also need the previous stage verified.
 */
package net.soldevel.presenter.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.soldevel.BaseActivity;
import net.soldevel.R;
import net.soldevel.Type.APItype;
import net.soldevel.Utils.GlobalVars;
import net.soldevel.Utils.PostAPI;
import net.soldevel.presenter.Callback.ApiCallback;
import net.soldevel.presenter.entities.KycInfo;

public class UserAuthenticationMenuActivity extends BaseActivity {

    private ImageView backTextView;
    private TextView authentication_1st_status_text, authentication_2st_status_text, authentication_3st_status_text;
    LinearLayout authentication_1st_view, authentication_2st_view, authentication_3st_view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_authentication_menu);
        authentication_1st_view = findViewById(R.id.authentication_1st_view);
        authentication_2st_view = findViewById(R.id.authentication_2st_view);
        authentication_3st_view = findViewById(R.id.authentication_3st_view);
        authentication_1st_status_text = findViewById(R.id.authentication_1st_status_text);
        authentication_2st_status_text = findViewById(R.id.authentication_2st_status_text);
        authentication_3st_status_text = findViewById(R.id.authentication_3st_status_text);
        backTextView = findViewById(net.soldevel.gplayer_a.R.id.backTextView);
        setAllEvent();
        kycInfo();
    }

    /**
     * onResume runs right after onCreate, before the fetch answers. Without a stored KycInfo the
     * rows keep their layout defaults until the response calls setView again.
     */
    private void setView() {
        if (GlobalVars.getKycInfo() == null) return;

        // A disabled row does not deliver clicks, so only rows with enabled set to true can open a
        // stage screen. If a stage is both verified and submitted, it shows as verified.
        if (GlobalVars.getKycInfo().isKycStage1Verified()) {
            authentication_1st_status_text.setText(R.string.verified);
            authentication_1st_view.setEnabled(false);
        } else if (GlobalVars.getKycInfo().isKycStage1IsSet()) {
            authentication_1st_status_text.setText(R.string.under_review);
            authentication_1st_view.setEnabled(false);
        } else {
            authentication_1st_status_text.setText(R.string.not_verified);
            authentication_1st_view.setEnabled(true);
        }

        if (GlobalVars.getKycInfo().isKycStage2Verified()) {
            authentication_2st_status_text.setText(R.string.verified);
            authentication_2st_view.setEnabled(false);
        } else if (GlobalVars.getKycInfo().isKycStage2IsSet()) {
            authentication_2st_status_text.setText(R.string.under_review);
            authentication_2st_view.setEnabled(false);
        } else {
            authentication_2st_status_text.setText(R.string.not_verified);
            // Stage 2 opens only once stage 1 is verified. If stage 1 is merely submitted (set
            // true, verified false), stage 2 shows not verified and stays disabled.
            if (GlobalVars.getKycInfo().isKycStage1Verified()) {
                authentication_2st_view.setEnabled(true);
            } else {
                authentication_2st_view.setEnabled(false);
            }
        }

        if (GlobalVars.getKycInfo().isKycStage3Verified()) {
            authentication_3st_status_text.setText(R.string.verified);
            authentication_3st_view.setEnabled(false);
        } else if (GlobalVars.getKycInfo().isKycStage3IsSet()) {
            authentication_3st_status_text.setText(R.string.under_review);
            authentication_3st_view.setEnabled(false);
        } else {
            authentication_3st_status_text.setText(R.string.not_verified);
            // Stage 3 is gated on stage 2 being verified in the same way.
            if (GlobalVars.getKycInfo().isKycStage2Verified()) {
                authentication_3st_view.setEnabled(true);
            } else {
                authentication_3st_view.setEnabled(false);
            }
        }
    }

    private void setAllEvent() {
        backTextView.setOnClickListener(view -> finish());

        // The row flashes a highlight colour. A separate thread waits 200 ms and then restores the
        // other colour through runOnUiThread, because views may only be changed on the UI thread.
        // The stage screen starts at once, without waiting for the flash to end.
        authentication_1st_view.setOnClickListener(view -> {
            authentication_1st_view.setBackgroundColor(Color.parseColor("#CABBBBBB"));
            new Thread(() ->
            {
                SystemClock.sleep(200);
                mActivity.runOnUiThread(() ->
                        authentication_1st_view.setBackgroundColor(Color.parseColor("#FFFFFFFF")));
            }).start();

            Intent intent = new Intent();
            intent.setClass(mActivity, UserAuthentication1stActivity.class);
            startActivity(intent);
        });

        authentication_2st_view.setOnClickListener(view -> {
            authentication_2st_view.setBackgroundColor(Color.parseColor("#CABBBBBB"));
            new Thread(() ->
            {
                SystemClock.sleep(200);
                mActivity.runOnUiThread(() ->
                        authentication_2st_view.setBackgroundColor(Color.parseColor("#FFFFFFFF")));
            }).start();

            Intent intent = new Intent();
            intent.setClass(mActivity, UserAuthentication2stActivity.class);
            startActivity(intent);
        });

        authentication_3st_view.setOnClickListener(view -> {
            authentication_3st_view.setBackgroundColor(Color.parseColor("#CABBBBBB"));
            new Thread(() ->
            {
                SystemClock.sleep(200);
                mActivity.runOnUiThread(() ->
                        authentication_3st_view.setBackgroundColor(Color.parseColor("#FFFFFFFF")));
            }).start();

            Intent intent = new Intent();
            intent.setClass(mActivity, UserAuthentication3stActivity.class);
            startActivity(intent);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-rendering here picks up the stage flags that the stage screens set in the shared
        // KycInfo before they finish.
        setView();
    }

    private void kycInfo() {
        showProgressDialog();
        PostAPI.getInstance().kycInfo(new ApiCallback(mActivity, APItype.kycInfo) {
            @Override
            public void onValidResponse(Object response) {
                // This replaces the shared object that the three stage screens later update when a
                // submission succeeds.
                GlobalVars.setKycInfo((KycInfo) response);

                setView();
            }
        });
    }
}
