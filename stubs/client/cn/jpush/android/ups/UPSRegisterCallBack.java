/*
 * Stand-in for the push service client's cn.jpush.android.ups.UPSRegisterCallBack.
 */
package cn.jpush.android.ups;

public interface UPSRegisterCallBack {
    void onResult(TokenResult tokenResult);
}
