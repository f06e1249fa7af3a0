package com.ix.r2.ruby.keyclient.security.impl;

import com.ix.r2.ruby.keyclient.interfaces.KeyClient;
import com.ix.r2.ruby.keyclient.security.AgreementHolder;
import com.ix.r2.ruby.keyclient.security.FullSecretHolder;
import com.ix.r2.ruby.keyclient.security.PrivateKeyHolder;
import com.ix.r2.ruby.keyclient.security.PublicKeyHolder;
import com.ix.r2.ruby.keyclient.security.SecretHolder;
import com.ix.r2.ruby.keyclient.security.SignatureHolder;
import com.ix.r2.ruby.keyclient.util.LogUtils;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.spongycastle.crypto.digests.SHA256Digest;
import org.spongycastle.crypto.params.ECDomainParameters;
import org.spongycastle.crypto.params.ECPrivateKeyParameters;
import org.spongycastle.crypto.params.ECPublicKeyParameters;
import org.spongycastle.crypto.signers.ECDSASigner;
import org.spongycastle.crypto.signers.HMacDSAKCalculator;
import org.spongycastle.jce.ECNamedCurveTable;
import org.spongycastle.jce.spec.ECNamedCurveParameterSpec;
import org.spongycastle.math.ec.ECPoint;
import org.spongycastle.util.BigIntegers;

/**
 * The operations of the native crypto library, in Java on SpongyCastle: secp256k1 keys, ECDSA
 * over SHA-256 with raw r||s signatures, and ECDH. Each provider object keeps its own key pair
 * (the library kept one per instance type); instanceType arguments only name the caller's kind
 * of key. Failures return null (false for a verification), as the library did.
 *
 * Byte formats: private keys are read as unsigned big-endian (a leading sign byte is allowed) and
 * returned as 32 bytes; public keys are 65-byte uncompressed points; shared secrets are the X
 * coordinate (32 bytes), or X||Y (64 bytes) for the full form.
 */
public abstract class NativeCryptoLib extends AbstractECCryptoProvider {

    private static final String logTag = LogUtils.getTagPrefix() + "NativeCryptoLib";

    private static final ECNamedCurveParameterSpec CURVE = ECNamedCurveTable.getParameterSpec("secp256k1");
    private static final ECDomainParameters DOMAIN =
            new ECDomainParameters(CURVE.getCurve(), CURVE.getG(), CURVE.getN(), CURVE.getH());
    private static final SecureRandom RANDOM = new SecureRandom();

    private BigInteger nativePrivateKey = null;
    private ECPoint nativePublicKey = null;

    protected NativeCryptoLib() {
        super();
    }

    protected NativeCryptoLib(KeyClient keyClient) {
        super(keyClient);
    }

    /**
     * A new random key pair.
     */
    public static PrivateKeyHolder GetECCKeyPair() {
        BigInteger d = newPrivateKey();
        return new PrivateKeyHolder(toBytes32(d), DOMAIN.getG().multiply(d).normalize().getEncoded(false));
    }

    /**
     * Makes a new key pair for this provider and returns it.
     */
    public PrivateKeyHolder InitPrivateKey(int instanceType) {
        PrivateKeyHolder holder = GetECCKeyPair();
        InitKeys(instanceType, holder.getPrivateBytes(), holder.getPublicBytes());
        return holder;
    }

    /**
     * Sets this provider's key pair. A zero private key (as written by reset) leaves no key.
     */
    public void InitKeys(int instanceType, byte[] privateKey, byte[] publicKey) {
        nativePrivateKey = null;
        nativePublicKey = null;
        if (privateKey != null) {
            BigInteger d = new BigInteger(1, privateKey);
            if (d.signum() > 0 && d.compareTo(DOMAIN.getN()) < 0) {
                nativePrivateKey = d;
            }
        }
        if (publicKey != null) {
            nativePublicKey = decodePoint(publicKey);
        }
    }

    public PublicKeyHolder GetPublicKey(int instanceType) {
        if (nativePublicKey == null) {
            return null;
        }
        return new PublicKeyHolder(nativePublicKey.getEncoded(false));
    }

