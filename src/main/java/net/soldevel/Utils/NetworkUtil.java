/*
 * Reports network facts from two system services fetched once, in the static initializer, through
 * the application context. It tells whether a network is active, gives the network type name and
 * the operator name, and finds the first non-loopback IP address. MainApplication's context must
 * therefore be available before the class is first used.
 */
package net.soldevel.Utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import net.soldevel.MainApplication;

public class NetworkUtil {

    private static TelephonyManager mTelephonyManager;
    private static ConnectivityManager mConnectivityManager;

    static {
        mTelephonyManager = (TelephonyManager) MainApplication.getAppContext()
                .getSystemService(Context.TELEPHONY_SERVICE);
        mConnectivityManager = (ConnectivityManager) MainApplication.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * True whenever an active network exists; its connection state isn't checked.
     */
    public static boolean isActivityNetwork() {
        NetworkInfo activeNetwork = mConnectivityManager.getActiveNetworkInfo();
        return activeNetwork != null;
    }

    //获取ip地址
    public static String getIPAddress(boolean useIPv4) {
        try {
            for (NetworkInterface mNetworkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress mInetAddress : Collections.list(mNetworkInterface.getInetAddresses())) {
                    if (!mInetAddress.isLoopbackAddress()) {
                        String sAddr = mInetAddress.getHostAddress();
                        // A colon marks IPv6 text, since IPv4 addresses have none.
                        boolean isIPv4 = sAddr.indexOf(':') < 0;

                        if (useIPv4) {
                            if (isIPv4)
                                return sAddr;
                        } else {
                            if (!isIPv4) {
                                int delim = sAddr.indexOf('%'); // drop ip6 zone suffix
                                // Drops the zone and upper-cases the rest, so fe80::1%wlan0
                                // becomes FE80::1.
                                return delim < 0 ? sAddr.toUpperCase() : sAddr.substring(0, delim).toUpperCase();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        } // eat exceptions
        // Empty when no matching address exists or enumeration throws.
        return "";
    }

    //获取当前的运营商
    public static String getNetworkOperatorName() {
        return mTelephonyManager.getNetworkOperatorName();
    }

    //获取当前网络类型
    public static String getNetWorkMode() {
        if (!isActivityNetwork()) {
            return "";
        } else {
            // Queries the active network again and returns its type name, for example WIFI or
            // MOBILE.
            return mConnectivityManager.getActiveNetworkInfo().getTypeName();
        }
    }
}
