/*
 * Declares a hook to store and read host key info as a string per Context.
 */
package com.ix.sdk.key.interfaces;

import android.content.Context;

public interface HostKeyCryptoProviderHook {
    void setHostKeyInfo (Context context, String hostKeyInfo);
    String getHostKeyInfo (Context context);
}
