/*
 * Declares the client API for a key device, extending the KeyServerProxy session contract with
 * device discovery, connection, secure bind and secure login. The Reason codes include Bluetooth
 * connection failures. Outcomes come back through the nested callback interfaces, with failures as
 * int codes. Bind and login data are named by the string constants declared here. Host-key and EC
 * crypto providers are supplied and read back through the setter and getters at the end.
 */
package com.ix.r2.ruby.keyclient.interfaces;

import android.content.Context;
import android.os.Bundle;

import com.ix.r2.ruby.keyclient.impl.AccountKeySecretTuple;

public interface KeyClient extends KeyServerProxy
{

    /**
     * Failure codes are grouped by range: 0 is success, 1-3 general, 10-15 Bluetooth connection,
     * 20-34 bind, 40-57 login and 61-62 local crypto. The values 4-9, 16-19, 35-39 and 58-60 are
     * unassigned. Every value is distinct. A name need not carry its range's prefix:
     * FAIL_GEN_USER_KEY_RESERVE is 32 and FAIL_NO_HOST_KEY_PROVIDER is 49. These codes are
     * separate from the KeyServerProxy.Error enum, whose codes are negative or 103 and above.
     */
    interface Reason
    {
        public static final int SUCCESS = 0;

        //general error
        public static final int FAIL_INVALID_ARGUMENT = 1;
        public static final int FAIL_GENERIC_SE_COMMAND = 2;
        public static final int FAIL_GENERIC_ERROR = 3;

        //bluetooth connection error
        public static final int FAIL_BLE_CONNECTION = 10;

        public static final int FAIL_SERVICE_DISCOVER = 11;
        public static final int FAIL_READ_CHARACTERISTICS = 12;
        public static final int FAIL_WRITE_CHARACTERISTICS = 13;
        public static final int FAIL_DISCONNECT = 14;
        public static final int FAIL_CANCEL_CONNECT = 15;

        // Bind error reason
        public final static int FAIL_BIND = 20;
        public final static int FAIL_BIND_DISCONNECT = 21;
        public final static int FAIL_BIND_BOND_TIMEOUT = 22;
        public final static int FAIL_BIND_INCORRECT_OTP = 23;
        public final static int FAIL_BIND_INCORRECT_STATE = 24;
        public final static int FAIL_BIND_INCORRECT_DATA = 25;
        public final static int FAIL_BIND_GET_MODE_STATE = 26;
        public final static int FAIL_BIND_LOCAL_HOST_KEY_GET = 27;
        public final static int FAIL_BIND_GET_HOST_KEY = 28;
        public final static int FAIL_BIND_SERVICE_KEY_SET = 29;
        public final static int FAIL_BIND_HOST_KEY_WRITE = 30;
        public final static int FAIL_BIND_GEN_USER_KEY = 31;
        public final static int FAIL_GEN_USER_KEY_RESERVE = 32;
        public final static int FAIL_BIND_NULL_SERVICE_CREDENTIAL = 33;
        public final static int FAIL_BIND_MODE_STATE_CHANGE = 34;

        // login error reason
        public final static int FAIL_LOGIN = 40;
        public final static int FAIL_LOGIN_DISCONNECT = 41;
        public final static int FAIL_LOGIN_INCORRECT_STATE = 42;
        public final static int FAIL_LOGIN_INCORRECT_DATA = 43;
        public final static int FAIL_LOGIN_GET_USER_PUBLIC_KEY = 44;
        public final static int FAIL_LOGIN_GET_SE_PUBLIC_KEY = 45;
        public final static int FAIL_LOGIN_GET_HOST_PUBLIC_KEY = 46;
        public final static int FAIL_LOGIN_ESTABLISH_SESSION = 47;
        public final static int FAIL_LOGIN_ESTABLISH_SESSION_NOT_SUPPORT = 48;
        public final static int FAIL_NO_HOST_KEY_PROVIDER = 49;
        public final static int FAIL_LOGIN_DERIVE_SHARED_SECRET = 50;
        public final static int FAIL_LOGIN_ENCRYPT_ECDH_ACCOUNT_KEY = 51;
        public final static int FAIL_LOGIN_ENCRYPT_ACCOUNT_KEY = 52;
        public final static int FAIL_HOST_PUBLIC_KEY_MISMATCHED = 53;
        public final static int FAIL_LOGIN_MODE_STATE_CHANGE = 54;
        public final static int FAIL_LOGIN_PREAMBLE_CHECK_ERROR = 55;
        public final static int FAIL_LOGIN_MACTAG_CHECK_ERROR = 56;
        public final static int FAIL_LOGIN_AUTHENTIC_R2_KEY_CHECK = 57;

        // local errors
        public static final int FAIL_LOCAL_CRYPTO_AES = 61;
        public static final int FAIL_LOCAL_CRYPTO_DERIVE_FULL_SHARED_SECRET = 62;
    }

    /**
     * A discovered device, as handed to onDiscovered and accepted by connect(Context, KeyDevice,
     * ...). getDeviceObject returns an untyped Object, so a caller must know the concrete type
     * before casting.
     */
    interface KeyDevice
    {
        String getKey();

        String getName();

        Object getDeviceObject();
    }

    /**
     * It reports discovery start, each found device and the finish. It can be passed to
     * registerDiscoveryCallback or directly to startDiscovery.
     */
    interface DiscoveryCallback
    {
        void onDiscoverStart();

        void onDiscoverFinished();

        void onDiscovered(KeyDevice keyDevice);
    }

    interface ConnectCallback
    {
        void onConnected();

