/*
 * Sends the liveness verifyMsg with its token to the vendor service as a JSON POST and hands back
 * the raw response text. Every failure (bad URL, I/O error, timeout, non-200 status) is logged
 * through MyLog and reported to the caller only as an empty string.
 */
package com.valmeza.livingdetection.util;

import com.alibaba.fastjson.JSONObject;
import com.valmeza.livingdetection.EsLivingDetectionManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Talks to the liveness vendor's service at EsLivingDetectionManager.service_base_url.
 */
public class HTTPClient {
    private static final String VERIFY_MSG_PATH = "/api/living-detection/verify";
    private static final int TIMEOUT_MS = 15000;

    /**
     * POSTs {"token": token, "verifyMsg": verifyMsg} as JSON and returns the response body
     * ({"code","msg","recID"}), or "" when the request fails or the status is not 200.
     */
    public static String postVerifyMsg(String token, String verifyMsg) {
        JSONObject body = new JSONObject();
        body.put("token", token);
        body.put("verifyMsg", verifyMsg);
        HttpURLConnection connection = null;
        try {
            // The base URL is read on each call; a value that does not form a valid URL lands in
            // the catch and returns "".
            connection = (HttpURLConnection) new URL(EsLivingDetectionManager.service_base_url + VERIFY_MSG_PATH).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(TIMEOUT_MS);
            // Android rejects network I/O on the main thread, so this blocking call has to run on
            // a background thread such as AppExecutors.networkIO().
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            byte[] bytes = body.toJSONString().getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count, not the character count (e.g. "é" is one char
            // but two bytes), and must match exactly what is written.
            connection.setFixedLengthStreamingMode(bytes.length);
            OutputStream out = connection.getOutputStream();
            out.write(bytes);
            // The body has to be fully written and closed before the response code is requested.
            out.close();

            int status = connection.getResponseCode();
            // Any status other than 200, including other 2xx codes such as 204, counts as failure.
            if (status != HttpURLConnection.HTTP_OK) {
                MyLog.error("postVerifyMsg http status " + status);
                return "";
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            // Reads in 4096-byte chunks until read returns -1 at end of stream.
            while ((n = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
            in.close();
            // Decoded as UTF-8 whatever charset the response declares.
            return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            MyLog.error("postVerifyMsg failed: " + e);
            return "";
        } finally {
            // Runs on every path, including the early return for a non-200 status.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
