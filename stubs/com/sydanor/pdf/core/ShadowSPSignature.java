// Stand-in for the PDF engine natives of SPSignature (libistylepdfengine, not served): Robolectric shadow signing with Apache PDFBox, calling back IAppPDFView for the signature value, and verifying with BouncyCastle.
package com.sydanor.pdf.core;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.ExternalSigningSupport;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTerminalField;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * A signature is the /V dictionary of a signature field. Saving signs the document incrementally:
 * the engine reserves /Contents (size from IAppPDFView.getPDFSignatureLength()), and hands the
 * signed byte range to IAppPDFView.pdfSignature(byte[]) as the library does through JNI: PKCS#7
 * (adbe.pkcs7.sha1) gets its SHA-1 digest and its answer is embedded at once; SM2 gets the bytes
 * themselves and its signature comes later through nativeSigMergeSignature.
 */
@Implements(value = SPSignature.class, isInAndroidSdk = false)
public class ShadowSPSignature {
    static final String VIEW_CLASS = "com.almetix.iapppdf.ui.viewer.IAppPDFView";
    static final COSName GM_FILTER = COSName.getPDFName("GM.PKILite");
    static final COSName GM_SUB_FILTER = COSName.getPDFName("GM.sm2seal");

    /** An SM2 signature saved with room for its value, waiting for nativeSigMergeSignature. */
    static final class Pending {
        final PdfEngine.Doc doc;
        final PDDocument signing;
        final ExternalSigningSupport external;
        final ByteArrayOutputStream out;
        final String target;

        Pending(PdfEngine.Doc doc, PDDocument signing, ExternalSigningSupport external, ByteArrayOutputStream out,
                String target) {
            this.doc = doc;
            this.signing = signing;
            this.external = external;
            this.out = out;
            this.target = target;
        }
    }

    private static final Map<Long, Pending> PENDING = new HashMap<Long, Pending>();

    private static PdfEngine.Obj sig(long h) {
        return PdfEngine.obj(h, "signature");
    }

    private static long set(long h, COSName key, String value) {
        PdfEngine.Obj s = sig(h);
        if (s == null) {
            return -1;
        }
        s.dict.setString(key, value);
        s.doc.modified = true;
        return 0;
    }

    @Implementation
    protected long nativeSigSetName(long h, String name) {
        return set(h, COSName.NAME, name);
    }

    @Implementation
    protected long nativeSigSetLocation(long h, String location) {
        return set(h, COSName.LOCATION, location);
    }

    @Implementation
    protected long nativeSigSetGMFilter(long h) {
        PdfEngine.Obj s = sig(h);
        if (s == null) {
            return -1;
        }
        s.dict.setItem(COSName.FILTER, GM_FILTER);
        s.dict.setItem(COSName.SUB_FILTER, GM_SUB_FILTER);
        return 0;
    }

    @Implementation
    protected String nativeSigGetSubFilter(long h) {
        PdfEngine.Obj s = sig(h);
        return s == null ? "" : String.valueOf(s.dict.getNameAsString(COSName.SUB_FILTER));
    }

    @Implementation
    protected int[] nativeSigGetByteRange(long h) {
        PdfEngine.Obj s = sig(h);
        return s == null ? null : new PDSignature(s.dict).getByteRange();
    }

    @Implementation
    protected byte[] nativeSigGetSignatureContent(long h) {
        PdfEngine.Obj s = sig(h);
        COSBase contents = s == null ? null : s.dict.getDictionaryObject(COSName.CONTENTS);
        return contents instanceof COSString ? ((COSString) contents).getBytes() : null;
    }

    @Implementation
    protected long nativeSigFree(long h) {
        synchronized (PENDING) {
            PENDING.remove(h);
        }
        return 0;
    }

    @Implementation
    protected long nativeSigSavePKCS7(long h, String path, String password) {
        return save(h, path, false, null, false);
    }