        void onDisconnected();

        /**
         * The failure arrives as a plain int rather than as a KeyServerProxy.Error value.
         */
        void onConnectFail(int aErrorReason);
    }

    /**
     * Success delivers the bind information as a Bundle. Its failure method has the same signature
     * as SecureBindCallback.onBindFail, so one class implementing both interfaces satisfies both
     * with a single onBindFail(int).
     */
    interface RequestBindInfoCallback
    {
        void onRequestSuccess(Bundle aDataBundle);

        void onBindFail(int aErrorReason);
    }

    interface SecureBindCallback
    {
        void onBindSuccess(String aIX);

        void onBindFail(int aErrorReason);
    }

    /**
     * It has only a success method; failure is visible only through resetBind's boolean return.
     */
    interface ResetBindCallback
    {
        void onResetBindSuccess();
    }

    interface SecureLoginCallback
    {
        void onLoginSuccess();
        void onLoginFail(int aErrorReason);
        /**
         * This method receives an AccountKeySecretTuple rather than a plain success signal, the
         * same type that KeyServerProxy.PairingCallback.onPairingDone delivers.
         */
        void onNewSetup(AccountKeySecretTuple aAccountKeySecretTuple);
    }

    /**
     * Each string key's value equals its own name, so every key is distinct and the BIND_DATA_ and
     * LOGIN_DATA_ groups never share a value.
     */
    public static final String BIND_DATA_SERVICE_KEY                    = "BIND_DATA_SERVICE_KEY";
    public static final String BIND_DATA_SE_KEY                         = "BIND_DATA_SE_KEY";
    public static final String BIND_DATA_HOST_KEY                       = "BIND_DATA_HOST_KEY";
    public static final String BIND_DATA_SE_STATE                       = "BIND_DATA_SE_STATE";
    public static final String BIND_DATA_PLAIN_USER_KEY_PAIR            = "BIND_DATA_PLAIN_USER_KEY_PAIR";
    public static final String BIND_DATA_ENCRYPTED_USER_KEY_PAIR        = "BIND_DATA_ENCRYPTED_USER_KEY_PAIR";
    public static final String BIND_DATA_USER_KEY_RESERVED              = "BIND_DATA_USER_KEY_RESERVED";
    public static final String BIND_DATA_USER_KEY                       = "BIND_DATA_USER_KEY";

    public static final String LOGIN_DATA_IX_ACCOUNT_KEY                = "LOGIN_DATA_IX_ACCOUNT_KEY";
    public static final String LOGIN_DATA_IX_ACCOUNT_KEY_TUPLE          = "LOGIN_DATA_IX_ACCOUNT_KEY_TUPLE";
    public static final String LOGIN_DATA_HOST_KEY                      = "LOGIN_DATA_HOST_KEY";
    public static final String LOGIN_DATA_CHECK_R2_AUTH                 = "LOGIN_DATA_CHECK_R2_AUTH";
    public static final String LOGIN_DATA_CHECK_R2_AUTH_DATA            = "LOGIN_DATA_CHECK_R2_AUTH_DATA";
    public static final String LOGIN_DATA_SE_PUBLIC_KEY                 = "LOGIN_DATA_SE_PUBLIC_KEY";

    public void registerDiscoveryCallback(DiscoveryCallback aDiscoveryCallback);

    public void unregisterDiscoveryCallback();

    public boolean startDiscovery(DiscoveryCallback aDiscoveryCallback);

    public boolean stopDiscovery();

    public void registerConnectCallback(ConnectCallback aConnectCallback);

    /**
     * It takes the callback to remove, whereas unregisterDiscoveryCallback takes no argument.
     */
    public void unregisterConnectCallback(ConnectCallback aConnectCallback);

    /**
     * One overload takes a KeyDevice from discovery and the other takes a device address string.
     * Both report through ConnectCallback and return a boolean.
     */
    public boolean connect(Context aContext, KeyDevice aDevice, ConnectCallback aConnectCallback);

    /**
     * @param aContext
     *      Context to do the connection
     * @param aAddress
     *      Address of key device
     * @param aConnectCallback
     *      Connection callback
     */
    public boolean connect(Context aContext, String aAddress, ConnectCallback aConnectCallback);

    public boolean disconnect();

    /**
     * Stop current connection
     * @param aCallback switch key procedure callback
     */
    public void stopConnect(OnSwitchKeyCallback aCallback);

    public int getLastSECmd();

    public int getLastError();

    public int getLastSEError();

    /* Secure bind related methods */
    public void requestBindInfo(RequestBindInfoCallback aBindInfoCallback);

    public void secureBind(Bundle aBindInfo, SecureBindCallback aSecureBindCallback);

    public boolean resetBind(ResetBindCallback aResetBindCallback);

    /* Secure bind related methods*/

    /* Secure Login related methods */
    @Override
    public boolean isLogin();

    public boolean secureLogin(Bundle aLoginInfo, SecureLoginCallback aSecureLoginCallback);

    public SecurityKey getSecurityKey();
    /* Secure Login related methods */

    public void setHostKeyCryptoProvider(KeyClientHostKeyCryptoProvider aHostKeyProvider);

    public KeyClientHostKeyCryptoProvider getHostKeyCryptoProvider();

    /**
     * An implementation must provide this as well as the no-argument getECCryptoProvider()
     * inherited from KeyServerProxy. KeyClientHostKeyCryptoProvider declares a third variant that
     * takes a Context.
     */
    public ECCryptoProvider getCachedECCryptoProvider();

    public boolean isConnected();

}
