package com.valmeza.livingdetection.bean;

import com.alibaba.fastjson.JSONObject;

/**
 * Settings of one liveness run. livingType is the action sequence asked of the user, keyType the
 * native key type; mode 1 shows the ID-info pages (with OCR when withOCR is set, the back side
 * first when ocrFirst is also set) before the liveness screen.
 */
public class EsLDTInitConfig {
    public boolean navigate;
    public int mode;
    public boolean ocrFirst;
    public boolean withOCR;

    private int livingType = 2;
    private EsCryptKeyType keyType = EsCryptKeyType.DEFAULT;
    private boolean takePhotoEveryType;
    private EsTitleLanguage titleLanguage = EsTitleLanguage.CN;

    public EsLDTInitConfig() {
    }

    public EsLDTInitConfig(int livingType) {
        this.livingType = livingType;
    }

    public EsLDTInitConfig(EsTitleLanguage titleLanguage, int livingType) {
        this.titleLanguage = titleLanguage;
        this.livingType = livingType;
    }

    /**
     * Copies every setting of config into this one.
     */
    public void updateValues(EsLDTInitConfig config) {
        navigate = config.navigate;
        mode = config.mode;
        ocrFirst = config.ocrFirst;
        withOCR = config.withOCR;
        livingType = config.livingType;
        keyType = config.keyType;
        takePhotoEveryType = config.takePhotoEveryType;
        titleLanguage = config.titleLanguage;
    }

    public int getLivingType() {
        return livingType;
    }

    public EsCryptKeyType getKeyType() {
        return keyType;
    }

    public void setKeyType(EsCryptKeyType keyType) {
        this.keyType = keyType;
    }

    public boolean isTakePhotoEveryType() {
        return takePhotoEveryType;
    }

    public EsTitleLanguage getTitleLanguage() {
        return titleLanguage;
    }

    /**
     * The settings as a JSON object string, for the ID-info pages.
     */
    public String toJsonStr() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("navigate", navigate);
        jsonObject.put("mode", mode);
        jsonObject.put("ocrFirst", ocrFirst);
        jsonObject.put("withOCR", withOCR);
        jsonObject.put("livingType", livingType);
        jsonObject.put("keyType", keyType == null ? null : keyType.name());
        jsonObject.put("takePhotoEveryType", takePhotoEveryType);
        jsonObject.put("titleLanguage", titleLanguage == null ? null : titleLanguage.name());
        return jsonObject.toJSONString();
    }
}
