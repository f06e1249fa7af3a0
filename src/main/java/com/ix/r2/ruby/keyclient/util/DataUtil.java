/*
 * Converts between bytes and lowercase hex text, builds secp256k1 keys through the SpongyCastle
 * "SC" provider, and re-encodes signatures as DER. The hex parsers feed the key loaders:
 * hexStringToSignPaddingBytes keeps a leading zero byte, so the signed BigInteger in
 * loadPrivateKey stays positive. convertToDER turns a raw r‖s signature into an ASN.1 SEQUENCE of
 * two INTEGERs. testKeyPair checks that a public key is the one derived from a private key, and
 * logs its failures through LogUtils under logTag instead of throwing them.
 */
package com.ix.r2.ruby.keyclient.util;

import com.ix.r2.ruby.keyclient.impl.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.util.Arrays;

import org.spongycastle.asn1.ASN1EncodableVector;
import org.spongycastle.asn1.ASN1Integer;
import org.spongycastle.asn1.DEROutputStream;
import org.spongycastle.asn1.DERSequence;
import org.spongycastle.jce.ECNamedCurveTable;
import org.spongycastle.jce.interfaces.ECPrivateKey;
import org.spongycastle.jce.interfaces.ECPublicKey;
import org.spongycastle.jce.spec.ECNamedCurveParameterSpec;
import org.spongycastle.jce.spec.ECParameterSpec;
import org.spongycastle.jce.spec.ECPrivateKeySpec;
import org.spongycastle.jce.spec.ECPublicKeySpec;

public class DataUtil {
    /**
     * Built once when the class loads, so a prefix set later through LogUtils.setTagPrefix does
     * not reach this tag.
     */
    private static final  String logTag = LogUtils.getTagPrefix() + DataUtil.class.getSimpleName();
    /**
     * The digits are lowercase, so bytesToHexString never emits 'A'–'F'.
     */
    protected static final char[] hexArray = "0123456789abcdef".toCharArray();

