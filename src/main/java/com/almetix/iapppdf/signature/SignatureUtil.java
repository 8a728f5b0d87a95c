/*
 * Process-wide holder for signing settings and helpers. A lazily created single instance keeps the
 * kind of signature to make, the seal and certificate data, and the server handles that other code
 * sets before a PDF or OFD signing call-back reads them. It also computes SM3 document hashes for
 * seal stamping, makes PKCS#1 and PKCS#7 signatures with the key loaded through PFXUtil, converts
 * raw SM2 signatures to DER, and builds PKCS#7 envelopes around server-made signatures or a
 * PKCS#12 key. Apart from getInstance, nothing here is synchronized.
 */
package com.almetix.iapppdf.signature;

import android.util.Base64;

import com.almetix.signatureserver.ConnectStampSystemUtil;
import com.almetix.signatureserver.SignatureInfo;
import com.sydanor.pdf.core.SPAnnotation;
import com.sydanor.pdf.core.SPDocument;
import com.sydanor.pdf.core.SPRect;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Hex;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * Shared signing state of the viewer: how the next signature is made (sign type, OFD sign mode,
 * single or straddle seal), the seal, certificate and server used while the PDF/OFD engine calls
 * back for the signature value, and the signature the call-back produced. Local signing uses the
 * key store set in PFXUtil.
 */
public class SignatureUtil {

    public enum SignType {DIGITALLY, KGSEAL, PDFGM, PDFGB}

    public enum SignMode {OFDMGSYS, OFDTEE}

    public enum SignSeal {SINGLE, QFZ}

    private static SignatureUtil instance;

    /**
     * Until a setter changes them, the defaults are a digital signature, OFD mode OFDMGSYS and a
     * single seal.
     */
    private SignType signType = SignType.DIGITALLY;
    private SignMode mode = SignMode.OFDMGSYS;
    private SignSeal signSeal = SignSeal.SINGLE;
    /**
     * The fields below are plain holders with no checks and stay null until set.
     */
    private byte[] sealData;
    private SignatureInfo signatureInfo;
    private String serverUrl;
    private byte[] gmCertData;
    private byte[] gmSignatureData;
    private ConnectStampSystemUtil gbConnectStampUtil;

