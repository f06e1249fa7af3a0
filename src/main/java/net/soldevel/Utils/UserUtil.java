/*
 * Keeps the record of who is logged in. It reads and writes the last account in
 * SharedPreferencesManager, loads login and member responses into GlobalVars, and derives display
 * values such as the first receiving account's name from GlobalVars. loginValidResponse is the
 * write side whose stored values getLastLoginAccount later reads.
 */
package net.soldevel.Utils;

import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

import net.soldevel.MainApplication;
import net.soldevel.presenter.entities.MemberInfo;
import net.soldevel.presenter.entities.MemberLogin;
import net.soldevel.presenter.entities.QRCode;

public class UserUtil {

    /**
     * A stored area code means the last login was by mobile, so the account is the area code
     * followed by the number; otherwise the stored login account is used. A null or empty result
     * becomes "".
     */
    public static String getLastLoginAccount() {
        String account;

        if (TextUtils.isEmpty(SharedPreferencesManager.getInstance().getString("login_mobile_area_code"))) {
            account = SharedPreferencesManager.getInstance().getString("key_login_account");
        } else {
            account = SharedPreferencesManager.getInstance().getString("login_mobile_area_code")
                    + SharedPreferencesManager.getInstance().getString("login_mobile");
        }

        return TextUtils.isEmpty(account) ? "" : account;
    }

    /**
     * Logging in as a different account wipes the stored preferences and then turns both biometric
     * switches off, so those settings do not carry over; logging in again as the same account
     * keeps them. The mobile fields are blanked afterwards, so getLastLoginAccount then returns
     * mail. mail must not be null, and o must be a MemberLogin.
     */
    public static void loginValidResponse(Object o, String mail) {
        GlobalVars.setAvatarBitmap(null);

        if (!mail.equals(SharedPreferencesManager.getInstance().getString("key_login_account"))) {
            SharedPreferencesManager.getInstance().removeAll();
            SharedPreferencesManager.getInstance().putBoolean("key_enable_login_biometric", false);
            SharedPreferencesManager.getInstance().putBoolean("key_enable_transaction_password_biometric", false);
        }

        GlobalVars.setMemberLogin((MemberLogin) o);
        GlobalVars.setIsLogin(true);

        SharedPreferencesManager.getInstance().putString("key_login_account", mail);
        SharedPreferencesManager.getInstance().putString("login_mobile_area_code", "");
        SharedPreferencesManager.getInstance().putString("login_mobile", "");
    }

    public static void memberInfoValidResponse(Object o)
    {
        GlobalVars.setMemberInfo((MemberInfo)o);
    }

    /**
     * Creates the id only when none is stored; later calls keep the existing value.
     */
    public static void initUUID()
    {
        if (TextUtils.isEmpty(SharedPreferencesManager.getInstance().getString("key_uuid")))
            SharedPreferencesManager.getInstance().putString("key_uuid", UUID.randomUUID().toString());
    }

    /**
     * Priority order: the bank user name, then the first QR code's name, then the real name.
     */
    public static String getFirstReceiveTypeUserName() {
        if (GlobalVars.hasBank()) {
            return GlobalVars.getBank().getUsername();
        } else if (GlobalVars.hasQrCode()) {
            return ((QRCode) GlobalVars.getQRCodes().get(0)).getName();
        } else {
            return GlobalVars.getRealName();
        }
    }

    public static String getRealName() {
        return GlobalVars.getRealName();
    }

    public static int getApprovedReceiveTypeCount() {
        return GlobalVars.getBanks().size() + GlobalVars.getApprovedQrCodes().size();
    }

    /**
     * Reads ANDROID_ID through the application context and maps null or empty to "".
     */
    public static String getDeviceId() {
        String value = Settings.Secure.getString(
                MainApplication.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        return TextUtils.isEmpty(value) ? "" : value;
    }

    /**
     * Returns the same value as getRealName.
     */
    public static String getLoginMethod() {
        return GlobalVars.getRealName();
    }
}
