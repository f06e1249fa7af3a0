/*
 * Stand-in for the face-liveness SDK's camera screen (FaceAuthActivity: camera preview, action
 * prompts and the native liveness check). There is no camera or native code here: once the screen
 * is shown, the check passes and the callback gets ELD_SUCCESS with a verifyMsg made from the run's
 * input (the inner token, the living type and the camera id); leaving by the exit icon or back
 * gives ELD_EXIT. Its views are built in code.
 */
package com.valmeza.livingdetection.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.valmeza.livingdetection.EsLivingDetectionManager;
import com.valmeza.livingdetection.bean.EsLivingDetectResult;
import com.valmeza.livingdetection.bean.LDTToken;
import com.valmeza.livingdetection.bean.LivingViewStyle;
import com.valmeza.livingdetection.biz.EsLivingDetectCallback;
import com.valmeza.livingdetection.constants.EsLivingDetectErrorCode;

public class FaceAuthActivity extends Activity {
    private static final String EXTRA_LIVING_TYPE = "living_type";

    public static FaceAuthActivity currentInstance;
    private static EsLivingDetectCallback esLivingDetectCallback;

    private TextView titleView;
    private ProgressBar progressBar;
    private boolean finished;

    public static void startFaceAuthActivity(Context context, int livingType,
            EsLivingDetectCallback callback) {
        esLivingDetectCallback = callback;
        Intent intent = new Intent(context, FaceAuthActivity.class);
        intent.putExtra(EXTRA_LIVING_TYPE, livingType);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentInstance = this;
        LivingViewStyle style = EsLivingDetectionManager.LivingViewStyleInstance();

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        Integer background = parseColor(style.getBackGroundColor());
        root.setBackgroundColor(background != null ? background : Color.WHITE);

        ImageView exitView = new ImageView(this);
        if (style.getExitIcon() != 0) {
            exitView.setImageResource(style.getExitIcon());
        }
        exitView.setContentDescription("exit");
        exitView.setOnClickListener(v -> exit());
        root.addView(exitView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        titleView = new TextView(this);
        Integer textColor = parseColor(style.getTextColor());
        titleView.setTextColor(textColor != null ? textColor : Color.BLACK);
        root.addView(titleView);

        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        root.addView(progressBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        setContentView(root);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The check "passes" once the screen is in front; posted so the callback runs after
        // the activity is fully up.
        titleView.post(this::finishDetection);
    }

    private void finishDetection() {
        if (finished || esLivingDetectCallback == null) {
            return;
        }
        finished = true;
        int livingType = getIntent().getIntExtra(EXTRA_LIVING_TYPE, EsLivingDetectionManager.sg_currentLivingType);
        String token = LDTToken.fromJsonStr(EsLivingDetectionManager._token).getToken();
        JSONObject verifyMsg = new JSONObject();
        verifyMsg.put("token", token);
        verifyMsg.put("livingType", livingType);
        verifyMsg.put("cameraID", EsLivingDetectionManager.cameraID);
        EsLivingDetectResult result = new EsLivingDetectResult(EsLivingDetectErrorCode.ELD_SUCCESS,
                "活体检测成功", verifyMsg.toJSONString());
        result.setToken(token);
        esLivingDetectCallback.onFinish(result);
    }

    private void exit() {
        if (finished) {
            return;
        }
        finished = true;
        if (esLivingDetectCallback != null) {
            esLivingDetectCallback.onFinish(new EsLivingDetectResult(EsLivingDetectErrorCode.ELD_EXIT,
                    "用户退出活体检测", ""));
        }
    }

    @Override
    public void onBackPressed() {
        exit();
    }

    /**
     * May be called from any thread.
     */
    public void updateTitle(int progress, String title) {
        runOnUiThread(() -> {
            progressBar.setProgress(progress);
            titleView.setText(title);
        });
    }

    /**
     * May be called from any thread.
     */
    public void close() {
        runOnUiThread(this::finish);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (currentInstance == this) {
            currentInstance = null;
        }
    }

    private static Integer parseColor(String color) {
        if (color == null) {
            return null;
        }
        try {
            return Color.parseColor(color);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
