package com.valmeza.ocr.lib.callback;

import com.valmeza.ocr.lib.constants.OcrResult;

/**
 * Receives the end of an ID-card OCR run. A cancelled run ends in onError with msg "用户取消".
 */
public interface OCRCallback {
    void onSuccess(OcrResult result);

    void onError(OcrResult result);
}
