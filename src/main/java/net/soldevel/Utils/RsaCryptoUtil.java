/*
 * RSA helpers for generating a key pair, encrypting with a public key and decrypting with a
 * private key under PKCS#1 v1.5 padding. One RSA block carries only a limited amount of plaintext,
 * so encrypt cuts the UTF-8 bytes into 245-byte chunks and joins each block's ciphertext before
 * Base64-encoding the result. decrypt reverses this by Base64-decoding and cutting the bytes into
 * 256-byte blocks. Both chunk sizes match DEFAULT_KEY_SIZE.
 */
package net.soldevel.Utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import javax.crypto.Cipher;

public class RsaCryptoUtil {

    public static final String RSA = "RSA";
    public static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";
    public static final int DEFAULT_KEY_SIZE = 2048;
    /**
     * 2048 bits is a 256-byte modulus, and PKCS#1 v1.5 padding takes 11 bytes, which leaves 245
     * bytes of plaintext per block.
     */
    public static final int ENCRYPT_BUFFER_SIZE = 245;
    /**
     * Each ciphertext block from a 2048-bit key is exactly 256 bytes, so ciphertext made with any
     * other key size would be cut at the wrong boundaries.
     */
    public static final int DECRYPT_BUFFER_SIZE = 256;

    /**
     * keySize is passed through unchanged; only DEFAULT_KEY_SIZE matches the buffer sizes used by
     * encrypt and decrypt. Returns null when no RSA provider is available.
     */
    public static KeyPair generateRSAKeyPair(int keySize) {
        try {
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(RSA);
            keyPairGenerator.initialize(keySize);
            return keyPairGenerator.genKeyPair();
        } catch (NoSuchAlgorithmException e) {
            Logger.exception(e);
            return null;
        }
    }

    /**
     * 使用 RSA 公鑰加密
     *
     * @param plainText 傳送的資料
     * @param publicKey 公鑰
     * @return 加密後的資料
     */
    public static String encrypt(String plainText, RSAPublicKey publicKey) {
        try {
            //RSA，PKCS#1 padding
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            byte[] data = plainText.getBytes(StandardCharsets.UTF_8);
            int inputLen = data.length;
            int offSet = 0;
            byte[] byteCache;
            byte[] encryptedData = new byte[0];
            // 對資料分段加密
            while (inputLen - offSet > 0) {
                // Example: 600 bytes are encrypted as chunks of 245, 245 and 110 bytes, giving
                // three 256-byte blocks and 768 bytes of output. Empty text skips the loop, so
                // zero bytes are encoded.
                if (inputLen - offSet > ENCRYPT_BUFFER_SIZE) {
                    // 加密一部分資料
                    byteCache = cipher.doFinal(data, offSet, ENCRYPT_BUFFER_SIZE);
                    offSet += ENCRYPT_BUFFER_SIZE;
                } else {
                    // 加密資料
                    byteCache = cipher.doFinal(data, offSet, inputLen - offSet);
                    offSet = inputLen;
                }
                // 累積加密資料
                encryptedData = Arrays.copyOf(encryptedData, encryptedData.length + byteCache.length);
                // Copies the new block into the tail that Arrays.copyOf just opened, so the array
                // grows by one block on each pass.
                System.arraycopy(byteCache, 0, encryptedData, encryptedData.length - byteCache.length, byteCache.length);
            }
            // 最終加密資料轉為 BASE64 字串
            return Base64.encodeToString(encryptedData, Base64.DEFAULT);
        } catch (Exception e) {
            // Any failure, including a null key, is logged and turned into a null result.
            Logger.exception(e);
            return null;
        }
    }

    /**
     * 使用 RSA 私鑰解密
     *
     * @param encryptedText 加密後的資料
     * @param privateKey    私鑰
     * @return 解密後的資料
     */
    public static String decrypt(String encryptedText, RSAPrivateKey privateKey) {
        try {
            //RSA，PKCS#1 padding
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            // Base64.DEFAULT decoding accepts the line breaks that encode's DEFAULT flag inserts
            // into its output.
            byte[] data = Base64.decode(encryptedText.getBytes(), Base64.DEFAULT);
            int inputLen = data.length;
            int offSet = 0;
            byte[] byteCache;
            byte[] decryptedData = new byte[0];
            // 對資料分段解密
            while (inputLen - offSet > 0) {
                // Example: 768 decoded bytes become three 256-byte blocks; a final block of
                // exactly 256 bytes takes the else branch.
                if (inputLen - offSet > DECRYPT_BUFFER_SIZE) {
                    // 解密一部分資料
                    byteCache = cipher.doFinal(data, offSet, DECRYPT_BUFFER_SIZE);
                    offSet += DECRYPT_BUFFER_SIZE;
                } else {
                    // 解密資料
                    byteCache = cipher.doFinal(data, offSet, inputLen - offSet);
                    offSet = inputLen;
                }
                // 累積解密資料
                decryptedData = Arrays.copyOf(decryptedData, decryptedData.length + byteCache.length);
                System.arraycopy(byteCache, 0, decryptedData, decryptedData.length - byteCache.length, byteCache.length);
            }
            // The joined plaintext bytes are decoded with the platform default charset.
            return new String(decryptedData);
        } catch (Exception e) {
            Logger.exception(e);
            // Unlike encrypt, a failure here returns the input text unchanged rather than null.
            return encryptedText;
        }
    }
}