    /** Signs with the key of the PKCS#12 file pfx (adbe.pkcs7.detached) into path. */
    @Implementation
    protected long nativeSigSaveByFile(long h, String pfx, String path, String password) {
        try {
            return save(h, path, false, key(java.nio.file.Files.readAllBytes(new File(pfx).toPath()), password), false);
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            return -1;
        }
    }

    /** Signs with the key of the PKCS#12 bytes pfx (adbe.pkcs7.detached) into path. */
    @Implementation
    protected long nativeSigSaveByMem(long h, String path, byte[] pfx, String password) {
        try {
            return save(h, path, false, key(pfx, password), false);
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            return -1;
        }
    }

    /** As nativeSigSaveByMem with a PKCS#1 signature (adbe.x509.rsa_sha1, the certificate in /Cert). */
    @Implementation
    protected long nativeSigSavePKCS1(long h, String path, byte[] pfx, String password) {
        try {
            return save(h, path, false, key(pfx, password), true);
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            return -1;
        }
    }

    /** The first key entry of a PKCS#12 key store. */
    private static KeyStore.PrivateKeyEntry key(byte[] pfx, String password) throws IOException, GeneralSecurityException {
        KeyStore store = KeyStore.getInstance("PKCS12", BC);
        char[] pw = password == null ? new char[0] : password.toCharArray();
        store.load(new java.io.ByteArrayInputStream(pfx), pw);
        for (String alias : java.util.Collections.list(store.aliases())) {
            if (store.isKeyEntry(alias)) {
                return (KeyStore.PrivateKeyEntry) store.getEntry(alias, new KeyStore.PasswordProtection(pw));
            }
        }
        throw new GeneralSecurityException("no key in the PKCS#12 data");
    }