    private SignatureUtil() {
        // Registers Bouncy Castle once, because the "BC" lookups in spellSignadata and parseP1ToP7
        // and the SM3/SM2 algorithms need it; the check keeps it from being added twice.
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    /**
     * Synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized SignatureUtil getInstance() {
        if (instance == null) {
            instance = new SignatureUtil();
        }
        return instance;
    }

    public SignType getSignType() {
        return signType;
    }

    public void setSignType(SignType signType) {
        this.signType = signType;
    }

    public SignMode getMode() {
        return mode;
    }

    public void setMode(SignMode mode) {
        this.mode = mode;
    }

    public SignSeal getSignSeal() {
        return signSeal;
    }

    public void setSignSeal(SignSeal signSeal) {
        this.signSeal = signSeal;
    }

    public byte[] getSealData() {
        return sealData;
    }

    public void setSealData(byte[] sealData) {
        this.sealData = sealData;
    }

    public SignatureInfo getSignatureInfo() {
        return signatureInfo;
    }

    public void setSignatureInfo(SignatureInfo signatureInfo) {
        this.signatureInfo = signatureInfo;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public byte[] getGMCertData() {
        return gmCertData;
    }

    public void setGMCertData(byte[] gmCertData) {
        this.gmCertData = gmCertData;
    }

    public byte[] getGMSignatureData() {
        return gmSignatureData;
    }

    public void setGMSignatureData(byte[] gmSignatureData) {
        this.gmSignatureData = gmSignatureData;
    }

    public ConnectStampSystemUtil getGBConnectStampUtil() {
        return gbConnectStampUtil;
    }

    public void setGBConnectStampUtil(ConnectStampSystemUtil gbConnectStampUtil) {
        this.gbConnectStampUtil = gbConnectStampUtil;
    }

    /**
     * Hash of the document as it is on disk (SM3, upper-case hex); the hash of no bytes when the
     * document was not opened from a file.
     */
    public String getKGHash(SPDocument document) {
        SM3Digest sm3 = new SM3Digest();
        String path = document.getFileName();
        // A null path, or one that is not a regular file, leaves the digest empty, so the result
        // is the SM3 hash of zero bytes.
        if (path != null && new File(path).isFile()) {
            try {
                InputStream in = new FileInputStream(path);
                byte[] buf = new byte[8192];
                int n;
                // Streams the file in 8 KB blocks so the whole document is never loaded at once; a
                // read failure is rethrown unchecked.
                while ((n = in.read(buf)) != -1) {
                    sm3.update(buf, 0, n);
                }
                in.close();
            } catch (IOException e) {
                throw new RuntimeException("读取文档失败！", e);
            }
        }
        return finish(sm3);
    }

    /**
     * Hash of the document after a seal is added: the old hash chained with the seal annotation
     * (unique name and rectangle) and the seal's base information.
     */
    public String getKGNewHash(String oldHash, SPDocument document, SPAnnotation annotation, byte[] baseInfo) {
        SM3Digest sm3 = new SM3Digest();
        // The pieces go in this fixed order with no separators, and the texts use the platform
        // default charset, so any change here changes every resulting hash; a null unique name is
        // hashed as the text "null", and baseInfo must not be null.
        update(sm3, oldHash.getBytes());
        update(sm3, String.valueOf(document.getPages().getCount()).getBytes());
        update(sm3, String.valueOf(annotation.getUniqueName()).getBytes());
        SPRect rect = annotation.getRect();
        // A rectangle is hashed as "llx,lly,urx,ury"; without a rectangle, that part is left out
        // entirely.
        if (rect != null) {
            update(sm3, (rect.llx + "," + rect.lly + "," + rect.urx + "," + rect.ury).getBytes());
        }
        update(sm3, baseInfo);
        return finish(sm3);
    }

    private static void update(SM3Digest sm3, byte[] data) {
        sm3.update(data, 0, data.length);
    }

    private static String finish(SM3Digest sm3) {
        // SM3 gives 32 bytes, so the result is 64 upper-case hex characters.
        byte[] out = new byte[sm3.getDigestSize()];
        sm3.doFinal(out, 0);
        return Hex.toHexString(out).toUpperCase();
    }

    /** PKCS#1 signature of data with the PFX key (Base64), null when no key store is set. */
    public String sign(byte[] data) {
        byte[] signature = PFXUtil.getInstance().signP1(data);
        // NO_WRAP keeps the Base64 on a single line.
        return signature == null ? null : Base64.encodeToString(signature, Base64.NO_WRAP);
    }

    /** Certificate of the PFX key, Base64 of its DER encoding; null when no key store is set. */
    public String getCert() {
        byte[] cert = PFXUtil.getInstance().getCert();
        return cert == null ? null : Base64.encodeToString(cert, Base64.NO_WRAP);
    }

    public String getSubjectName() {
        return PFXUtil.getInstance().getSubjectNameByPfx();
    }

    /** Room for the PKCS#7 signature in the document (certificate, signature and envelope). */
    public int getLength() {
        byte[] cert = PFXUtil.getInstance().getCert();
        // Reserves 8192 bytes plus the DER certificate, e.g. a 1200-byte certificate gives 9392;
        // without a key store it reserves only 8192.
        return 8192 + (cert == null ? 0 : cert.length);
    }

    /** PKCS#7 signature of data (enclosed) with the PFX key, null when no key store is set. */
    public byte[] signP7Old(byte[] data) {
        return PFXUtil.getInstance().signP7New(data);
    }

    /**
     * A signing component gives the SM2 signature as r||s (64 bytes); the seal file takes it DER
     * encoded (SEQUENCE of the two INTEGERs). Anything else is returned as it is.
     */
    public byte[] ofdDealSignData(byte[] signData) {
        // Only a 64-byte value is treated as r||s; null and any other length, such as a signature
        // already in DER form, pass through unchanged.
        if (signData == null || signData.length != 64) {
            return signData;
        }
        byte[] r = new byte[32];
        byte[] s = new byte[32];
        System.arraycopy(signData, 0, r, 0, 32);
        System.arraycopy(signData, 32, s, 0, 32);
        ASN1EncodableVector v = new ASN1EncodableVector();
        // BigInteger(1, ...) reads each half as unsigned, so a half whose first byte is 0x80 or
        // more stays positive and its DER INTEGER gains a leading zero byte.
        v.add(new ASN1Integer(new BigInteger(1, r)));
        v.add(new ASN1Integer(new BigInteger(1, s)));
        try {
            return new DERSequence(v).getEncoded();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Puts a signature made by the signing server together with its certificate into a detached
     * PKCS#7; returns the Base64 text of it as bytes.
     */
    public byte[] spellSignadata(String certBase64, byte[] sign) {
        try {
            // The certificate text is Base64-decoded and parsed as X.509 by Bouncy Castle, which
            // the constructor registered.
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509", "BC")
                    .generateCertificate(new ByteArrayInputStream(Base64.decode(certBase64, Base64.DEFAULT)));
            // An RSA key selects SHA256withRSA; any other key algorithm is treated as SM3withSM2.
            boolean rsa = "RSA".equals(cert.getPublicKey().getAlgorithm());
            PKCS7Sign p7 = new PKCS7Sign(new Certificate[]{cert}, rsa ? "SHA256" : "SM3", "BC");
            p7.setExternalDigest(sign, null, rsa ? "RSA" : "SM2");
            // Returns the Base64 text as bytes rather than as a String; certificate errors become
            // a RuntimeException, while PKCS7Sign failures arrive as IllegalStateException.
            return Base64.encode(p7.getEncodedPKCS7(), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException("证书格式有误！", e);
        }
    }

    /**
     * Reads the key and certificate under keyAlias (the first key when keyAlias is empty) from a
     * PKCS#12 file and signs the certificate with that key. Returns "cert" (Base64 certificate)
     * and "sign" (Base64 PKCS#7 holding the certificate as content), or null when there is no
     * key under the alias.
     */
    public Map<String, String> parseP1ToP7(String p1Path, String p1Password, String keyAlias) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12", "BC");
        InputStream in = new FileInputStream(p1Path);
        try {
            ks.load(in, p1Password.toCharArray());
        } finally {
            in.close();
        }
        String alias = keyAlias;
        // When no alias is given, takes the first alias that holds a key; the loop ends as soon as
        // one is found.
        if (alias == null || alias.length() == 0) {
            Enumeration<String> aliases = ks.aliases();
            while (aliases.hasMoreElements() && (alias == null || alias.length() == 0)) {
                String a = aliases.nextElement();
                if (ks.isKeyEntry(a)) {
                    alias = a;
                }
            }
        }
        // Also covers a given alias that is absent or that holds only a certificate.
        if (alias == null || !ks.isKeyEntry(alias)) {
            return null;
        }
        PrivateKey key = (PrivateKey) ks.getKey(alias, p1Password.toCharArray());
        Certificate[] chain = ks.getCertificateChain(alias);
        byte[] certDer = chain[0].getEncoded();
        boolean rsa = "RSA".equals(key.getAlgorithm());
        String hash = rsa ? "SHA256" : "SM3";
        // The signature covers the DER certificate, and the same certificate is the enclosed
        // content below, which fits PKCS7Sign's direct signature over the content.
        Signature signature = Signature.getInstance(hash + "with" + (rsa ? "RSA" : "SM2"), "BC");
        signature.initSign(key);
        signature.update(certDer);
        PKCS7Sign p7 = new PKCS7Sign(chain, hash, "BC");
        p7.setExternalDigest(signature.sign(), certDer, rsa ? "RSA" : "SM2");

        Map<String, String> result = new HashMap<String, String>();
        result.put("cert", Base64.encodeToString(certDer, Base64.NO_WRAP));
        result.put("sign", Base64.encodeToString(p7.getEncodedPKCS7(), Base64.NO_WRAP));
        return result;
    }
}
