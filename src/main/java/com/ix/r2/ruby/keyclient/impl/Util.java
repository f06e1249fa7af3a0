/*
 * Static helpers that convert between bytes and lowercase hex text, join and left-pad byte arrays,
 * and build secp256k1 elliptic-curve key objects with SpongyCastle. Both hex decoders share
 * hexCharToInt, and ucPublicKeyToPublicKey runs hexStringToBytes before decoding the curve point.
 * No state is kept beyond constants and the log tag.
 */
package com.ix.r2.ruby.keyclient.impl;

import com.ix.r2.ruby.keyclient.util.LogUtils;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

import org.spongycastle.jcajce.provider.asymmetric.util.EC5Util;
import org.spongycastle.jce.ECNamedCurveTable;
import org.spongycastle.jce.ECPointUtil;
import org.spongycastle.jce.interfaces.ECPrivateKey;
import org.spongycastle.jce.interfaces.ECPublicKey;
import org.spongycastle.jce.spec.ECNamedCurveParameterSpec;
import org.spongycastle.jce.spec.ECParameterSpec;
import org.spongycastle.jce.spec.ECPrivateKeySpec;
import org.spongycastle.jce.spec.ECPublicKeySpec;

public class Util
{
    private static final String logTag = LogUtils.getTagPrefix() + Util.class.getSimpleName();

