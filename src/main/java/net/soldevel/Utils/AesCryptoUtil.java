/*
 * Encrypts and decrypts with AES in CFB mode under a fresh random key and IV for each call. The
 * key, the ciphertext and the IV are packed into one byte array, with the ciphertext XOR-masked by
 * the key and the key XOR-masked by the IV. The string methods wrap the byte methods with UTF-8
 * and Base64, and they return their own input unchanged when anything throws. decrypt only reads
 * correctly the exact layout that encrypt produces.
 */
package net.soldevel.Utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 資安用途，使用XOR方式再次加解密
 */

public class AesCryptoUtil {

    private AesCryptoUtil() {}

    public static String encrypt(String plainText){
        try {
            return Base64.encodeToString(encrypt(plainText.getBytes(StandardCharsets.UTF_8)), Base64.DEFAULT);
        } catch (Exception e) {
            Logger.exception(e);
            return plainText;
        }
    }

    /**
     * Output is 32 masked key bytes, then the masked ciphertext, then the 16 IV bytes. CFB without
     * padding keeps the ciphertext the same length as the plaintext, so 5 plaintext bytes give 32
     * + 5 + 16 = 53 bytes.
     */
    public static byte[] encrypt(byte[] plainBytes) throws Exception{
        byte[] key = AesUtil.generateKey();
        byte[] iv = AesUtil.generateIV();

        SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance(AesUtil.AesTransformation.CFB.getCode());
        IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivParameterSpec);
        byte[] cipherBytes = cipher.doFinal(plainBytes);

        // The ciphertext must be masked with the key before the key itself is masked, because both
        // calls change their first array in place.
        XorTrans(cipherBytes, key);
        XorTrans(key, iv);
        byte[] result = new byte[key.length + cipherBytes.length + iv.length];
        System.arraycopy(key, 0, result, 0, key.length);
        System.arraycopy(cipherBytes, 0, result, key.length, cipherBytes.length);
        System.arraycopy(iv, 0, result, key.length + cipherBytes.length, iv.length);

        return result;
    }

    public static String decrypt(String cipherText){
        try {
            return new String(decrypt(Base64.decode(cipherText, Base64.DEFAULT)));
        } catch (Exception e) {
            Logger.exception(e);
            return cipherText;
        }
    }

    public static byte[] decrypt(byte[] cipherBytes) throws Exception{
        byte[] iv = new byte[16];
        byte[] key = new byte[32];
        // Input shorter than 48 bytes gives a negative size here and throws; the string overload
        // catches that and returns its input.
        byte[] cipher = new byte[cipherBytes.length - 32 - 16];

        System.arraycopy(cipherBytes, cipherBytes.length - 16, iv, 0, 16);
        System.arraycopy(cipherBytes, 0, key, 0, 32);
        System.arraycopy(cipherBytes, 32, cipher, 0, cipher.length);

        // Undoes the masks in reverse order. The key is restored from the IV first, because
        // removing the ciphertext mask needs the plain key.
        XorTrans(key, iv);
        XorTrans(cipher, key);

        SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
        Cipher cipherPadding = Cipher.getInstance(AesUtil.AesTransformation.CFB.getCode());
        IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
        cipherPadding.init(Cipher.DECRYPT_MODE, keySpec, ivParameterSpec);
        return cipherPadding.doFinal(cipher);
    }

    /**
     * XORs target in place with password repeated cyclically, so a 32-byte key masked by a 16-byte
     * IV uses IV bytes 0..15 twice. Applying it a second time with the same password restores the
     * target.
     */
    protected static void XorTrans(byte[] target, byte[] password) {
        int len = target.length;
        int i = 0;
        for (int j = 0; j < len; ++j) {
            if (i >= password.length) {
                i = 0;
            }
            target[j] ^= password[i];
            ++i;
        }
    }
}
