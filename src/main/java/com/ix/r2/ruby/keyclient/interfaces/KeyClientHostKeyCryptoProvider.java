/*
 * Adds to the host-key crypto hook a way to get an ECCryptoProvider for an Android Context.
 */
package com.ix.r2.ruby.keyclient.interfaces;

import android.content.Context;

import com.ix.sdk.key.interfaces.HostKeyCryptoProviderHook;

public interface KeyClientHostKeyCryptoProvider extends HostKeyCryptoProviderHook
{
    public ECCryptoProvider getECCryptoProvider(Context aContext);
}
