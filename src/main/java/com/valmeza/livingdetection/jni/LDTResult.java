package com.valmeza.livingdetection.jni;

/**
 * What the native layer returns: process 100 means done, msg explains, data carries the message
 * (e.g. the initMsg for the business server).
 */
public class LDTResult {
    public int process;
    public String msg;
    public String data;

    public LDTResult(int process, String msg, String data) {
        this.process = process;
        this.msg = msg;
        this.data = data;
    }
}
