/*
 * Encrypts and decrypts strings with AES in CFB mode. The key is derived from the stored login
 * account, with a separate key for transaction passwords. Output is the hex of a random 16-byte IV
 * followed by the hex of the encrypted bytes, and decryption splits it back at 32 hex characters.
 * The key is re-read from preferences on every call, so a value decrypts correctly only while the
 * same login account is stored.
 */
package net.soldevel.Utils;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

public class VariantAesCryptUtil {

    private static final int IV_LENGTH = 16;
    private static final String ZERO = "0";
    private static final int KEY_LENGTH = 32;
    private static final String CONFUSION_SPY = "goubao";
    private static final int PHONE_LENGTH = 13;
    private static final String TRANSACTION_PASSWORD_KEY = "_transpass";

    public static String encrypt(String value) {
        // A fresh random IV on each call makes equal inputs encrypt to different strings.
        byte[] iv = new byte[IV_LENGTH];
        SecureRandom secureRandom = new SecureRandom();
        secureRandom.nextBytes(iv);

        return ConvertUtil.toHexString(iv) + ConvertUtil.toHexString(AesUtil.encryptAES(
                iv,
                getKey(),
                value.getBytes(),
                AesUtil.AesTransformation.CFB));
    }

    public static String transactionPasswordEncrypt(String value) {
        byte[] iv = new byte[IV_LENGTH];
        SecureRandom secureRandom = new SecureRandom();
        secureRandom.nextBytes(iv);

        return ConvertUtil.toHexString(iv) + ConvertUtil.toHexString(AesUtil.encryptAES(
                iv,
                getTransactionPasswordKey(),
                value.getBytes(),
                AesUtil.AesTransformation.CFB));
    }

    public static String decrypt(String value) {
        // The first 32 hex characters hold the 16-byte IV, and the rest is the ciphertext.
        byte[] iv = ConvertUtil.toByte(value.substring(0, IV_LENGTH * 2));
        byte[] data = ConvertUtil.toByte(value.substring(IV_LENGTH * 2));

        return new String(AesUtil.decryptAES(iv,
                getKey(),
                data,
                AesUtil.AesTransformation.CFB), StandardCharsets.UTF_8);
    }

    public static String transactionPasswordDecrypt(String value) {
        byte[] iv = ConvertUtil.toByte(value.substring(0, IV_LENGTH * 2));
        byte[] data = ConvertUtil.toByte(value.substring(IV_LENGTH * 2));

        return new String(AesUtil.decryptAES(iv,
                getTransactionPasswordKey(),
                data,
                AesUtil.AesTransformation.CFB), StandardCharsets.UTF_8);
    }

    /**
     * A 13-character account is rearranged into its last seven characters, then CONFUSION_SPY,
     * then its first six. For example, ABCDEFGHIJKLM becomes GHIJKLM + CONFUSION_SPY + ABCDEF, 19
     * characters, which fillZero pads with 13 zeros to 32. Any other length is only padded.
     */
    private static byte[] getKey() {
        String account = SharedPreferencesManager.getInstance().getString("key_login_account");

        if (account.length() != PHONE_LENGTH) {
            return fillZero(account).getBytes();
        } else {
            return fillZero(account.substring(6) + CONFUSION_SPY + account.substring(0, 6)).getBytes();
        }
    }

    private static byte[] getTransactionPasswordKey() {
        String account = SharedPreferencesManager.getInstance().getString("key_login_account");
        // The suffix makes this key differ from getKey's for the same account; after adding it,
        // the 13-character branch is taken only for a 3-character account.
        account += TRANSACTION_PASSWORD_KEY;

        if (account.length() != PHONE_LENGTH) {
            return fillZero(account).getBytes();
        } else {
            return fillZero(account.substring(6) + CONFUSION_SPY + account.substring(0, 6)).getBytes();
        }
    }

    /**
     * Appends "0" until the byte length reaches 32; longer input is returned unchanged, so the key
     * length is not capped.
     */
    private static String fillZero(String value) {
        StringBuilder sb = new StringBuilder(value);
        while (sb.toString().getBytes().length < KEY_LENGTH) {
            sb.append(ZERO);
        }

        return sb.toString();
    }
}