    /** The signature value of the byte range made with key: PKCS#1 (SHA-1) or a detached PKCS#7. */
    private static byte[] sign(KeyStore.PrivateKeyEntry key, boolean p1, byte[] content)
            throws IOException, GeneralSecurityException, OperatorCreationException, CMSException {
        if (p1) {
            Signature rsa = Signature.getInstance("SHA1withRSA", BC);
            rsa.initSign(key.getPrivateKey());
            rsa.update(content);
            return new DEROctetString(rsa.sign()).getEncoded();
        }
        CMSSignedDataGenerator p7 = new CMSSignedDataGenerator();
        p7.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider(BC).build())
                .build(new JcaContentSignerBuilder(key.getPrivateKey().getAlgorithm().startsWith("RSA") ? "SHA256withRSA" : "SM3withSM2").setProvider(BC)
                        .build(key.getPrivateKey()), (java.security.cert.X509Certificate) key.getCertificate()));
        p7.addCertificates(new JcaCertStore(Arrays.asList(key.getCertificateChain())));
        return p7.generate(new CMSProcessableByteArray(content), false).getEncoded();
    }

    @Implementation
    protected long nativeSigSaveSM2(long h) {
        return save(h, "", true, null, false);
    }

    /** Writes the SM2 signature value into the room left by nativeSigSaveSM2 and saves. */
    @Implementation
    protected long nativeSigMergeSignature(long h, byte[] signature) {
        Pending p;
        synchronized (PENDING) {
            p = PENDING.remove(h);
        }
        if (p == null || signature == null) {
            return -1;
        }
        try {
            p.external.setSignature(signature);
            return finish(p.doc, p.signing, p.out, p.target);
        } catch (IOException | RuntimeException e) {
            return -1;
        }
    }

    /** Signs through the viewer (PKCS#7 or SM2 value) or, when key is given, with that key. */
    private long save(long h, String path, boolean sm2, KeyStore.PrivateKeyEntry key, boolean p1) {
        PdfEngine.Obj s = sig(h);
        String target = path == null || path.isEmpty() ? (s == null ? null : s.doc.path) : path;
        if (s == null || target == null) {
            return -1;
        }
        synchronized (s.doc) {
            try {
                // the document as it is now (with the new field) appended to the file, so earlier
                // signatures keep their bytes, then signed incrementally
                ByteArrayOutputStream current = new ByteArrayOutputStream();
                s.doc.pd.saveIncremental(current);
                PDDocument signing = Loader.loadPDF(current.toByteArray());
                PDSignatureField field = findField(signing, ShadowSPField.indexOfSignature(s.doc.pd, s.dict));
                PDSignature signature = field == null ? null : field.getSignature();
                if (signature == null) {
                    signing.close();
                    return -1;
                }
                if (!sm2) {
                    signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
                    signature.setSubFilter(key == null ? PDSignature.SUBFILTER_ADBE_PKCS7_SHA1
                            : p1 ? PDSignature.SUBFILTER_ADBE_X509_RSA_SHA1 : PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
                }
                if (p1) {
                    signature.getCOSObject().setItem(COSName.CERT, new COSString(key.getCertificate().getEncoded()));
                }
                signature.setSignDate(Calendar.getInstance());
                SignatureOptions options = new SignatureOptions();
                options.setPreferredSignatureSize(((Number) callView("getPDFSignatureLength")).intValue());
                // PDFBox empties the rect and picture of a field signed without a visual template: keep them
                COSDictionary widget = field.getWidgets().get(0).getCOSObject();
                COSBase rect = widget.getItem(COSName.RECT);
                COSBase ap = widget.getItem(COSName.AP);
                signing.addSignature(signature, options);
                widget.setItem(COSName.RECT, rect);
                widget.setItem(COSName.AP, ap);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ExternalSigningSupport external = signing.saveIncrementalForExternalSigning(out);
                byte[] content = readAll(external.getContent());
                options.close();
                if (sm2) {
                    // the value comes back from Java through mergeSignature
                    callView("pdfSignature", content);
                    synchronized (PENDING) {
                        PENDING.put(h, new Pending(s.doc, signing, external, out, target));
                    }
                    return 0;
                }
                byte[] value = key != null ? sign(key, p1, content)
                        : (byte[]) callView("pdfSignature", MessageDigest.getInstance("SHA-1").digest(content));
                if (value == null) {
                    signing.close();
                    return -1;
                }
                external.setSignature(value);
                return finish(s.doc, signing, out, target);
            } catch (IOException | GeneralSecurityException | OperatorCreationException | CMSException | RuntimeException e) {
                return -1;
            }
        }
    }

    /** The signature field at the given place among the terminal fields of the reloaded document. */
    private static PDSignatureField findField(PDDocument signing, int index) {
        List<PDTerminalField> fields = ShadowSPFields.terminals(signing);
        return index >= 0 && index < fields.size() && fields.get(index) instanceof PDSignatureField
                ? (PDSignatureField) fields.get(index) : null;
    }

    /** Writes the signed file and makes it the engine's document. */
    private static long finish(PdfEngine.Doc doc, PDDocument signing, ByteArrayOutputStream out, String target)
            throws IOException {
        signing.close();
        byte[] signed = out.toByteArray();
        FileOutputStream file = new FileOutputStream(new File(target));
        try {
            file.write(signed);
        } finally {
            file.close();
        }
        synchronized (doc) {
            if (target.equals(doc.path)) {
                PDDocument old = doc.pd;
                doc.pd = Loader.loadPDF(signed);
                doc.bytes = signed;
                doc.objectHandles.clear();
                doc.modified = false;
                old.close();
            }
        }
        return 0;
    }

    // ---- verification

    static final Provider BC = new BouncyCastleProvider();
    /** Signature fields found changed by a verification or marked invalid, by field dictionary. */
    private static final Map<COSDictionary, Boolean> INVALID = new WeakHashMap<COSDictionary, Boolean>();

    @RealObject
    private SPSignature real;

    /**
     * Checks the signature over its byte range of the file and marks the field invalid when it
     * fails; gives the signer's certificate and sets its common name as the library does by JNI.
     */
    @Implementation
    protected byte[] nativeSigVerifyNew(long h, long fieldHandle) {
        PdfEngine.Obj s = sig(h);
        PdfEngine.Obj f = PdfEngine.obj(fieldHandle, "field");
        if (s == null || f == null) {
            return null;
        }
        X509CertificateHolder[] signer = new X509CertificateHolder[1];
        boolean valid = verify(s, signer);
        synchronized (INVALID) {
            INVALID.put(f.dict, !valid);
        }
        try {
            if (!valid) {
                ShadowSPAnnotation.crossOut(f);
            }
        } catch (IOException e) {
            return null;
        }
        if (signer[0] == null) {
            return null;
        }
        RDN[] cn = signer[0].getSubject().getRDNs(BCStyle.CN);
        ReflectionHelpers.setField(real, "mCommonName",
                cn.length == 0 ? null : IETFUtils.valueToString(cn[0].getFirst().getValue()));
        try {
            return signer[0].getEncoded();
        } catch (IOException e) {
            return null;
        }
    }

    /** As nativeSigVerifyNew, writing the signer's certificate (DER) to path; 0 when the signature holds. */
    @Implementation
    protected long nativeSigVerify(long fieldHandle, long h, String path) {
        byte[] cert = nativeSigVerifyNew(h, fieldHandle);
        if (cert != null && path != null && !path.isEmpty()) {
            try (FileOutputStream out = new FileOutputStream(path)) {
                out.write(cert);
            } catch (IOException e) {
                return -1;
            }
        }
        return cert == null || nativeSigGetInvalid(fieldHandle) != 0 ? -1 : 0;
    }

    @Implementation
    protected long nativeSigGetInvalid(long fieldHandle) {
        PdfEngine.Obj f = PdfEngine.obj(fieldHandle, "field");
        synchronized (INVALID) {
            return f != null && Boolean.TRUE.equals(INVALID.get(f.dict)) ? 1 : 0;
        }
    }

    @Implementation
    protected long nativeSigInvalid(long fieldHandle, int invalid) {
        PdfEngine.Obj f = PdfEngine.obj(fieldHandle, "field");
        if (f == null) {
            return -1;
        }
        synchronized (INVALID) {
            INVALID.put(f.dict, invalid != 0);
        }
        return 0;
    }

    /** The signing time /M as written ("D:yyyyMMddHHmmss..."), "" when unset. */
    @Implementation
    protected String nativeSigGetSignDate(long h) {
        PdfEngine.Obj s = sig(h);
        return s == null ? "" : s.dict.getString(COSName.M, "");
    }

    /**
     * PKCS#7 (adbe.pkcs7.sha1: the SHA-1 of the byte range as content; adbe.pkcs7.detached), PKCS#1
     * (adbe.x509.rsa_sha1, the certificate in /Cert) or a
     * GB/T 38540 SES_Signature (GM.sm2seal) over the SM3 of the byte range; signer[0] gets the
     * signer's certificate.
     */
    static boolean verify(PdfEngine.Obj s, X509CertificateHolder[] signer) {
        try {
            PDSignature signature = new PDSignature(s.dict);
            byte[] content = signature.getSignedContent(s.doc.bytes);
            byte[] value = new ASN1InputStream(signature.getContents()).readObject().getEncoded(); // without padding
            if (GM_SUB_FILTER.getName().equals(signature.getSubFilter())) {
                SM3Digest sm3 = new SM3Digest();
                sm3.update(content, 0, content.length);
                byte[] hash = new byte[32];
                sm3.doFinal(hash, 0);
                return verifySes(ASN1Sequence.getInstance(value), null, hash, signer);
            }
            if (PDSignature.SUBFILTER_ADBE_X509_RSA_SHA1.getName().equals(signature.getSubFilter())) {
                signer[0] = new X509CertificateHolder(((COSString) s.dict.getDictionaryObject(COSName.CERT)).getBytes());
                Signature rsa = Signature.getInstance("SHA1withRSA", BC);
                rsa.initVerify(new JcaX509CertificateConverter().setProvider(BC).getCertificate(signer[0]).getPublicKey());
                rsa.update(content);
                return rsa.verify(ASN1OctetString.getInstance(value).getOctets());
            }
            boolean sha1 = PDSignature.SUBFILTER_ADBE_PKCS7_SHA1.getName().equals(signature.getSubFilter());
            CMSSignedData p7 = sha1 ? new CMSSignedData(value) : new CMSSignedData(new CMSProcessableByteArray(content), value);
            return verifyP7(p7, null, signer)
                    && (!sha1 || Arrays.equals(MessageDigest.getInstance("SHA-1").digest(content),
                    (byte[]) p7.getSignedContent().getContent()));
        } catch (IOException | CMSException | GeneralSecurityException | RuntimeException e) {
            return false;
        }
    }

    /** The first signer of a PKCS#7 SignedData, with the given certificate or the one it carries. */
    static boolean verifyP7(CMSSignedData p7, byte[] cert, X509CertificateHolder[] signer) {
        try {
            SignerInformation info = p7.getSignerInfos().getSigners().iterator().next();
            signer[0] = cert != null && cert.length > 0 ? new X509CertificateHolder(cert)
                    : (X509CertificateHolder) p7.getCertificates().getMatches(info.getSID()).iterator().next();
            return info.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(BC).build(signer[0]));
        } catch (IOException | CMSException | OperatorCreationException | CertificateException | RuntimeException e) {
            return false;
        }
    }

    /**
     * An SES_Signature: version 4 {TBS_Sign, cert, algorithm, signature}, older versions
     * {TBS_Sign with the cert at 5, signature}; the data hash is the 4th item of TBS_Sign. The
     * signer's certificate must be cert when one is given.
     */
    static boolean verifySes(ASN1Sequence ses, byte[] cert, byte[] hash, X509CertificateHolder[] signer) {
        try {
            ASN1Sequence tbs = ASN1Sequence.getInstance(ses.getObjectAt(0));
            boolean v4 = ses.size() > 2;
            byte[] own = ASN1OctetString.getInstance(v4 ? ses.getObjectAt(1) : tbs.getObjectAt(5)).getOctets();
            signer[0] = new X509CertificateHolder(own);
            return (cert == null || cert.length == 0 || Arrays.equals(cert, own))
                    && sm2Verify(own, DERBitString.getInstance(ses.getObjectAt(v4 ? 3 : 1)).getBytes(), tbs.getEncoded())
                    && Arrays.equals(hash, DERBitString.getInstance(tbs.getObjectAt(3)).getBytes());
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /** SM3withSM2 of data with the certificate's key; the signature DER or r||s (64 bytes). */
    static boolean sm2Verify(byte[] cert, byte[] signature, byte[] data) {
        try {
            if (signature.length == 64) {
                signature = new DERSequence(new ASN1Encodable[]{
                        new ASN1Integer(new BigInteger(1, Arrays.copyOf(signature, 32))),
                        new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(signature, 32, 64)))}).getEncoded();
            }
            Signature sm2 = Signature.getInstance("SM3withSM2", BC);
            sm2.initVerify(new JcaX509CertificateConverter().setProvider(BC)
                    .getCertificate(new X509CertificateHolder(cert)).getPublicKey());
            sm2.update(data);
            return sm2.verify(signature);
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            return false;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) {
            b.write(buf, 0, n);
        }
        return b.toByteArray();
    }

    /** The up-call of the library into the viewer's static signing methods. */
    private static Object callView(String method, Object... args) {
        try {
            Class<?> view = Class.forName(VIEW_CLASS, true, ShadowSPSignature.class.getClassLoader());
            Class<?>[] types = new Class<?>[args.length];
            for (int i = 0; i < args.length; i++) {
                types[i] = byte[].class;
            }
            return view.getMethod(method, types).invoke(null, args);
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException(e.getCause());
        }
    }
}
