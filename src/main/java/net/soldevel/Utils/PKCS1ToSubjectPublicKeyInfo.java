/*
 * Decodes a base64 X.509 SubjectPublicKeyInfo block into an RSAPublicKey.
 */
package net.soldevel.Utils;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

public class PKCS1ToSubjectPublicKeyInfo {

    private final static String RSA = "RSA";

    /**
     * Any failure, such as bad base64, an encoding that isn't X.509, or a key that isn't RSA, is
     * logged and gives null.
     */
    public static RSAPublicKey loadPublicKey(String base64PublicKey) {
        try {
            byte[] publicKeyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT);
            X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(publicKeyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance(RSA);
            return (RSAPublicKey) keyFactory.generatePublic(publicKeySpec);
        } catch (Exception e) {
            Logger.exception(e);
            return null;
        }
    }
}
