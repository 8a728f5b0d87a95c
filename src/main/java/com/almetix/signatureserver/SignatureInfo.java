package com.almetix.signatureserver;

import com.almetix.iapppdf.signature.Asn1GMSealDecode;
import com.almetix.iapppdf.signature.GMSealInfo;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DLSequence;
import org.bouncycastle.crypto.digests.SM3Digest;

import java.util.Arrays;
import java.util.Date;

/**
 * What a seal or signature is made with: the signer (file, company, user), the key and seal
 * serial numbers on the signing server, and the electronic seal (SES_Seal, DER) when there is
 * one. The seal's version, size and certificate list are read by checkOFDSealData.
 */
public class SignatureInfo {

    private final String fileName;
    private final String compName;
    private final String userName;
    private final String keySN;
    private final String signSN;
    private final byte[] ofdSealData;

    private GMSealInfo sealInfo;

    public SignatureInfo(String fileName, String compName, String userName, String keySN, String signSN,
                         byte[] ofdSealData) {
        this.fileName = fileName;
        this.compName = compName;
        this.userName = userName;
        this.keySN = keySN;
        this.signSN = signSN;
        this.ofdSealData = ofdSealData;
    }

    public String getFileName() {
        return fileName;
    }

    public String getCompName() {
        return compName;
    }

    public String getUserName() {
        return userName;
    }

    public String getKeySN() {
        return keySN;
    }

    public String getSignSN() {
        return signSN;
    }

    public byte[] getOFDSealData() {
        return ofdSealData;
    }

    /** Width of the seal picture (0 before checkOFDSealData or without a seal). */
    public int getWidth() {
        return sealInfo == null ? 0 : sealInfo.getWidth();
    }

    /** Height of the seal picture (0 before checkOFDSealData or without a seal). */
    public int getHeight() {
        return sealInfo == null ? 0 : sealInfo.getHeight();
    }

    /** Seal version as read by checkOFDSealData ("4" for GB/T 38540), null before. */
    public String getSealVersion() {
        return sealInfo == null ? null : String.valueOf(sealInfo.getVersion());
    }

    /**
     * Reads the electronic seal and checks that there is one and that today is within its
     * validity period; throws a RuntimeException otherwise.
     */
    public void checkOFDSealData() {
        if (ofdSealData == null || ofdSealData.length == 0) {
            throw new RuntimeException("印章数据为空！");
        }
        GMSealInfo info = Asn1GMSealDecode.getSealInfo(ofdSealData);
        Date now = new Date();
        if (now.before(info.getValidStart()) || now.after(info.getValidEnd())) {
            throw new RuntimeException("印章不在有效期内！");
        }
        sealInfo = info;
    }

    /**
     * Checks that the signer certificate is one the seal may be used with: the seal's list holds
     * the certificates themselves or (list type 2) their SM3 digests. Throws a RuntimeException
     * when it is not in the list.
     */
    public void checkCertIsInList(byte[] cert) {
        if (sealInfo == null) {
            checkOFDSealData();
        }
        DLSequence certList = sealInfo.getCertList();
        byte[] digest = null;
        if (sealInfo.getCertListType() == 2) {
            SM3Digest sm3 = new SM3Digest();
            sm3.update(cert, 0, cert.length);
            digest = new byte[sm3.getDigestSize()];
            sm3.doFinal(digest, 0);
        }
        for (int i = 0; certList != null && i < certList.size(); i++) {
            boolean found;
            if (digest == null) {
                found = Arrays.equals(cert, ((DEROctetString) certList.getObjectAt(i)).getOctets());
            } else {
                ASN1Sequence certHash = (ASN1Sequence) certList.getObjectAt(i);
                found = Arrays.equals(digest, ((DEROctetString) certHash.getObjectAt(1)).getOctets());
            }
            if (found) {
                return;
            }
        }
        throw new RuntimeException("签章证书不在印章的证书列表中！");
    }
}
