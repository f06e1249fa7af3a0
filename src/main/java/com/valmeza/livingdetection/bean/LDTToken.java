package com.valmeza.livingdetection.bean;

import com.alibaba.fastjson.JSONObject;

/**
 * The liveness token as the business server hands it over: a JSON object with the inner
 * {@code token} and an optional {@code baseURL} of the vendor service.
 */
public class LDTToken {
    private String token;
    private String baseURL;

    /**
     * Throws when the string is not a JSON object.
     */
    public static LDTToken fromJsonStr(String jsonStr) {
        JSONObject jsonObject = JSONObject.parseObject(jsonStr);
        LDTToken ldtToken = new LDTToken();
        ldtToken.token = jsonObject.getString("token");
        ldtToken.baseURL = jsonObject.getString("baseURL");
        return ldtToken;
    }

    public String getToken() {
        return token;
    }

    public String getBaseURL() {
        return baseURL;
    }
}
