package com.almetix.signatureserver;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.signers.PlainDSAEncoding;
import org.bouncycastle.crypto.signers.SM2Signer;

/**
 * SM2 signature check on the sm2p256v1 curve with SM3, over raw values: the signature as r||s
 * (64 bytes) and the public key as x||y (64 bytes, without the 0x04 prefix).
 */
public class SM2 {

    /** The default user id of GB/T 32918 ("1234567812345678"). */
    private static final byte[] DEFAULT_USER_ID = "1234567812345678".getBytes();

    private final boolean withUserId;

    /**
     * @param withUserId true: the message is hashed with the Z value of the default user id
     *                   (the usual SM2-with-SM3 signature); false: with an empty user id
     */
    public SM2(boolean withUserId) {
        this.withUserId = withUserId;
    }

    public boolean Verify(byte[] msg, byte[] signData, byte[] publicKey) {
        if (msg == null || signData == null || publicKey == null || signData.length != 64
                || publicKey.length != 64) {
            return false;
        }
        try {
            X9ECParameters x9 = GMNamedCurves.getByName("sm2p256v1");
            ECDomainParameters domain = new ECDomainParameters(x9.getCurve(), x9.getG(), x9.getN(), x9.getH());
            byte[] point = new byte[65];
            point[0] = 0x04;
            System.arraycopy(publicKey, 0, point, 1, 64);
            ECPublicKeyParameters pub = new ECPublicKeyParameters(x9.getCurve().decodePoint(point), domain);
            CipherParameters params = new ParametersWithID(pub, withUserId ? DEFAULT_USER_ID : new byte[0]);
            SM2Signer signer = new SM2Signer(PlainDSAEncoding.INSTANCE, new SM3Digest());
            signer.init(false, params);
            signer.update(msg, 0, msg.length);
            return signer.verifySignature(signData);
        } catch (IllegalArgumentException e) {
            // not a point of the curve
            return false;
        }
    }
}
