package com.ix.sdk.util;

import com.ix.r2.ruby.keyclient.util.LogUtils;
import com.ix.sdk.key.interfaces.KeyProxy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.util.Arrays;

import org.spongycastle.asn1.ASN1EncodableVector;
import org.spongycastle.asn1.ASN1Integer;
import org.spongycastle.asn1.DEROutputStream;
import org.spongycastle.asn1.DERSequence;
import org.spongycastle.jce.ECNamedCurveTable;
import org.spongycastle.jce.interfaces.ECPublicKey;
import org.spongycastle.jce.spec.ECNamedCurveParameterSpec;
import org.spongycastle.jce.spec.ECParameterSpec;
import org.spongycastle.jce.spec.ECPrivateKeySpec;
import org.spongycastle.jce.spec.ECPublicKeySpec;

/**
 * Hex, key and signature helpers; the key methods use secp256k1 through the "SC" provider.
 */
public class DataUtil {

    private static final String logTag = LogUtils.getTagPrefix() + DataUtil.class.getSimpleName();

    /**
     * method toHexString
     *      serialize the object and convert the bytes to a hex String
     * @param obj Object
     * @return hex string, or null if serialization fails
     */
    public static String toHexString(KeyProxy.ProtectedAppData obj) {
        // Any write error, including an obj that is not Serializable, returns null.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            ObjectOutputStream os = new ObjectOutputStream(bos);
            os.writeObject(obj);
        } catch (Exception e) {
            LogUtils.e(logTag, "ProtectedAppData toHexString exception: " + e.toString());
            return null;
        }
        return bytesToHexString(bos.toByteArray());
    }

    protected static final char[] hexArray = "0123456789abcdef".toCharArray();

    /**
     * method bytesToHexString:
     *      convert byte[] to string
     * @param bytes
     * @return lower-case hex string, or "" if bytes is null
     */
    public static String bytesToHexString(byte[] bytes) {
        if (bytes == null)
            return "";

        char[] hexChars = new char[bytes.length * 2];
        int v;
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking to 0..255 keeps negative bytes valid as indexes; e.g. -1 becomes 0xFF, which
            // gives "ff".
            v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * method is hex string ：
     * 1. a character counts as hex only if it is 0-9, a-f or A-F.
     * 2. if a String contains, say, letter 'g', it is not treated as hex string
     * 3. return false if hexStr is null
     *
     * @param hexStr
     */
    public static boolean isHexString(String hexStr) {
        if (hexStr == null) {
            return false;
        }
        // An empty string counts as hex.
        final int N = hexStr.length();
        for (int i = 0; i < N; ++i) {
            final char c = hexStr.charAt(i);
            final int v = hexCharToValue(c);
            if (v < 0 || v >= 16 || (c > '9' && c < 'A')) {
                return false;
            }
        }
        return true;
    }

    /**
     * method hexStringToBytes
     *
     * @param hexString
     */
    public static byte[] hexStringToBytes(String hexString) {
        // hexString must not be null. An odd trailing character is ignored, e.g. "abc" gives the
        // single byte 0xab.
        final int N = hexString.length() / 2;
        byte[] buffer = new byte[N];
        for (int i = 0; i < N; ++i) {
            final char c0 = hexString.charAt(i * 2);
            final char c1 = hexString.charAt(i * 2 + 1);
            buffer[i] = (byte) ((hexCharToValue(c0) << 4) + hexCharToValue(c1));
        }
        return buffer;
    }

    // Like hexStringToBytes, but prepends a zero byte when the first byte has its high bit set.
    public static byte[] hexStringToSignPaddingBytes(String hexString) {
        // hexString must be non-empty. A first digit of 8 or more means the top bit is set, so a
        // zero byte is prepended and the result read as two's complement stays positive; e.g. "80"
        // gives {0x00, 0x80}.
        int N = hexString.length() / 2;
        int overflow = 0;
        int v = hexCharToValue(hexString.charAt(0));
        if (v >= 8) {
            overflow = 1;
            N ++;
        }

        byte[] buffer = new byte[N];
        if (overflow == 1)
            buffer[0] = 0;

        // Loops over the input digit pairs only; with padding, every byte shifts one place to the
        // right.
        for (int i = 0; i < (N - overflow); ++i) {
            final char c0 = hexString.charAt(i * 2);
            final char c1 = hexString.charAt(i * 2 + 1);
            if (overflow == 1) {
                buffer[i + 1] = (byte) ((hexCharToValue(c0) << 4) + hexCharToValue(c1));
            } else {
                buffer[i] = (byte) ((hexCharToValue(c0) << 4) + hexCharToValue(c1));
            }
        }
        return buffer;
    }


    /**
     * Loads a secp256k1 private key from its raw bytes.
     */
    public static PrivateKey loadPrivateKey(byte[] bytes) throws Exception {
        ECNamedCurveParameterSpec spec = ECNamedCurveTable.getParameterSpec("secp256k1");
        BigInteger x = new BigInteger(bytes);
        ECPrivateKeySpec keySpec = new ECPrivateKeySpec(x, spec);
        // Needs a provider registered as "SC", otherwise getInstance throws.
        KeyFactory kf = KeyFactory.getInstance("ECDH", "SC");
        PrivateKey privateKey = kf.generatePrivate(keySpec);
        return privateKey;
    }

    /**
     * Method generateECPublicKey
     *      Generate public key by the raw bytes[].
     * @param bytes
     */
    public static ECPublicKey generateECPublicKey(byte[] bytes) throws Exception {
        ECParameterSpec spec = ECNamedCurveTable.getParameterSpec("secp256k1");
        // bytes must be an encoded point, such as 33 bytes compressed or 65 bytes uncompressed;
        // other input makes decodePoint throw.
        final org.spongycastle.math.ec.ECPoint point = spec.getCurve().decodePoint(bytes);
        ECPublicKeySpec keySpec = new ECPublicKeySpec(point, (ECParameterSpec) spec);
        KeyFactory kf = KeyFactory.getInstance("ECDH", "SC");
        return (ECPublicKey)kf.generatePublic(keySpec);
    }

    /**
     * Splits raw r||s in half, e.g. 64 bytes into a 32-byte r and a 32-byte s, reads both as
     * unsigned and writes DER SEQUENCE { INTEGER r, INTEGER s }. Returns null if writing fails.
     */
    public static byte[] convertToDER(byte[] signBytes) {
        byte[] rBytes = Arrays.copyOfRange(signBytes, 0, signBytes.length / 2);
        byte[] sBytes = Arrays.copyOfRange(signBytes, signBytes.length / 2, signBytes.length);

        ByteArrayOutputStream bos = new ByteArrayOutputStream();;
        DEROutputStream dos = new DEROutputStream(bos);
        ASN1EncodableVector signatory = new ASN1EncodableVector();

        ASN1Integer rInt = new ASN1Integer(new BigInteger(1, rBytes));
        ASN1Integer sInt = new ASN1Integer(new BigInteger(1, sBytes));
        signatory.add(rInt);
        signatory.add(sInt);
        try {
            dos.writeObject(new DERSequence(signatory));
            return bos.toByteArray();
        } catch (IOException e) {
            e.getStackTrace();
            return null;
        }
    }

    /**
     * method hexCharToValue: convert hex Char to value
     * @param ch
     */
    private static int hexCharToValue(final char ch) {
        // 0 -> 0x00 0 ~ 9 index: 0 ~9
        // A -> 0x41 A ~ Z index: 10 ~ 35
        // a -> 0x61 a ~ z index: 10 ~ 35
        if (ch >= 0x41 && ch < 0x61) {
            // Case-insensitive: 'F' and 'f' both give 15, while 'g' or 'G' gives 16, which
            // isHexString treats as not hex.
            return ch - 0x41 + 10;
        } else if (ch >= 0x61) {
            return ch - 0x61 + 10;
        }
        return ch - 0x30;
    }
}
