package com.valmeza.ocr.lib.constants;

/**
 * Result of an ID-card OCR run: the recognised fields as a JSON string, the card image as base64
 * PNG and a message.
 */
public class OcrResult {
    private final String data;
    private final String image;
    private final String msg;

    public OcrResult(String data, String image, String msg) {
        this.data = data;
        this.image = image;
        this.msg = msg;
    }

    public String getData() {
        return data;
    }

    public String getImage() {
        return image;
    }

    public String getMsg() {
        return msg;
    }
}
