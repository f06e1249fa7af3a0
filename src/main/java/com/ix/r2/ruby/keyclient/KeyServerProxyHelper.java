/*
 * Picks the key server proxy: a true flag returns the shared origin BLE client from
 * KeyClientManager, otherwise a single EIMKeyServerProxy created when the class loads and reused
 * by every call.
 */
package com.ix.r2.ruby.keyclient;

import com.ix.r2.ruby.keyclient.impl.EIMKeyServerProxy;
import com.ix.r2.ruby.keyclient.interfaces.KeyServerProxy;

public class KeyServerProxyHelper {
    private static EIMKeyServerProxy eimKeyServerProxy = new EIMKeyServerProxy();

    public static KeyServerProxy getKeyServerProxy(boolean useOriginKeyClientOnce) {
        KeyServerProxy proxy;
        if (useOriginKeyClientOnce) {
            proxy = KeyClientManager.getKeyClientInstance();
        }
        else {
            proxy = eimKeyServerProxy;
        }
        return proxy;
    }
}
