package com.almetix.signatureserver;

/**
 * Answer of the signing server: the signature value and the signer's certificate, both Base64.
 */
public class CertificateInfo {

    private final String signResult;
    private final String certContext;

    public CertificateInfo(String signResult, String certContext) {
        this.signResult = signResult;
        this.certContext = certContext;
    }

    /** Signature value, Base64 (DER for SM2, PKCS#1 for RSA). */
    public String getSignResult() {
        return signResult;
    }

    /** Signer certificate, Base64 of its DER encoding. */
    public String getCertContext() {
        return certContext;
    }
}