    /**
     * ECDSA over SHA-256(message), deterministic k (RFC 6979).
     *
     * @return the 64-byte r||s signature
     */
    public SignatureHolder ECDSAsign(int instanceType, byte[] message) {
        if (nativePrivateKey == null || message == null) {
            LogUtils.e(logTag, "ECDSAsign: no key or data");
            return null;
        }
        ECDSASigner signer = new ECDSASigner(new HMacDSAKCalculator(new SHA256Digest()));
        signer.init(true, new ECPrivateKeyParameters(nativePrivateKey, DOMAIN));
        BigInteger[] rs = signer.generateSignature(sha256(message));
        byte[] signature = new byte[64];
        System.arraycopy(toBytes32(rs[0]), 0, signature, 0, 32);
        System.arraycopy(toBytes32(rs[1]), 0, signature, 32, 32);
        return new SignatureHolder(signature);
    }

    /**
     * Checks a 64-byte r||s signature over SHA-256(message) made by publicKey.
     */
    public boolean ECDSAVerifyOther(int instanceType, byte[] message, byte[] publicKey, byte[] signature) {
        if (message == null || publicKey == null || signature == null || signature.length != 64) {
            return false;
        }
        ECPoint q = decodePoint(publicKey);
        if (q == null) {
            return false;
        }
        ECDSASigner signer = new ECDSASigner();
        signer.init(false, new ECPublicKeyParameters(q, DOMAIN));
        BigInteger r = new BigInteger(1, java.util.Arrays.copyOfRange(signature, 0, 32));
        BigInteger s = new BigInteger(1, java.util.Arrays.copyOfRange(signature, 32, 64));
        return signer.verifySignature(sha256(message), r, s);
    }

    /**
     * ECDH of a new ephemeral key with publicKey.
     *
     * @return the ephemeral public key and the shared X coordinate
     */
    public AgreementHolder ECDHGetAgreement(byte[] publicKey) {
        ECPoint peer = decodePoint(publicKey);
        if (peer == null) {
            return null;
        }
        BigInteger ephemeral = newPrivateKey();
        ECPoint shared = peer.multiply(ephemeral).normalize();
        if (shared.isInfinity()) {
            return null;
        }
        byte[] ephemeralPublic = DOMAIN.getG().multiply(ephemeral).normalize().getEncoded(false);
        return new AgreementHolder(ephemeralPublic, new SecretHolder(toBytes32(shared.getAffineXCoord().toBigInteger())));
    }

    /**
     * ECDH of this provider's key with publicKey; the same secret as JCA KeyAgreement "ECDH".
     */
    public AgreementHolder ECDHGetSelfAgreement(int instanceType, byte[] publicKey) {
        ECPoint shared = selfAgreement(publicKey);
        if (shared == null) {
            return null;
        }
        return new AgreementHolder(null, new SecretHolder(toBytes32(shared.getAffineXCoord().toBigInteger())));
    }

    /**
     * ECDH of this provider's key with publicKey, giving the whole shared point X||Y.
     */
    public FullSecretHolder ECDHGetSelfAgreementFull(int instanceType, byte[] publicKey) {
        ECPoint shared = selfAgreement(publicKey);
        if (shared == null) {
            return null;
        }
        byte[] full = new byte[64];
        System.arraycopy(toBytes32(shared.getAffineXCoord().toBigInteger()), 0, full, 0, 32);
        System.arraycopy(toBytes32(shared.getAffineYCoord().toBigInteger()), 0, full, 32, 32);
        return new FullSecretHolder(full);
    }

    private ECPoint selfAgreement(byte[] publicKey) {
        if (nativePrivateKey == null) {
            LogUtils.e(logTag, "ECDH: no key");
            return null;
        }
        ECPoint peer = decodePoint(publicKey);
        if (peer == null) {
            return null;
        }
        ECPoint shared = peer.multiply(nativePrivateKey).normalize();
        return shared.isInfinity() ? null : shared;
    }

    private static ECPoint decodePoint(byte[] encoded) {
        try {
            ECPoint point = CURVE.getCurve().decodePoint(encoded).normalize();
            return point.isValid() && !point.isInfinity() ? point : null;
        } catch (Exception e) {
            LogUtils.e(logTag, "invalid public key: " + e.toString());
            return null;
        }
    }

    private static BigInteger newPrivateKey() {
        BigInteger d;
        do {
            d = new BigInteger(DOMAIN.getN().bitLength(), RANDOM);
        } while (d.signum() == 0 || d.compareTo(DOMAIN.getN()) >= 0);
        return d;
    }

    private static byte[] toBytes32(BigInteger value) {
        return BigIntegers.asUnsignedByteArray(32, value);
    }

    private static byte[] sha256(byte[] data) {
        SHA256Digest digest = new SHA256Digest();
        digest.update(data, 0, data.length);
        byte[] out = new byte[32];
        digest.doFinal(out, 0);
        return out;
    }
}
