package com.valmeza.livingdetection.biz;

import com.valmeza.livingdetection.bean.EsLivingDetectResult;

/**
 * Receives the end of a liveness detection. It may be called off the main thread.
 */
public interface EsLivingDetectCallback {
    void onFinish(EsLivingDetectResult result);
}
