/*
 * AES helpers that run a JDK Cipher with a caller-supplied IV, key and one of two transformations,
 * plus generators for random 16-byte IVs and 32-byte keys. Encryption failures are logged and give
 * an empty array, while decryption failures give null, so callers must check the two results
 * differently.
 */
package net.soldevel.Utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesUtil {

    /**
     * Transformation strings passed to Cipher.getInstance. CBC pads with PKCS5, so the ciphertext
     * grows to a multiple of 16 bytes; CFB has no padding and keeps the input length.
     */
    public enum AesTransformation {
        CBC("AES/CBC/PKCS5Padding"),
        CFB("AES/CFB/NoPadding");

        private String mCode;

        AesTransformation(String code) {
            mCode = code;
        }

        public String getCode() {
            return mCode;
        }
    }

    /**
     * Hex-encodes the result through ConvertUtil; when encryption fails the array is empty, so the
     * text is empty too.
     */
    public static String encryptAesString(byte[] iv, byte[] key, byte[] src, AesTransformation transformation) {
        return ConvertUtil.toHexString(encryptAES(iv, key, src, transformation));
    }

    public static byte[] encryptAES(byte[] iv, byte[] key, byte[] src, AesTransformation transformation) {
        byte[] dst = new byte[0];
        try {
            Cipher cipher = Cipher.getInstance(transformation.getCode());
            SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);

            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);
            dst = cipher.doFinal(src);
        } catch (Exception e) {
            Logger.exception(e);
        }
        return dst;
    }

    public static String decryptAesString(byte[] iv, byte[] key, byte[] src, AesTransformation transformation) {
        byte[] dst = decryptAES(iv, key, src, transformation);
        // Null means the cipher threw, for example on a wrong key length or, under CBC, bad
        // padding.
        if (dst == null) {
            return null;
        }
        return new String(dst, StandardCharsets.UTF_8);
    }

    public static byte[] decryptAES(byte[] iv, byte[] key, byte[] src, AesTransformation transformation) {
        byte[] dst = null;
        try {
            Cipher cipher = Cipher.getInstance(transformation.getCode());
            SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);

            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
            dst = cipher.doFinal(src);
        } catch (Exception e) {
            Logger.exception(e);
        }
        return dst;
    }

    /**
     * Takes bytes from SecureRandom and clears the high bit of negative ones, so every byte lies
     * in 0..127; for example -1 (0xFF) & 0x7F gives 127.
     */
    public static byte[] generateIV() {
        SecureRandom aesSeedRandom_Iv = new SecureRandom();
        byte[] seed = new byte[16];
        aesSeedRandom_Iv.nextBytes(seed);
        for (int i = 0; i < 16; i++) {
            if (seed[i] < 0) {
                seed[i] = (byte) (seed[i] & ((byte) 0x7f));
            }
        }
        return seed;
    }

    /**
     * Same rule as generateIV, but 32 bytes long, which makes an AES-256 key.
     */
    public static byte[] generateKey() {
        SecureRandom aesSeedRandom_Key = new SecureRandom();
        byte[] seed = new byte[32];
        aesSeedRandom_Key.nextBytes(seed);
        for (int i = 0; i < 32; i++) {
            if (seed[i] < 0) {
                seed[i] = (byte) (seed[i] & ((byte) 0x7f));
            }
        }
        return seed;
    }

    /**
     * Base64 with default flags, so the text is line-wrapped and ends with a newline.
     */
    public static String generateBase64Key() {
        return Base64.encodeToString(generateKey(), Base64.DEFAULT);
    }
}
