/*
 * Stand-in for the face-liveness SDK's ID-card OCR engine (camera capture plus recognition).
 * There is no camera or engine here: each run ends, after the caller's call returns, with a
 * result made from its input (the side and the token) and a blank card image as base64 PNG.
 */
package com.valmeza.ocr.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.alibaba.fastjson.JSONObject;
import com.valmeza.ocr.lib.callback.OCRCallback;
import com.valmeza.ocr.lib.constants.OcrResult;

import java.io.ByteArrayOutputStream;

public class OCRManager {
    public OCRManager(Context context) {
    }

    /**
     * type 0 is the back of the card, 1 the front. The callback runs on the main thread.
     */
    public void processOcr(int type, String token, int option, OCRCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (type != 0 && type != 1) {
                callback.onError(new OcrResult(null, null, "不支持的OCR类型 " + type));
                return;
            }
            JSONObject data = new JSONObject();
            data.put("side", type == 0 ? "back" : "front");
            data.put("token", token);
            callback.onSuccess(new OcrResult(data.toJSONString(), blankCardPng(), "success"));
        });
    }

    private static String blankCardPng() {
        Bitmap bitmap = Bitmap.createBitmap(86, 54, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
