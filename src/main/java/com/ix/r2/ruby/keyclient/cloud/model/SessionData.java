package com.ix.r2.ruby.keyclient.cloud.model;

/**
 * Key server response body, read by Gson.
 */
public class SessionData {
    public Data data;

    public static class Data {
        public String privateKey;
        public String publicKey;
    }
}
