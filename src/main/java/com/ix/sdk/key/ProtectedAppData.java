/*
 * Holds the result of protecting an account key: the account key's public key and the protected
 * data string, both set once through Builder and not changed afterwards. It is Serializable, so
 * the object can be stored and passed back later to reBind or login, which read getProtectedData.
 */
package com.ix.sdk.key;

import com.ix.sdk.key.interfaces.KeyProxy;

import java.io.Serializable;

public class ProtectedAppData implements KeyProxy.ProtectedAppData, Serializable
{
    private static final long serialVersionUID = 7080731873018750523L;

    private String accountKeyPublicKey;
    private String protectedData;

    public String getProtectedData()
    {
        return protectedData;
    }

    /**
     * The interface's application user key is the account public key, which is null if the builder
     * never set it.
     */
    @Override
    public String getApplicationUserKey()
    {
        return accountKeyPublicKey;
    }

    protected ProtectedAppData(Builder builder)
    {
        this.accountKeyPublicKey = builder.accountKeyPublicKey;
        this.protectedData = builder.protectedData;
    }

    public static class Builder
    {
        private String accountKeyPublicKey;
        private String protectedData;

        public Builder setAccountKeyPublicKey(String accountKeyPublicKey)
        {
            this.accountKeyPublicKey = accountKeyPublicKey;
            return this;
        }

        public Builder setProtectedData(String protectedData)
        {
            this.protectedData = protectedData;
            return this;
        }

        public ProtectedAppData build()
        {
            return new ProtectedAppData(this);
        }
    }
}
