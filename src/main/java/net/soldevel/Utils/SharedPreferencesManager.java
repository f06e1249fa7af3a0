/*
 * Process-wide key-value store kept in the EncryptedSharedPreferences file "preSet", with keys
 * encrypted by AES256-SIV and values by AES256-GCM under a MasterKeys master key. initialize must
 * run before getInstance, which throws otherwise. If construction fails, the error is only printed
 * and the instance stays null. The typed put methods write through apply(). Missing keys read as
 * fixed defaults: null, an empty set, false or -1.
 */
package net.soldevel.Utils;

import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.HashSet;
import java.util.Set;

import net.soldevel.MainApplication;

public class SharedPreferencesManager {

    /**
     * Set only by initialize; it stays null if the constructor throws.
     */
    private static SharedPreferencesManager uniqueInstance;
    private static final String NAME = "preSet";
    /**
     * Every accessor reaches the file through getSharedPreferences, which returns this field.
     */
    private SharedPreferences sSharedPreferences;

    private KeyGenParameterSpec keyGenParameterSpec;
    /**
     * The alias that MasterKeys.getOrCreate returns names the Android Keystore key that encrypts
     * this file, and it is passed straight to create.
     */
    private String masterKeyAlias;

    /**
     * These key constants are instance fields, so reading them needs getInstance. Changing any
     * string value makes data saved under the old string unreachable.
     */
    public final String KEY_DEBUG_AUTO_LOGIN = "key_debug_auto_login";

    public final String KEY_PUBLIC_KEY = "key_public_key";
    public final String KEY_SERVER_ACCOUNT = "key_server_account";
    public final String KEY_SERVER_SERIALIZED_KEY_PROXY = "key_server_serialized_key_proxy";
    public final String KEY_SERVER_PROTECTED_APP_DATA = "key_server_protected_app_data";
    public final String KEY_SERVER_HOST_KEY_CRYPTO_PROVIDER = "key_server_host_key_crypto_provider";
    public final String KEY_R2_ACCOUNT = "key_r2_account";
    public final String KEY_R2_SERIALIZED_KEY_PROXY = "key_r2_serialized_key_proxy";
    public final String KEY_R2_PROTECTED_APP_DATA = "key_r2_protected_app_data";
    public final String KEY_R2_HOST_KEY_CRYPTO_PROVIDER = "key_r2_host_key_crypto_provider";
    public final String KEY_ORDER_MARK = "key_order_mark";
    public final String KEY_ENABLE_LOGIN_BIOMETRIC = "key_enable_login_biometric";
    public final String KEY_ENABLE_TRANSACTION_PASSWORD_BIOMETRIC = "key_enable_transaction_password_biometric";
    public final String KEY_ENABLE_PIN_CODE_BIOMETRIC = "key_enable_pin_code_biometric";
    public final String KEY_ENABLE_PIN_CODE_NUMBER = "key_enable_pin_code_number";
    public final String KEY_PIN_CODE = "key_pin_code";
    public final String KEY_PRIVACY_MODEL = "key_privacy_model";
    public final String KEY_WALLET_UNMASK_CREATE_COMPLETE = "key_wallet_unmask_create_complete";
    public final String KEY_WALLET_LOCK_ORDER_DIALOG_COMPLETE = "key_wallet_lock_order_dialog_complete";
    public final String KEY_EXCHANGE_LIST_UNMASK_DESCRIPTION_COMPLETE = "key_exchange_list_unmask_description_complete";
    public final String KEY_EXCHANGE_ORDER_LIST_OPTION_UNMASK_DESCRIPTION_COMPLETE = "key_exchange_order_list_option_unmask_description_complete";
    public final String KEY_EXCHANGE_ORDER_LIST_ITEM_UNMASK_DESCRIPTION_COMPLETE = "key_exchange_order_list_item_unmask_description_complete";
    public final String KEY_EXCHANGE_ORDER_UNMASK_DESCRIPTION_COMPLETE = "key_exchange_order_unmask_description_complete";
    public final String KEY_LOGIN_UNMASK_DESCRIPTION_COMPLETE = "key_login_unmask_description_complete";
    public final String KEY_RECEIVE_TYPE_UNMASK_DESCRIPTION_COMPLETE = "key_receive_type_unmask_description_complete";
    public final String KEY_QR_CODE_INFO = "key_qr_code_info";
    public final String KEY_LOGIN_PASSWORD = "key_login_password";
    public final String KEY_TRANSACTION_PASSWORD = "key_transaction_password";
    public final String KEY_LANGUAGE = "key_language";
    public final String KEY_GOOGLE_ANALYTICS_FIRST_EXECUTE = "key_google_analytics_first_execute";

