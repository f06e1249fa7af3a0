package com.ix.r2.ruby.keyclient.impl;

/**
 * Decides whether connected key cards are pinged (RSSI reads) to notice a lost link. No device is
 * listed, so no pings run.
 */
class PingWhiteList {

    static boolean isInWhiteList() {
        return false;
    }
}