    /**
     * Null gives "" instead of throwing. Each byte becomes two chars, high nibble first: 0xA5
     * gives v=165, 165>>>4=10 → 'a' and 165&0x0F=5 → '5', so the output is "a5".
     */
    public static String bytesToHexString(byte[] inData) {
        if (inData == null) {
            return "";
        }
        char[] hexChars = new char[inData.length * 2];
        int v;
        for (int j = 0; j < inData.length; j++) {
            // Masking undoes sign extension; without it 0xA5 would be -91 and the shifted value
            // could not index hexArray.
            v = inData[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Reads chars in pairs, so an odd trailing char is dropped ("abc" → one byte 0xab) and ""
     * gives an empty array. Letters are accepted in either case.
     */
    public static byte[] hexStringToBytes(String hexString) {
        int hexStringLength = hexString.length() / 2;
        byte[] bytes = new byte[hexStringLength];
        char hexHigh;
        char hexLow;
        for (int i = 0; i < hexStringLength; i++) {
            hexHigh = hexString.charAt(i * 2);
            hexLow = hexString.charAt(i * 2 + 1);
            bytes[i] = (byte) ((hexCharToValue(hexHigh) << 4) + hexCharToValue(hexLow));
        }
        return bytes;
    }

    /**
     * Works like hexStringToBytes, but when the first digit is 8 or above (top bit set) a 0x00
     * byte is prepended: "ff01" → {0x00,0xff,0x01}, while "7f01" → {0x7f,0x01}. The string needs
     * at least one char, because charAt(0) is read first.
     */
    public static byte[] hexStringToSignPaddingBytes(String hexString) {
        int hexStringLength = hexString.length() / 2;
        int paddingZeroByte = 0;
        if (hexCharToValue(hexString.charAt(0)) >= 8) {
            paddingZeroByte = 1;
        }

        byte[] bytes = new byte[hexStringLength + paddingZeroByte];

        if(paddingZeroByte == 1) {
            bytes[0] = 0;
        }

        char hexHigh;
        char hexLow;
        for (int i = 0; i < hexStringLength; i++) {
            hexHigh = hexString.charAt(i * 2);
            hexLow = hexString.charAt(i * 2 + 1);
            // The offset of one leaves index 0 as the pad byte.
            if (paddingZeroByte == 1) {
                bytes[i + 1] = (byte) ((hexCharToValue(hexHigh) << 4) + hexCharToValue(hexLow));
            } else {
                bytes[i] = (byte) ((hexCharToValue(hexHigh) << 4) + hexCharToValue(hexLow));
            }
        }
        return bytes;
    }

    /**
     * new BigInteger(bytes) reads two's complement, so input whose first byte has its top bit set
     * becomes negative unless it was padded as in hexStringToSignPaddingBytes.
     */
    public static PrivateKey loadPrivateKey(byte[] privateKeyBytes) throws Exception {
        ECParameterSpec ecSpec = ECNamedCurveTable.getParameterSpec("secp256k1");
        ECPrivateKeySpec keySpec = new ECPrivateKeySpec(new BigInteger(privateKeyBytes), ecSpec);
        KeyFactory keyFactory = KeyFactory.getInstance("ECDH",  "SC");
        PrivateKey privateKey = keyFactory.generatePrivate(keySpec);
        return privateKey;
    }

    public static ECPublicKey generateECPublicKey(byte[] publicKeyBytes) throws Exception  {
        ECNamedCurveParameterSpec ecParameterSpec = ECNamedCurveTable.getParameterSpec("secp256k1");
        org.spongycastle.math.ec.ECCurve ecCurve = ecParameterSpec.getCurve();
        // decodePoint takes the SEC1 point encoding with its prefix byte, compressed or
        // uncompressed, and throws if the bytes do not give a point on the curve.
        org.spongycastle.math.ec.ECPoint ecPoint = ecCurve.decodePoint(publicKeyBytes);
        ECPublicKeySpec ecPublicKeySpec = new ECPublicKeySpec(ecPoint,ecParameterSpec);
        KeyFactory keyFactory = KeyFactory.getInstance("ECDH",  "SC");
        ECPublicKey ecEncryptionKey = (ECPublicKey) keyFactory.generatePublic(ecPublicKeySpec);
        return ecEncryptionKey;
    }

    /**
     * The first half of the input is r and the second half is s, so a 64-byte input gives two
     * 32-byte halves. BigInteger(1, …) reads both as unsigned. The result is null if writing
     * fails.
     */
    public static byte[] convertToDER(byte[] rawSignature) {
        //to DER
        byte[] r = Arrays.copyOfRange(rawSignature, 0, rawSignature.length / 2);
        byte[] s = Arrays.copyOfRange(rawSignature, rawSignature.length / 2, rawSignature.length);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DEROutputStream dos = new DEROutputStream(baos);
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(new ASN1Integer(new BigInteger(1, r)));
        v.add(new ASN1Integer(new BigInteger(1, s)));
        try {
            dos.writeObject(new DERSequence(v));
            return baos.toByteArray();
        } catch (IOException e) {
            e.getStackTrace();
        }
        return null;
    }

    public static boolean testKeyPair(byte[] privateKeyBytes, byte[] publicKeyBytes) {
        boolean testPass = false;
        if (privateKeyBytes == null || publicKeyBytes == null) {
            LogUtils.e(logTag, "testKeyPair invalid input");
            return false;
        }
        try {
            ECPrivateKey privateKey = Util.generateECPrivateKey(privateKeyBytes);
            KeyFactory kf = KeyFactory.getInstance("ECDH",  "SC");
            ECPrivateKeySpec privKeySpec = kf.getKeySpec(privateKey, ECPrivateKeySpec.class);
            ECParameterSpec params = privKeySpec.getParams();
            org.spongycastle.math.ec.ECPoint G = params.getG();
            // Recomputes the public point as G·d, using the private key's own curve parameters.
            org.spongycastle.math.ec.ECPoint Q = G.multiply(privKeySpec.getD());
            ECPublicKeySpec publicKeySpec = new ECPublicKeySpec(Q, params);
            ECPublicKey publicKey = (ECPublicKey) kf.generatePublic(publicKeySpec);
            // The encoding is uncompressed, so a compressed publicKeyBytes fails the length check
            // below even when the pair matches.
            byte[] publicBytes = publicKey.getQ().getEncoded(false);
            int pubKeyLength = publicKeyBytes.length;
            if (publicBytes == null || publicBytes.length != pubKeyLength) {
                testPass = false;
                LogUtils.e(logTag, "testKeyPair invalid public key");
            } else {
                testPass = true;
            }

            // The loop runs only while testPass holds, so a length mismatch skips it and the first
            // differing byte ends it.
            for (int i = 0; i < pubKeyLength && testPass; i++) {
                if (publicBytes[i] != publicKeyBytes[i]) {
                    testPass = false;
                    LogUtils.e(logTag, "testKeyPair un-match public key");
                }
            }
        } catch (Exception e) {
            LogUtils.e(logTag, "testKeyPair exception: " + e.toString());
            return false;
        }

        return testPass;
    }

    /**
     * Letters from 'A' and from 'a' map upward from 10, so 'F' and 'f' both give 15. Any other
     * char is read as a decimal digit by subtracting '0'.
     */
    private static int hexCharToValue(char ch)
    {
        if (ch >= 'A' && ch < 'a')
        {
            return ((ch - 'A') + 0xA);
        }
        else if (ch >= 'a')
        {
            return ((ch - 'a') + 0xa);
        }

        return (ch - '0');
    }
}