    public final String KEY_LOGIN_ACCOUNT = "key_login_account";
    /**
     * These two keep string values without the "key_" prefix; data already stored under them is
     * found only by these exact strings.
     */
    public final String KEY_OLD_LOGIN_MOBILE_AREA_CODE = "login_mobile_area_code";
    public final String KEY_OLD_LOGIN_ACCOUNT = "login_mobile";
    public final String KEY_UUID = "key_uuid";

    public final String KEY_DOMAIN_INDEX = "KEY_DOMAIN_INDEX";
    public final String KEY_NOT_SHOW_COVER_AD_CURRENT_TIMESTAMP = "KEY_NOT_SHOW_COVER_AD_CURRENT_TIMESTAMP";

    /**
     * getOrCreate makes the master key on first use and reuses it after that. Either step can
     * throw GeneralSecurityException or IOException, which initialize catches.
     */
    private SharedPreferencesManager() throws GeneralSecurityException, IOException {
        keyGenParameterSpec = MasterKeys.AES256_GCM_SPEC;
        masterKeyAlias = MasterKeys.getOrCreate(keyGenParameterSpec);

        sSharedPreferences = EncryptedSharedPreferences.create(
                NAME,
                masterKeyAlias,
                MainApplication.getAppContext(),
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        );

    }

    public static SharedPreferencesManager getInstance() {
        if (uniqueInstance == null) {
            // Thrown when initialize was never called, or when it was called but construction
            // failed.
            throw new IllegalStateException("SharedPrefsManager is not initialized, call initialize() static method first");
        }
        return uniqueInstance;
    }

    /**
     * The outer check skips the lock once the instance exists, and the inner check stops a second
     * thread that waited on the lock from building another instance.
     */
    public static void initialize() {
        if (uniqueInstance == null) {
            synchronized (SharedPreferencesManager.class) {
                if (uniqueInstance == null) {
                    try {
                        uniqueInstance = new SharedPreferencesManager();
                    } catch (IOException | GeneralSecurityException e) {
                        // The failure is only printed and not rethrown, so callers learn of it
                        // only when getInstance throws.
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private SharedPreferences getSharedPreferences() {
        return sSharedPreferences;
    }

    public void putString(String key, String value) {
        // apply() writes to disk asynchronously, while later reads in this process see the new
        // value at once.
        getSharedPreferences().edit().putString(key, value).apply();
    }

    public String getString(String key) {
        return getSharedPreferences().getString(key, null);
    }

    /**
     * 先取出 Preference 紀錄的資料，再加入 set 後存入
     *
     * @param key   保存的 set key
     * @param value 新加入的值
     */
    public void addStringSet(String key, String value) {
        // The set is copied before the add, because the set returned from preferences must not be
        // modified in place. Adding an existing value leaves the set unchanged, for example {"a"}
        // plus "a" stays {"a"}.
        Set<String> set = new HashSet<>(getStringSet(key));
        set.add(value);
        getSharedPreferences().edit().putStringSet(key, set).apply();
    }

    /**
     * @param key  保存的 set key
     * @param set  要保存的 set
     */
    public void putStringSet(String key, Set<String> set) {
        getSharedPreferences().edit().putStringSet(key, set).apply();
    }

    public Set<String> getStringSet(String key) {
        // A missing key returns a new empty HashSet, so addStringSet can copy it without a null
        // check.
        return getSharedPreferences().getStringSet(key, new HashSet<>());
    }

    public void putBoolean(String key, boolean value) {
        getSharedPreferences().edit().putBoolean(key, value).apply();
    }

    public boolean getBoolean(String key) {
        // A key that was never written reads as false, the same as a stored false.
        return getSharedPreferences().getBoolean(key, false);
    }

    public void reverseBoolean(String key) {
        // A missing key reads as false and is therefore stored as true. The read and the write are
        // two separate steps.
        getSharedPreferences().edit().putBoolean(key, !getBoolean(key)).apply();
    }

    public void putInt(String key, int value) {
        getSharedPreferences().edit().putInt(key, value).apply();
    }

    public int getInt(String key) {
        // A stored -1 and a missing key give the same result.
        return getSharedPreferences().getInt(key, -1);
    }

    public void putLong(String key, long value) {
        getSharedPreferences().edit().putLong(key, value).apply();
    }

    public long getLong(String key) {
        // NULL_RESOURCE (-1) is widened to -1L, so a missing key reads as -1.
        return getSharedPreferences().getLong(key, ResourceUtil.NULL_RESOURCE);
    }

    public void remove(String... keys) {
        for (String key : keys) {
            // Each key gets its own edit and apply, and calling with no keys does nothing.
            getSharedPreferences().edit().remove(key).apply();
        }
    }

    public void removeAll() {
        // Clears every entry in this file, including the login account, UUID and flag values.
        getSharedPreferences().edit().clear().apply();
    }
}