    /**
     * Indexed by a nibble value 0-15, so encoded output is always lowercase.
     */
    protected static final char[] hexArray = "0123456789abcdef".toCharArray();
    /**
     * Null input gives an empty string rather than an exception; each byte becomes two characters,
     * high nibble first.
     */
    public static String bytesToHexString(byte[] aInputBuffer)
    {
        if(aInputBuffer == null)
        {
            return("");
        }

        char[] hexChars = new char[aInputBuffer.length * 2];
        for (int j = 0; j < aInputBuffer.length; j++) {
            // Masking with 0xFF stops sign extension, so byte -1 becomes 255 and prints as "ff"
            // instead of producing a negative array index.
            int v = aInputBuffer[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Reads character pairs from the start, and either letter case is accepted; with an odd length
     * the last character is dropped, so "abc" gives the single byte 0xab.
     */
    public static byte[] hexStringToBytes(String hexString)
    {
        byte []  bytes = new byte[hexString.length()/2];

        for(int i= 0; i < bytes.length; i++)
        {
            char MSC = hexString.charAt(i*2);
            char LSC = hexString.charAt(i*2+1);

            bytes[i] = (byte) ((Util.hexCharToInt(MSC) << 4) + Util.hexCharToInt(LSC));
        }

        return bytes;
    }

    /**
     * Decodes exactly as hexStringToBytes does, and also logs the input length.
     */
    public static byte[] StringToBytes(String hexString)
    {
        int size = hexString.length();

        LogUtils.d(logTag, "length=" + size);

        byte []  bytes = new byte[size/2];

        for(int i= 0; i < bytes.length; i++)
        {
            char MSC = hexString.charAt(i*2);
            char LSC = hexString.charAt(i*2+1);

            bytes[i] = (byte) ((Util.hexCharToInt(MSC) << 4) + Util.hexCharToInt(LSC));
        }

        return bytes;
    }

    /**
     * aPublicKey must be an encoded secp256k1 point that the curve's decodePoint accepts; if the
     * "SC" provider is not registered, getInstance throws to the caller.
     */
    public static ECPublicKey generateECPublicKey(byte[] aPublicKey) throws Exception
    {
        ECParameterSpec parameterSpec = ECNamedCurveTable.getParameterSpec("secp256k1");
        ECPublicKeySpec pubKeySpec = new ECPublicKeySpec(parameterSpec.getCurve().decodePoint(aPublicKey),parameterSpec);
        KeyFactory fact = KeyFactory.getInstance("ECDH", "SC");
        return (ECPublicKey) fact.generatePublic(pubKeySpec);
    }

    public static ECPrivateKey generateECPrivateKey(byte[]  aPrivateKey) throws Exception
    {
        ECNamedCurveParameterSpec parameterSpec = ECNamedCurveTable.getParameterSpec("secp256k1");

        // BigInteger(1, byte[]) reads the bytes as unsigned big-endian, so a first byte of 0x80 or
        // higher still gives a positive value.
        ECPrivateKeySpec privateKeySpec = new ECPrivateKeySpec(new BigInteger(1, aPrivateKey), parameterSpec);

        KeyFactory fact = KeyFactory.getInstance("ECDH", "SC");
        return (ECPrivateKey) fact.generatePrivate(privateKeySpec);
    }

    /**
     * Returns null only when key generation or the cast inside the try fails; malformed hex or a
     * point that does not decode throws before the try. It uses the default "EC" KeyFactory rather
     * than "SC".
     */
    public static ECPublicKey ucPublicKeyToPublicKey(String publicKey)
    {
        ECPublicKey pubK;

        // Convert hexString of public key to ECPublicKey
        byte[] publicKeyBytes = hexStringToBytes(publicKey);

        ECNamedCurveParameterSpec ecParams = ECNamedCurveTable.getParameterSpec("secp256k1");

        // The curve is converted to java.security types because ECPointUtil and the JCA
        // ECPublicKeySpec need them.
        EllipticCurve curve = EC5Util.convertCurve(ecParams.getCurve(), ecParams.getSeed());

        ECPoint point = ECPointUtil.decodePoint(curve, publicKeyBytes);
        java.security.spec.ECParameterSpec params = EC5Util.convertSpec(curve, ecParams);
        java.security.spec.ECPublicKeySpec pubKeySpec = new java.security.spec.ECPublicKeySpec(point, params);

        try
        {
            pubK = (ECPublicKey) KeyFactory.getInstance("EC").generatePublic(pubKeySpec);
        }
        catch(Exception ex)
        {
            pubK = null;
            LogUtils.e(logTag, "Caught Exception public key: " + ex.toString());
        }

        return pubK;
    }

    /**
     * The result holds A's bytes followed by B's, so [1,2] and [3] give [1,2,3]; neither argument
     * may be null.
     */
    public static byte[] concatenateByteArrays(byte[] aByteArrayA, byte[] aByteArrayB)
    {

        byte [] result = new byte[aByteArrayA.length + aByteArrayB.length];

        for(int i=0; i < aByteArrayA.length;i++)
        {
            result[i] = aByteArrayA[i];
        }

        for(int i=aByteArrayA.length; i < result.length;i++)
        {
            result[i] = aByteArrayB[i-aByteArrayA.length];
        }

        return result;
    }

    /**
     * Left-pads a big-endian value to 32 bytes. An array of exactly 32 is returned as the same
     * instance. A shorter one is copied right-aligned after leading zeros, so {01,02} gives 30
     * zero bytes then 01 02. Null, or an array longer than 32, gives 32 zero bytes.
     */
    public static byte[] fillByteArrayTo32(byte[] aByteArray)
    {

        if(aByteArray != null && aByteArray.length == 32)
        {
            return aByteArray;
        }

        byte [] result = new byte[32];

        for(int i=0; i < result.length;i++)
        {
            result[i] = 0;
        }

        if(aByteArray != null && aByteArray.length < 32)
        {
            for(int i=0; i < aByteArray.length;i++)
            {
                result[32 - aByteArray.length + i] = aByteArray[i];
            }
        }

        return result;
    }

    /**
     * Maps 'A'-'F' and 'a'-'f' to 10-15 and digits to 0-9, so 'B' gives 11 and '7' gives 7.
     */
    private static int hexCharToInt(char c)
    {
        if(c >= 'A' && c < 'a')
        {
            return c - 'A' + 10;
        }
        else if(c >= 'a')
        {
            return c - 'a' + 10;
        }
        else
        {
            return c - '0';
        }
    }
}
