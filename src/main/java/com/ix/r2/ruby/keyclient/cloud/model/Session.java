package com.ix.r2.ruby.keyclient.cloud.model;

/**
 * Key server response body, read by Gson.
 */
public class Session {
}
