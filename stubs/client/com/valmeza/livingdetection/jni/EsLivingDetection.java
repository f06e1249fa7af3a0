/*
 * Stand-in for the face-liveness SDK's native library (the JNI side of
 * com.valmeza.livingdetection.jni.EsLivingDetection and its blink model). There is no native
 * code on this machine: init and the blink model always load, and verifyInit makes the initMsg
 * from its arguments, as the library would hand it to the business server.
 */
package com.valmeza.livingdetection.jni;

import android.content.Context;
import android.os.Build;

import com.alibaba.fastjson.JSONObject;
import com.valmeza.livingdetection.bean.EsCryptKeyType;

import java.security.SecureRandom;

public class EsLivingDetection {

    public static void init() {
    }

    public static boolean initBlinkModel() {
        return true;
    }

    /**
     * process 100 with the initMsg in data: a JSON object of the liveness settings, the app
     * package, the device model and a random nonce.
     */
    public static LDTResult verifyInit(Context context, int livingType, EsCryptKeyType keyType,
            boolean takePhotoEveryType) {
        byte[] nonce = new byte[16];
        new SecureRandom().nextBytes(nonce);
        StringBuilder nonceHex = new StringBuilder();
        for (byte b : nonce) {
            nonceHex.append(String.format("%02x", b));
        }
        JSONObject initMsg = new JSONObject();
        initMsg.put("livingType", livingType);
        initMsg.put("keyType", keyType == null ? null : keyType.name());
        initMsg.put("takePhotoEveryType", takePhotoEveryType);
        initMsg.put("packageName", context.getPackageName());
        initMsg.put("device", Build.MODEL);
        initMsg.put("nonce", nonceHex.toString());
        return new LDTResult(100, "success", initMsg.toJSONString());
    }
}
