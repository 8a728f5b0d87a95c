/*
 * Exercises seals, signatures and key stores under Robolectric with native graphics. BouncyCastle
 * builds the ASN.1 seals and certificates here, and the results are checked here as well, with
 * PDFBox and BouncyCastle rather than with the code under test. setUp registers the provider,
 * mints fresh SM2 and RSA key pairs with self-signed certificates, and starts a stub stamp server
 * holding both keys; tearDown stops that server. Most viewer tests build a PDF with PDFBox, open
 * it through PDFNewActivity, call one doSave method, then save or reread the file and check it.
 * Singletons reached through getInstance keep settings from earlier calls, so each test sets the
 * sign type, seal mode, server URL or PFX it relies on.
 */
package com.almetix.iapppdf.signature;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.almetix.iapppdf.listener.OnClickLocateViewOkBtnListener;
import com.almetix.iapppdf.listener.OnInsertKGSealCompleteListener;
import com.almetix.iapppdf.ui.viewer.IAppPDFView;
import com.almetix.iapppdf.ui.viewer.LocateSignatureView;
import com.zx.datafingerprint.PDFNewActivity;
import com.zx.datafingerprint.R;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import com.almetix.iapppdf.ui.viewer.PDFHandWriteView;

import com.almetix.signatureserver.ConnectStampSystemUtil;
import com.almetix.signatureserver.SignatureInfo;
import com.almetix.signatureserver.server.SignatureStubServer;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Seals, signatures, PFX key stores and the hardware token; keys and certificates are made here. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignaturesTest {

    /**
     * JUnit's TemporaryFolder rule gives each test a fresh directory and deletes it afterwards.
     * Key stores, PDFs, pictures and OFD packages live here; the token files do not, because the
     * token reader looks in the app's files directory.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Every SM2 or SM3 request passes this provider name, so the sm2p256v1 curve and SM3withSM2
     * resolve to BouncyCastle.
     */
    static final String BC = BouncyCastleProvider.PROVIDER_NAME;
    /**
     * One day in milliseconds, 86,400,000. The 24L keeps the product in long, so 365 * DAY, which
     * is 31,536,000,000, does not overflow int.
     */
    static final long DAY = 24L * 3600 * 1000;

    /**
     * The seal maker's key signs seals and never signs documents; its certificate is embedded in
     * each seal as the maker certificate.
     */
    KeyPair makerKey;
    X509Certificate makerCert;
    /**
     * The document signer. Its certificate goes into the seals' usable list and, under alias
     * SM2KEY, into the server's key store.
     */
    KeyPair signerKey;
    X509Certificate signerCert;
    /**
     * RSA material, used for PFX signing and stored on the server under RSAKEY.
     */
    KeyPair rsaKey;
    X509Certificate rsaCert;
    /**
     * The stub stamp server, rebuilt for each test. Tests reach it only through getBaseUrl.
     */
    SignatureStubServer server;

    @Before
    public void setUp() throws Exception {
        // Guarded so repeated setUp calls install the provider only once.
        if (Security.getProvider(BC) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        // Keys are generated fresh for each test. Each certificate's serial is the current
        // millisecond and its validity starts a day back, so it is already valid when used.
        makerKey = sm2Keys();
        makerCert = cert("CN=Seal Maker", makerKey, "SM3withSM2");
        signerKey = sm2Keys();
        signerCert = cert("CN=Signer", signerKey, "SM3withSM2");
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        rsa.initialize(2048);
        rsaKey = rsa.generateKeyPair();
        rsaCert = cert("CN=RSA Signer", rsaKey, "SHA256withRSA");
        // The server's PKCS12 is written in two passes: first the SM2 entry, then a reload that
        // adds the RSA entry under the same password. Storing back to the same file leaves one
        // store holding both aliases.
        File p12 = p12("server.p12", "serverpw", "SM2KEY", signerKey, signerCert);
        KeyStore ks = KeyStore.getInstance("PKCS12", BC);
        ks.load(new FileInputStream(p12), "serverpw".toCharArray());
        ks.setKeyEntry("RSAKEY", rsaKey.getPrivate(), "serverpw".toCharArray(), new Certificate[]{rsaCert});
        ks.store(new FileOutputStream(p12), "serverpw".toCharArray());
        // The key store file must be complete before this constructor runs, because the server
        // gets only its path and password.
        server = new SignatureStubServer(p12.getPath(), "serverpw", 0);
    }

    @After
    public void tearDown() {
        // Stops the server so it does not outlive its test.
        server.stop();
    }

    // ---- key material ----

    static KeyPair sm2Keys() throws Exception {
        // An EC generator on the named curve sm2p256v1, which gives an SM2 key pair.
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC", BC);
        g.initialize(new ECGenParameterSpec("sm2p256v1"));
        return g.generateKeyPair();
    }

    /**
     * Issuer and subject are the same DN and the certificate is signed with its own key, so it is
     * self-signed. For example, with now = T, validity runs from T minus 86,400,000 ms to T plus
     * 365 days. The serial is T itself.
     */
    static X509Certificate cert(String dn, KeyPair keys, String alg) throws Exception {
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name(dn),
                BigInteger.valueOf(now), new Date(now - DAY), new Date(now + 365 * DAY), new X500Name(dn), keys.getPublic());
        return new JcaX509CertificateConverter().setProvider(BC)
                .getCertificate(b.build(new JcaContentSignerBuilder(alg).setProvider(BC).build(keys.getPrivate())));
    }

    /**
     * Writes a one-entry PKCS12 file. load(null, null) starts an empty store, and the entry and
     * the store share one password. The file comes from tmp.newFile, which throws if the name
     * already exists in this test.
     */
    File p12(String name, String password, String alias, KeyPair keys, X509Certificate cert) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12", BC);
        ks.load(null, null);
        ks.setKeyEntry(alias, keys.getPrivate(), password.toCharArray(), new Certificate[]{cert});
        File f = tmp.newFile(name);
        OutputStream out = new FileOutputStream(f);
        ks.store(out, password.toCharArray());
        out.close();
        return f;
    }

    /** A version 4 electronic seal (GB/T 38540 SES_Seal) of the maker, usable with the given certificates. */
    byte[] seal(X509Certificate... usableCerts) throws Exception {
        // Uses the fixture maker key with SM3withSM2, so seal(signerCert) gives a version 4 seal
        // that lists the signer as usable.
        return seal(makerKey, makerCert, "SM3withSM2", "1.2.156.10197.1.501", usableCerts);
    }

    /** The same seal, signed by the given maker with the given algorithm. */
    byte[] seal(KeyPair maker, X509Certificate makerCert, String alg, String oid, X509Certificate... usableCerts) throws Exception {
        // Field order must match what Asn1GMSealDecode reads. The header is type "ES", version 4
        // and vendor. Next comes the ID "SEAL-0001". The property holds type 1, the name, a list
        // type of 1, the usable certificates as octet strings, then three GeneralizedTimes:
        // created and valid-from a day ago, valid-to 30 days ahead.
        long now = System.currentTimeMillis();
        ASN1EncodableVector certList = new ASN1EncodableVector();
        for (X509Certificate c : usableCerts) {
            certList.add(new DEROctetString(c.getEncoded()));
        }
        DERSequence header = seq(new DERIA5String("ES"), new ASN1Integer(4), new DERIA5String("TESTVENDOR"));
        DERSequence property = seq(new ASN1Integer(1), new DERUTF8String("测试专用章"), new ASN1Integer(1),
                new DERSequence(certList), new DERGeneralizedTime(new Date(now - DAY)),
                new DERGeneralizedTime(new Date(now - DAY)), new DERGeneralizedTime(new Date(now + 30 * DAY)));
        // The picture claims PNG at 40 by 40, but its bytes are three placeholder values, not a
        // decodable image. ofdSeal rebuilds this part when a seal must actually be drawn.
        DERSequence picture = seq(new DERIA5String("PNG"), new DEROctetString(new byte[]{1, 2, 3}),
                new ASN1Integer(40), new ASN1Integer(40));
        DERSequence sealInfo = seq(header, new DERIA5String("SEAL-0001"), property, picture);
        Signature s = Signature.getInstance(alg, BC);
        s.initSign(maker.getPrivate());
        // The maker's signature covers only the DER of sealInfo. The certificate and OID beside it
        // are not signed, unlike sealV2.
        s.update(sealInfo.getEncoded());
        // Result layout: sealInfo, maker certificate, the OID passed in, and the signature as a
        // bit string. The lapsed-certificate case relies on the certificate here being independent
        // of the signing key's validity.
        return seq(sealInfo, new DEROctetString(makerCert.getEncoded()),
                new ASN1ObjectIdentifier(oid), new DERBitString(s.sign())).getEncoded();
    }


    /** A version 2 seal (older layout: UTCTime dates, cert, algorithm and signature in a trailing sequence). */
    byte[] sealV2(X509Certificate... usableCerts) throws Exception {
        // The version 2 layout differs in three ways. The property has no list-type integer. Dates
        // are UTCTime. Certificate, OID and signature sit inside one trailing sequence.
        long now = System.currentTimeMillis();
        ASN1EncodableVector certList = new ASN1EncodableVector();
        for (X509Certificate c : usableCerts) {
            certList.add(new DEROctetString(c.getEncoded()));
        }
        DERSequence sealInfo = seq(seq(new DERIA5String("ES"), new ASN1Integer(2), new DERIA5String("TESTVENDOR")),
                new DERIA5String("SEAL-0002"),
                seq(new ASN1Integer(1), new DERUTF8String("旧版专用章"), new DERSequence(certList),
                        new org.bouncycastle.asn1.DERUTCTime(new Date(now - DAY)),
                        new org.bouncycastle.asn1.DERUTCTime(new Date(now - DAY)),
                        new org.bouncycastle.asn1.DERUTCTime(new Date(now + 30 * DAY))),
                seq(new DERIA5String("PNG"), new DEROctetString(new byte[]{1}), new ASN1Integer(40), new ASN1Integer(40)));
        DEROctetString cert = new DEROctetString(makerCert.getEncoded());
        ASN1ObjectIdentifier oid = new ASN1ObjectIdentifier("1.2.156.10197.1.501");
        Signature s = Signature.getInstance("SM3withSM2", BC);
        s.initSign(makerKey.getPrivate());
        // Here the maker signs the sequence of sealInfo, certificate and OID, not sealInfo alone.
        // The decoder must rebuild exactly this sequence to check the seal.
        s.update(seq(sealInfo, cert, oid).getEncoded());
        return seq(sealInfo, seq(cert, oid, new DERBitString(s.sign()))).getEncoded();
    }

    static DERSequence seq(org.bouncycastle.asn1.ASN1Encodable... items) {
        return new DERSequence(items);
    }

    /**
     * An SM3 digest is 32 bytes. Tests hash document content here and compare it with what the
     * signer embedded.
     */
    static byte[] sm3(byte[] data) {
        SM3Digest d = new SM3Digest();
        d.update(data, 0, data.length);
        byte[] out = new byte[32];
        d.doFinal(out, 0);
        return out;
    }

    /**
     * "SM2KEY" is the alias the server's store holds the signer key under, and "SEAL-0001" is the
     * ID written by seal(). The seal argument may be null on paths that sign with a PFX or PKCS12
     * instead of a server seal.
     */
    SignatureInfo signatureInfo(byte[] seal) {
        return new SignatureInfo("测试专用章", "测试单位", "张三", "SM2KEY", "SEAL-0001", seal);
    }

    // ---- GB seal signature, decode and verification ----

    @Test
    public void gbSignatureOfTheStampSystemDecodesAndVerifies() throws Exception {
        // The hash is computed here and sent to the server. The checks below prove the server
        // embedded it unchanged and signed with the signer key, not the maker key.
        byte[] seal = seal(signerCert);
        byte[] hash = sm3("document".getBytes());
        String b64 = new ConnectStampSystemUtil(server.getBaseUrl(), signatureInfo(seal)).textSign(hash).getGbSignature();

        // Decoding the seal alone must give back its version, name, picture width of 40 and the
        // maker certificate.
        GMSealInfo sealInfo = Asn1GMSealDecode.getSealInfo(seal);
        assertEquals(4, sealInfo.getVersion());
        assertEquals("测试专用章", sealInfo.getName());
        assertEquals(40, sealInfo.getWidth());
        assertArrayEquals(makerCert.getEncoded(), sealInfo.getCert());

        // Base64 flag 0 is Android's DEFAULT. The decoded SES signature reports its header version
        // as the string "4".
        GMSignSealInfo info = Asn1GMSealDecode.sealinfo(ASN1Sequence.getInstance(android.util.Base64.decode(b64, 0)));
        assertEquals("4", info.getHeaderVer());
        assertArrayEquals(hash, info.getHash());
        assertArrayEquals(signerCert.getEncoded(), info.getCert());
        // verifySignatureStructure returns normally on success and signals failure with a
        // RuntimeException, as the next test shows.
        new VerifySealUtil().verifySignatureStructure(info, hash);
    }

    @Test
    public void gbSignatureOnASealMadeWithAnRsaKeyVerifies() throws Exception {
        // The maker signs this seal with RSA and SHA1withRSA, so seal verification cannot assume
        // an SM2 maker.
        byte[] seal = seal(rsaKey, rsaCert, "SHA1withRSA", "1.2.840.113549.1.1.5", signerCert);
        String b64 = new ConnectStampSystemUtil(server.getBaseUrl(), signatureInfo(seal)).textSign(sm3("document".getBytes())).getGbSignature();

        // verifyGbSeal hashes "document" with SM3 again, which equals the hash the server signed.
        verifyGbSeal(b64, "document");
    }

    @Test
    public void tamperedDocumentOrSignatureFailsVerification() throws Exception {
        byte[] hash = sm3("document".getBytes());
        String b64 = new ConnectStampSystemUtil(server.getBaseUrl(), signatureInfo(seal(signerCert))).textSign(hash).getGbSignature();
        GMSignSealInfo info = Asn1GMSealDecode.sealinfo(ASN1Sequence.getInstance(android.util.Base64.decode(b64, 0)));
        try {
            // Only the document hash differs here. The expected message is the one for a hash
            // mismatch.
            new VerifySealUtil().verifySignatureStructure(info, sm3("changed".getBytes()));
            fail("a changed document passed");
        } catch (RuntimeException e) {
            assertEquals("验证失败，文档已被篡改！", e.getMessage());
        }
        // Flips the lowest bit of the last byte of the signed content, then verifies with the
        // correct hash. Only the signature check can fail, which the second expected message
        // shows.
        byte[] tbs = info.getTosignData();
        tbs[tbs.length - 1] ^= 1;
        try {
            new VerifySealUtil().verifySignatureStructure(info, hash);
            fail("a changed signed content passed");
        } catch (RuntimeException e) {
            assertEquals("验证签名值失败！", e.getMessage());
        }
        long now = System.currentTimeMillis(); // a seal made after its maker's certificate ran out
        // This maker certificate was valid from 10 days ago to 5 days ago, but seal() stamps the
        // seal's creation a day ago. The seal is therefore dated after the certificate ran out.
        // Serial ONE is enough because the certificate is never stored.
        JcaX509v3CertificateBuilder lapsedBuilder = new JcaX509v3CertificateBuilder(new X500Name("CN=Seal Maker"),
                BigInteger.ONE, new Date(now - 10 * DAY), new Date(now - 5 * DAY), new X500Name("CN=Seal Maker"), makerKey.getPublic());
        X509Certificate lapsed = new JcaX509CertificateConverter().setProvider(BC).getCertificate(
                lapsedBuilder.build(new JcaContentSignerBuilder("SM3withSM2").setProvider(BC).build(makerKey.getPrivate())));
        byte[] lapsedSeal = seal(makerKey, lapsed, "SM3withSM2", "1.2.156.10197.1.501", signerCert);
        try {
            verifyGbSeal(new ConnectStampSystemUtil(server.getBaseUrl(), signatureInfo(lapsedSeal)).textSign(hash).getGbSignature(), "document");
            fail("a seal made after its maker's certificate ran out passed");
        } catch (RuntimeException e) {
            // Only the part of the message naming the maker certificate's validity is matched; the
            // rest may vary.
            assertTrue(e.getMessage(), e.getMessage().contains("制章人证书有效期"));
        }
    }

    // ---- PFX key store ----

    @Test
    public void pfxSignsP1AndP7() throws Exception {
        // Alias "user" and password "123456" match the arguments in setPFXInfo and the later PFX
        // tests.
        File pfx = p12("user.pfx", "123456", "user", rsaKey, rsaCert);
        PFXUtil pfxUtil = PFXUtil.getInstance();
        // setPFXInfo returns 0 on success and loads the PFX into the singleton; the getters and
        // signers below use it.
        assertEquals(0, pfxUtil.setPFXInfo(pfx.getPath(), "123456"));
        assertEquals("CN=RSA Signer", pfxUtil.getSubjectNameByPfx());

        byte[] data = "to be signed".getBytes();
        // P1 is a bare PKCS#1 signature. It verifies with SHA256withRSA over the raw data, so
        // signP1 hashes with SHA-256.
        byte[] p1 = pfxUtil.signP1(data);
        Signature check = Signature.getInstance("SHA256withRSA");
        check.initVerify(rsaCert.getPublicKey());
        check.update(data);
        assertTrue(check.verify(p1));

        // signP7: the certificate chain with the P1 signature as content
        CMSSignedData p7 = new CMSSignedData(pfxUtil.signP7(data));
        // signP7 does not sign data directly. Its encapsulated content is the P1 signature, and it
        // carries exactly one certificate.
        assertArrayEquals(p1, (byte[]) p7.getSignedContent().getContent());
        assertEquals(1, p7.getCertificates().getMatches(null).size());

        // signP7New: a SignedData whose signer verifies over the data
        CMSSignedData p7New = new CMSSignedData(pfxUtil.signP7New(data));
        // signP7New, by contrast, encapsulates the data itself. Its signer verifies against
        // rsaCert with a SHA-256 digest.
        SignerInformation signer = p7New.getSignerInfos().getSigners().iterator().next();
        assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(BC).build(rsaCert)));
        assertEquals("2.16.840.1.101.3.4.2.1", signer.getDigestAlgOID()); // SHA-256
        assertArrayEquals(data, (byte[]) p7New.getSignedContent().getContent());
    }

    @Test
    public void wrongPfxPasswordIsRefused() throws Exception {
        File pfx = p12("user.pfx", "123456", "user", rsaKey, rsaCert);
        // Both entry points report 301 for a wrong password: the stream check and loading from a
        // path.
        assertEquals(301, PFXUtil.getInstance().verifyPassword(new FileInputStream(pfx), "654321"));
        assertEquals(301, PFXUtil.getInstance().setPFXInfo(pfx.getPath(), "654321"));
    }

    // ---- hardware token ----

    File token(String device, String text) throws Exception {
        // Token devices are properties files named after the device in the app's files/mtoken
        // directory. mkdirs tolerates the directory already existing.
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "mtoken");
        dir.mkdirs();
        File f = new File(dir, device + ".properties");
        OutputStream out = new FileOutputStream(f);
        out.write(text.getBytes("UTF-8"));
        out.close();
        return f;
    }

    /**
     * The call order matters: list devices, connect, enumerate applications, enumerate containers
     * of the first application, read container info, log in, disconnect. Each step returns 0 on
     * success.
     */
    @Test
    public void tokenListsConnectsAndChecksThePin() throws Exception {
        // TFUtil is a singleton holding the first context it gets, so one test covers the token
        token("mToken-TF-01", "type=0\napps=SIGNAPP\napp.SIGNAPP.pin=12345678\napp.SIGNAPP.containers=SM2CON\n"
                + "con.SM2CON.type=2\ncon.SM2CON.state=1\n");
        Context context = RuntimeEnvironment.getApplication();
        TFUtil tf = TFUtil.getInstance(context);
        List<String> devices = new ArrayList<String>();
        assertEquals(0, tf.getDeviceList(devices));
        assertEquals(Arrays.asList("mToken-TF-01"), devices);
        assertEquals(0, tf.connect("mToken-TF-01"));
        List<String> apps = new ArrayList<String>();
        assertEquals(0, tf.enumApplication(apps));
        List<String> containers = new ArrayList<String>();
        assertEquals(0, tf.enumContainer(containers, apps.get(0)));
        // Container info comes back through one-element arrays used as out parameters. type[0] is
        // 2 because the token file sets con.SM2CON.type=2.
        int[] type = new int[1], state = new int[1], flag = new int[1], aa = new int[1], sa = new int[1];
        assertEquals(0, tf.getContainerInfo("SIGNAPP", containers.get(0), type, state, flag, aa, sa));
        assertEquals(2, type[0]);
        // The wrong PIN gives LOGIN_PIN_ERROR_CODE. getMessageByCode maps that code to the exact
        // text shown, trailing space included. The PIN from the file then logs in.
        assertEquals(TFUtil.LOGIN_PIN_ERROR_CODE, tf.login("SIGNAPP", "00000000"));
        assertEquals("密码验证失败,请输入正确的密码 ", tf.getMessageByCode(TFUtil.LOGIN_PIN_ERROR_CODE));
        assertEquals(0, tf.login("SIGNAPP", "12345678"));
        tf.disconnect();
        // no Bluetooth token is there
        assertEquals(TFUtil.ENUMDEVICES_ERROR_CODE, tf.getBLEDeviceList(new ArrayList<String>()));
        assertEquals("扫描设备失败，未发现设备", tf.getMessageByCode(TFUtil.ENUMDEVICES_ERROR_CODE));
    }

    // ---- through the viewer as the app opens it (PDFNewActivity, with its copyright key)

    File pdf(String name, int pages) throws Exception {
        // Each page gets "Page n Signature:" in 14-point Helvetica with its baseline at (72, 700)
        // on PDPage's default letter-size page. insertSignatureInText later searches for that
        // text.
        File f = new File(tmp.getRoot(), name);
        PDDocument d = new PDDocument();
        for (int i = 0; i < pages; i++) {
            PDPage page = new PDPage();
            d.addPage(page);
            PDPageContentStream text = new PDPageContentStream(d, page);
            text.beginText();
            text.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 14);
            text.newLineAtOffset(72, 700);
            text.showText("Page " + (i + 1) + " Signature:");
            text.endText();
            text.close();
        }
        d.save(f);
        d.close();
        return f;
    }

    IAppPDFView open(File pdf) {
        // Opens the file the way an external viewer intent would. setup drives the activity
        // through create, start and resume.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(pdf));
        PDFNewActivity activity = Robolectric.buildActivity(PDFNewActivity.class, intent).setup().get();
        // Idling the main looper runs work the activity posted while opening, so the view below is
        // populated.
        shadowOf(Looper.getMainLooper()).idle();
        FrameLayout frame = activity.findViewById(R.id.book_frame);
        // The viewer is the first child of the book_frame layout.
        return (IAppPDFView) frame.getChildAt(0);
    }

    /** A red 200x100 seal picture. */
    String sealImage() throws Exception {
        // 200 by 100 pixels, opaque, with every pixel the same red. PNG is lossless, so the
        // quality argument does not alter the pixels.
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFFD02020);
        File f = new File(tmp.getRoot(), "seal.png");
        OutputStream out = new FileOutputStream(f);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return f.getPath();
    }

    /** Result of an asynchronous seal insert, waited for on the main looper. */
    static class SealResult implements OnInsertKGSealCompleteListener {
        /**
         * Boxed Boolean, so null means the callback has not run yet. code keeps the result code
         * for the refusal cases.
         */
        Boolean success;
        int code;

        @Override
        public void onResult(boolean isSuccess, int resultCode) {
            success = isSuccess;
            code = resultCode;
        }

        /**
         * Polls up to 1000 times with a 10 ms sleep, about ten seconds in all. Each pass also
         * idles the main looper, so a callback posted there gets run. If none arrives, the
         * assertion fails with "no result".
         */
        SealResult await() throws InterruptedException {
            for (int i = 0; i < 1000 && success == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            assertNotNull("no result", success);
            return this;
        }
    }

    PDDocument saved(IAppPDFView view) throws Exception {
        // The nanoTime suffix lets one test save several copies without a name clash.
        // saveAsDocument returns 0 on success.
        File copy = new File(tmp.getRoot(), "saved" + System.nanoTime() + ".pdf");
        assertEquals(0, view.saveAsDocument(copy.getPath()));
        return Loader.loadPDF(copy);
    }

    static List<COSDictionary> seals(PDDocument doc, int page) throws Exception {
        List<COSDictionary> seals = new ArrayList<COSDictionary>();
        // Keeps only annotations with the viewer's seal subtype, and returns their raw
        // dictionaries so tests can read the KGSeal sub-dictionary.
        for (PDAnnotation a : doc.getPage(page).getAnnotations()) {
            if ("GoldGrid:AddSeal".equals(a.getSubtype())) {
                seals.add(a.getCOSObject());
            }
        }
        return seals;
    }

    /** The seal's signature as the viewer stores it: UTF-16LE text. */
    static String sealText(COSDictionary seal, String key) throws Exception {
        // The value under the key must be a COSString inside a KGSeal dictionary; otherwise the
        // cast or lookup throws. The bytes are then decoded as UTF-16LE.
        return new String(((COSString) seal.getCOSDictionary(COSName.getPDFName("KGSeal")).getDictionaryObject(key))
                .getBytes(), "UTF-16LE");
    }

    /** Verifies a GB seal signature (SES_Signature, Base64) over the SM3 of the document hash string. */
    static void verifyGbSeal(String sesBase64, String kgHash) throws Exception {
        // Base64 DEFAULT decoding, then the same decode-and-verify path the direct tests use. The
        // hash checked is SM3 over the hash string's bytes.
        GMSignSealInfo info = Asn1GMSealDecode.sealinfo(ASN1Sequence.getInstance(android.util.Base64.decode(sesBase64, 0)));
        new VerifySealUtil().verifySignatureStructure(info, sm3(kgHash.getBytes()));
    }

    static void touch(LocateSignatureView view, float x, float y) {
        // A tap: down and up at the same point, 50 ms apart.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void locatedSignatureImageBecomesAKGSealSignedWithThePfx() throws Exception {
        IAppPDFView view = open(pdf("locate.pdf", 1));
        // The listener records page, x, y, width and height, in that order, for each OK and each
        // cancel.
        final List<float[]> ok = new ArrayList<float[]>();
        final List<float[]> cancelled = new ArrayList<float[]>();
        view.setOnClickLocateViewOkBtnListener(new OnClickLocateViewOkBtnListener() {
            @Override
            public void clickOkBtn(int page, float x, float y, float w, float h) {
                ok.add(new float[]{page, x, y, w, h});
            }

            @Override
            public void clickCancelBtn(int page, float x, float y, float w, float h) {
                cancelled.add(new float[]{page, x, y, w, h});
            }
        });
        String image = sealImage();
        Bitmap bitmap = BitmapFactory.decodeStream(new FileInputStream(image));
        // by size; exit button at the frame's top right
        LocateSignatureView locate = view.openLocateSignature(bitmap, 120, 60, 0);
        RectF frame = locate.getFloatFrame();
        touch(locate, frame.right, frame.top);
        // by size, sealer; by width/height ratio, with and without sealer: OK and exit by call
        view.openLocateSignature(bitmap, 120, 60, 0, true);
        view.callLocateViewBtn(false);
        view.openLocateSignature(bitmap, 2f, 0);
        view.callLocateViewBtn(false);
        locate = view.openLocateSignature(bitmap, 2f, 0, true);
        frame = locate.getFloatFrame();
        // On the last frame, a tap at the top-left corner is OK. That gives three cancels and one
        // OK, and after OK the locate view has been removed from its parent.
        touch(locate, frame.left, frame.top);
        assertEquals(3, cancelled.size());
        assertEquals(1, ok.size());
        assertNull(locate.getParent());

        // at holds page, x, y, w, h. Page must be 0 and the size positive.
        float[] at = ok.get(0);
        assertEquals(0, (int) at[0]);
        assertTrue(at[3] > 0 && at[4] > 0);
        File p12 = p12("user.p12", "123456", "seal", signerKey, signerCert);
        SealResult result = new SealResult();
        // doSaveKGSeal takes width and height before x and y, so the listener's indexes are passed
        // as 3, 4, 1, 2, then page 0.
        view.doSaveKGSeal(p12.getPath(), "123456", "seal", image, at[3], at[4], at[1], at[2], 0,
                signatureInfo(null), result);
        assertTrue(result.await().success);
        SealResult refused = new SealResult(); // a wrong password inserts no seal
        // The same insert with a wrong password reports failure. That is why the saved file holds
        // exactly one seal.
        view.doSaveKGSeal(p12.getPath(), "654321", "seal", image, at[3], at[4], at[1], at[2], 0,
                signatureInfo(null), refused);
        assertFalse(refused.await().success);

        PDDocument doc = saved(view);
        List<COSDictionary> seals = seals(doc, 0);
        assertEquals(1, seals.size());
        COSDictionary seal = seals.get(0);
        assertNotNull(seal.getCOSDictionary(COSName.AP));
        // The seal's rectangle starts at the x the locate frame reported, within half a point.
        assertEquals(at[1], new org.apache.pdfbox.pdmodel.common.PDRectangle(seal.getCOSArray(COSName.RECT)).getLowerLeftX(), 0.5);
        String cert = sealText(seal, "Cert");
        // The stored Cert text contains the signer certificate in NO_WRAP Base64. Sign is Base64
        // PKCS#7 that verifies against the signer certificate.
        assertTrue(cert.contains(android.util.Base64.encodeToString(signerCert.getEncoded(), android.util.Base64.NO_WRAP)));
        CMSSignedData p7 = new CMSSignedData(android.util.Base64.decode(sealText(seal, "Sign"), 0));
        assertTrue(p7.getSignerInfos().getSigners().iterator().next()
                .verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(BC).build(signerCert)));
    }

    @Test
    public void gmKGSealIsSignedByTheServerOverTheDocumentHash() throws Exception {
        IAppPDFView view = open(pdf("gm.pdf", 1));
        // The hash is taken before the seal is added; the signature is checked against it below.
        String kgHash = SignatureUtil.getInstance().getKGHash(view.getDocument());
        // doSaveGMKGSeal takes no server address, so the seal mode and URL must be set on the
        // SignatureUtil singleton first.
        SignatureUtil.getInstance().setSignSeal(SignatureUtil.SignSeal.SINGLE);
        SignatureUtil.getInstance().setServerUrl(server.getBaseUrl());
        view.doSaveGMKGSeal(sealImage(), 100, 50, 300, 500, 0, signatureInfo(seal(signerCert)), "");

        COSDictionary seal = seals(saved(view), 0).get(0);
        // A version 4 seal signed through the server is tagged GMV4 in the seal dictionary. The
        // stamp-system path below is tagged GB instead.
        assertEquals("GMV4", seal.getCOSDictionary(COSName.getPDFName("KGSeal")).getString("ESType"));
        verifyGbSeal(sealText(seal, "Sign"), kgHash);
    }

    @Test
    public void gbKGSealComesFromTheStampSystem() throws Exception {
        IAppPDFView view = open(pdf("gb.pdf", 1));
        String kgHash = SignatureUtil.getInstance().getKGHash(view.getDocument());
        SignatureUtil.getInstance().setSignSeal(SignatureUtil.SignSeal.SINGLE);
        SignatureInfo info = signatureInfo(seal(signerCert));
        // The GB path gets its server connection as an argument instead of through SignatureUtil's
        // URL.
        view.doSaveGBKGSeal(sealImage(), 100, 50, 300, 500, 0, info, new ConnectStampSystemUtil(server.getBaseUrl(), info));

        COSDictionary seal = seals(saved(view), 0).get(0);
        assertEquals("GB", seal.getCOSDictionary(COSName.getPDFName("KGSeal")).getString("ESType"));
        verifyGbSeal(sealText(seal, "Sign"), kgHash);
    }

    @Test
    public void perforationSealIsSplitOverThePagesAndNeedsTwo() throws Exception {
        IAppPDFView view = open(pdf("perforation.pdf", 3));
        Bitmap bitmap = BitmapFactory.decodeStream(new FileInputStream(sealImage()));
        SealResult result = new SealResult();
        // Flag 2 is Android's Base64.NO_WRAP. The seal is split across the three pages of a 3-page
        // document.
        view.doSavePerforationDivSeal(bitmap, 300, android.util.Base64.encodeToString(signerCert.getEncoded(), 2),
                "sealdata", "qfz", "SM3", signatureInfo(null), result);
        assertTrue(result.await().success);

        PDDocument doc = saved(view);
        COSDictionary parent = seals(doc, 0).get(0);
        // The first seal on page 0 is the parent, tagged StraddleType 3. Its KGChildren array has
        // 3 entries, while pages 1 and 2 hold 2 and 1 seal annotations.
        assertEquals("3", parent.getCOSDictionary(COSName.getPDFName("KGSeal")).getString("StraddleType"));
        assertEquals(2, seals(doc, 1).size());
        assertEquals(1, seals(doc, 2).size());
        assertEquals(3, parent.getCOSDictionary(COSName.getPDFName("KGSeal")).getCOSArray(COSName.getPDFName("KGChildren")).size());

        IAppPDFView single = open(pdf("single.pdf", 1));
        SealResult refused = new SealResult();
        // A one-page document is refused with result code 3008, even with null certificate, data
        // and info.
        single.doSavePerforationDivSeal(bitmap, 300, null, null, "qfz", "SM3", null, refused);
        assertEquals(3008, refused.await().code);
    }

    @Test
    public void seriesSealGoesOnEachPageOfTheRange() throws Exception {
        IAppPDFView view = open(pdf("series.pdf", 3));
        SealResult result = new SealResult();
        // One box per page of the range. The range 2 to 3 is 1-based: page indexes 1 and 2 each
        // get one seal, and index 0 gets none.
        RectF[] boxes = {new RectF(300, 500, 400, 550), new RectF(300, 500, 400, 550)};
        view.doSaveKGSeriesSeal(android.util.Base64.encodeToString(signerCert.getEncoded(), 2), "sealdata", "series",
                sealImage(), boxes, 2, 3, signatureInfo(null), result);
        assertTrue(result.await().success);

        PDDocument doc = saved(view);
        assertEquals(0, seals(doc, 0).size());
        assertEquals(1, seals(doc, 1).size());
        assertEquals(1, seals(doc, 2).size());
    }

    @Test
    public void gmSignatureFieldVerifiesOverTheSignedBytes() throws Exception {
        File file = pdf("gmfield.pdf", 1);
        IAppPDFView view = open(file);
        // This call signs the opened file in place, so the test rereads the file itself rather
        // than a saved copy. Arguments: x, y, width, height, page, picture, location, info, signer
        // certificate, server address.
        view.doSaveGMSealForPDF(100, 100, 120, 60, 0, sealImage(), "北京", signatureInfo(seal(signerCert)),
                signerCert.getEncoded(), server.getBaseUrl());

        byte[] bytes = java.nio.file.Files.readAllBytes(file.toPath());
        PDSignature signature = Loader.loadPDF(bytes).getSignatureDictionaries().get(0);
        assertEquals("北京", signature.getLocation());
        // The field's Contents hold the DER SES signature. Its hash must be SM3 over the byte
        // range the PDF signature covers.
        ASN1Sequence ses = (ASN1Sequence) new org.bouncycastle.asn1.ASN1InputStream(signature.getContents()).readObject();
        new VerifySealUtil().verifySignatureStructure(Asn1GMSealDecode.sealinfo(ses), sm3(signature.getSignedContent(bytes)));
    }

    @Test
    public void certificateNotInTheSealListIsRefused() throws Exception {
        File file = pdf("refused.pdf", 1);
        IAppPDFView view = open(file);
        try {
            // The seal lists only signerCert, so signing with makerCert must throw with the
            // expected message.
            view.doSaveGMSealForPDF(100, 100, 120, 60, 0, sealImage(), null, signatureInfo(seal(signerCert)),
                    makerCert.getEncoded(), server.getBaseUrl());
            fail("a certificate outside the seal's list was used");
        } catch (RuntimeException e) {
            assertEquals("签章证书不在印章的证书列表中！", e.getMessage());
        }
        // The refusal happens before any signature field is added to the document.
        assertEquals(0, view.getDocument().getFields().getSignatureCount());
    }

    @Test
    public void gbSignatureFieldFromTheStampSystem() throws Exception {
        File file = pdf("gbfield.pdf", 1);
        IAppPDFView view = open(file);
        SignatureInfo info = signatureInfo(seal(signerCert));
        view.doSaveGBSealForPDF(100, 100, 120, 60, 0, sealImage(), null, info,
                new ConnectStampSystemUtil(server.getBaseUrl(), info));

        byte[] bytes = java.nio.file.Files.readAllBytes(file.toPath());
        verifyGbField(Loader.loadPDF(bytes).getSignatureDictionaries().get(0), bytes);
    }

    @Test
    public void doSaveSignatureSignsAFieldPkcs7OrPlacesAKGSeal() throws Exception {
        File file = pdf("digital.pdf", 1);
        IAppPDFView view = open(file);
        File pfx = p12("user.pfx", "123456", "user", rsaKey, rsaCert);
        // doSaveSignature is called below with null path, alias and password. In DIGITALLY mode it
        // signs with the PFX already loaded here.
        assertEquals(0, PFXUtil.getInstance().setPFXInfo(pfx.getPath(), "123456"));
        String image = sealImage();
        SignatureUtil.getInstance().setSignType(SignatureUtil.SignType.DIGITALLY);
        view.doSaveSignature(null, null, null, image, 100, 200, 220, 260, 0, signatureInfo(null), "审批", null);

        byte[] bytes = java.nio.file.Files.readAllBytes(file.toPath());
        PDDocument signedDoc = Loader.loadPDF(bytes);
        PDSignature signature = signedDoc.getSignatureDictionaries().get(0);
        // The signature's name is the PFX certificate's subject.
        assertEquals("CN=RSA Signer", signature.getName());
        // Contents are read as one ASN.1 object and re-encoded, which drops any bytes after it in
        // the reserved space. The encapsulated content must be the SHA-1 of the signed byte range.
        CMSSignedData p7 = new CMSSignedData(new org.bouncycastle.asn1.ASN1InputStream(signature.getContents()).readObject().getEncoded());
        assertArrayEquals(java.security.MessageDigest.getInstance("SHA-1").digest(signature.getSignedContent(bytes)),
                (byte[]) p7.getSignedContent().getContent());
        assertTrue(p7.getSignerInfos().getSigners().iterator().next()
                .verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(BC).build(rsaCert)));

        // In KGSEAL mode the same call places a seal from the given path, alias and password
        // instead, and reports through the callback. Its rectangle begins at x = 300.
        SignatureUtil.getInstance().setSignType(SignatureUtil.SignType.KGSEAL);
        SealResult result = new SealResult();
        view.doSaveSignature(pfx.getPath(), "user", "123456", image, 300, 500, 400, 550, 0, signatureInfo(null), null, result);
        assertTrue(result.await().success);
        COSDictionary seal = seals(saved(view), 0).get(0);
        assertEquals(300, new org.apache.pdfbox.pdmodel.common.PDRectangle(seal.getCOSArray(COSName.RECT)).getLowerLeftX(), 0.5);
        // Restores DIGITALLY so the singleton does not carry KGSEAL into later tests.
        SignatureUtil.getInstance().setSignType(SignatureUtil.SignType.DIGITALLY);
    }

    /** One page with the text "Signature:" and an empty text field "sign_here" at (72,600)-(272,650). */
    File formPdf() throws Exception {
        File f = pdf("form.pdf", 1);
        PDDocument d = Loader.loadPDF(f);
        // The widget is tied to page 0 in both directions and the field is added to the AcroForm,
        // so lookup by field name and by page both find it.
        PDAcroForm form = new PDAcroForm(d);
        d.getDocumentCatalog().setAcroForm(form);
        PDTextField field = new PDTextField(form);
        field.setPartialName("sign_here");
        PDAnnotationWidget widget = field.getWidgets().get(0);
        widget.setRectangle(new PDRectangle(72, 600, 200, 50));
        widget.setPage(d.getPage(0));
        d.getPage(0).getAnnotations().add(widget);
        form.getFields().add(field);
        d.save(f);
        d.close();
        return f;
    }

    static List<PDRectangle> stamps(PDDocument doc) throws Exception {
        List<PDRectangle> rects = new ArrayList<PDRectangle>();
        for (PDAnnotation a : doc.getPage(0).getAnnotations()) {
            // Only Stamp annotations with an appearance count, so an unrendered stamp would not
            // pass.
            if ("Stamp".equals(a.getSubtype()) && a.getAppearance() != null) {
                rects.add(a.getRectangle());
            }
        }
        return rects;
    }

    @Test
    public void signatureImageGoesIntoTheFieldAndOnTheText() throws Exception {
        IAppPDFView view = open(formPdf());
        String image = sealImage();
        // The field stamp sits at the field's left edge, x = 72, and its top, y = 650.
        view.insertSignatureInField(image, "sign_here", -1, 1f);
        // At factor 0.5 the 200-pixel-wide picture gives a stamp 100 wide. It must overlap the
        // text line whose baseline pdf() put at y = 700.
        view.insertSignatureInText(image, "Signature:", 0.5f);

        List<PDRectangle> stamps = stamps(saved(view));
        assertEquals(2, stamps.size());
        assertEquals(72, stamps.get(0).getLowerLeftX(), 0.5);
        assertEquals(650, stamps.get(0).getUpperRightY(), 0.5);
        assertEquals(100, stamps.get(1).getWidth(), 0.5);
        assertTrue(stamps.get(1).getLowerLeftY() < 710 && stamps.get(1).getUpperRightY() > 700);
    }

    @Test
    public void handwrittenSignatureIsSavedIntoTheNamedField() throws Exception {
        IAppPDFView view = open(formPdf());
        PDFHandWriteView pen = new PDFHandWriteView(view.getContext());
        // Measuring and laying out at 400 by 200 gives the pen view a size, so its touch events
        // draw.
        pen.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        pen.layout(0, 0, 400, 200);
        long t = SystemClock.uptimeMillis();
        // The stroke starts at (50, 50) and moves in x steps of 25 to (300, y), with y cycling
        // through 60, 70 and 50. It lifts at (300, 70), so the pen is not empty.
        pen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        for (int i = 1; i <= 10; i++) {
            pen.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, 50 + 25 * i, 50 + 10 * (i % 3), 0));
        }
        pen.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 300, 70, 0));
        assertFalse(pen.isEmpty());

        // Saving shows a dialog. The loop idles the looper, up to about ten seconds, until that
        // dialog closes.
        view.doSaveSignByFieldName(pen, "sign_here");
        for (int i = 0; i < 1000 && ShadowDialog.getLatestDialog().isShowing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        List<PDRectangle> stamps = stamps(saved(view));
        assertEquals(1, stamps.size());
        // The handwritten stamp lands at the field's left edge, x = 72.
        assertEquals(72, stamps.get(0).getLowerLeftX(), 0.5);
    }

    @Test
    public void withoutACopyrightKeyNoSealOrSignatureIsMade() throws Exception {
        File file = pdf("nokey.pdf", 1);
        byte[] before = java.nio.file.Files.readAllBytes(file.toPath());
        // A plain Activity hosts the view here, instead of PDFNewActivity.
        IAppPDFView view = new IAppPDFView(Robolectric.buildActivity(android.app.Activity.class).setup().get());
        view.setCopyRight("");
        assertEquals(0, view.openDocument(file.getPath()));
        view.doSaveGMSealForPDF(100, 100, 120, 60, 0, sealImage(), null, signatureInfo(seal(signerCert)),
                signerCert.getEncoded(), server.getBaseUrl());
        view.doSaveGMKGSeal(sealImage(), 100, 50, 300, 500, 0, signatureInfo(seal(signerCert)), "");
        // After both seal calls, the file is byte-for-byte unchanged and the view holds no
        // document.
        assertArrayEquals(before, java.nio.file.Files.readAllBytes(file.toPath()));
        assertNull(view.getDocument());
    }

    @Test
    public void olderSealVersionGetsAPkcs7OfTheServerSignature() throws Exception {
        IAppPDFView view = open(pdf("gm2.pdf", 1));
        String kgHash = SignatureUtil.getInstance().getKGHash(view.getDocument());
        SignatureUtil.getInstance().setSignSeal(SignatureUtil.SignSeal.SINGLE);
        SignatureUtil.getInstance().setServerUrl(server.getBaseUrl());
        // The passed SignatureInfo is updated by the call, so getSealVersion reads "2" afterwards.
        SignatureInfo info = signatureInfo(sealV2(signerCert));
        view.doSaveGMKGSeal(sealImage(), 100, 50, 300, 500, 0, info, "");
        assertEquals("2", info.getSealVersion());

        COSDictionary seal = seals(saved(view), 0).get(0);
        // Sign holds detached PKCS#7. The content is supplied here as the hash string's bytes, and
        // the signer must verify against signerCert.
        CMSSignedData p7 = new CMSSignedData(new CMSProcessableByteArray(kgHash.getBytes()),
                android.util.Base64.decode(sealText(seal, "Sign"), 0));
        assertTrue(p7.getSignerInfos().getSigners().iterator().next()
                .verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(BC).build(signerCert)));
    }

    // ---- OFD seal ----

    /** seal() with a red 40 x 20 mm PNG picture, which the OFD stamp draws. */
    byte[] ofdSeal() throws Exception {
        Bitmap red = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        red.eraseColor(android.graphics.Color.RED);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Keeps the header, ID and property of seal(signerCert), along with its certificate and
        // OID, and swaps in a real 40 by 20 PNG. The maker signature covers sealInfo, so it must
        // be recomputed after the picture changes.
        ASN1Sequence seal = ASN1Sequence.getInstance(seal(signerCert));
        ASN1Sequence info = ASN1Sequence.getInstance(seal.getObjectAt(0));
        DERSequence sealInfo = seq(info.getObjectAt(0), info.getObjectAt(1), info.getObjectAt(2), seq(new DERIA5String("PNG"),
                new DEROctetString(png.toByteArray()), new ASN1Integer(40), new ASN1Integer(20)));
        Signature s = Signature.getInstance("SM3withSM2", BC);
        s.initSign(makerKey.getPrivate());
        s.update(sealInfo.getEncoded());
        return seq(sealInfo, seal.getObjectAt(1), seal.getObjectAt(2), new DERBitString(s.sign())).getEncoded();
    }

    /** OfdTest's two-page OFD (it lists one signature) sealed on page 1 in PDFNewActivity, saved as a copy. */
    File sealedOfd() throws Exception {
        File file = new File(tmp.getRoot(), "seal.ofd");
        // OfdTest.ofd(true) supplies the package bytes.
        java.nio.file.Files.write(file.toPath(), com.almetix.iapppdf.OfdTest.ofd(true));
        IAppPDFView view = open(file);
        // Arguments: info, certificate, page 0, position (10, 10), server address. The sealed
        // package is saved to a separate file so the source stays as it was.
        view.doSaveOFDSeal(signatureInfo(ofdSeal()), signerCert.getEncoded(), 0, 10, 10, server.getBaseUrl());
        File sealed = new File(tmp.getRoot(), "sealed.ofd");
        assertEquals(0, view.saveAsDocument(sealed.getPath()));
        return sealed;
    }

    @Test
    public void ofdSealSignsThePackageAndIsDrawnOnItsPage() throws Exception {
        IAppPDFView view = open(sealedOfd());

        List<com.almetix.ireader.core.KgOfdSignature> signatures = view.getOfdSignatureList();
        // The list holds the existing signature plus the new one at index 1. sigVerify(0) returns
        // 0 when it holds.
        assertEquals(2, signatures.size());
        assertEquals(0, signatures.get(1).sigVerify(0));
        Bitmap page = view.pageToBitmap(0);
        // The red stamp covers the page centre in the rendered bitmap.
        assertEquals(android.graphics.Color.RED, page.getPixel(page.getWidth() / 2, page.getHeight() / 2));
    }

    @Test
    public void ofdSignatureGivesItsDetailsAndVerifiesInvalidOnceThePackageChanged() throws Exception {
        File sealed = sealedOfd();
        com.almetix.ireader.core.KgOfdSignature signature = open(sealed).getOfdSignatureList().get(1);
        // Expected details, in order: the signer's CN, the seal name, the seal ID, the type, and
        // the version "4".
        assertEquals(Arrays.asList("Signer", "测试专用章", "SEAL-0001", "Seal", "4"), Arrays.asList(signature.getSigSigner(),
                signature.getSigName(), signature.getSigFlag(), signature.getSigType(), signature.getSigVersion()));
        assertArrayEquals(signerCert.getEncoded(), signature.getSigCertData());

        File changed = new File(tmp.getRoot(), "changed.ofd");
        java.util.zip.ZipInputStream in = new java.util.zip.ZipInputStream(new FileInputStream(sealed));
        java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(new FileOutputStream(changed));
        for (java.util.zip.ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
            // ISO-8859-1 maps each byte to one char and back, so every other byte survives.
            // ">Paid<" and ">Void<" have the same length, so only content changes, not offsets.
            String part = new String(com.google.common.io.ByteStreams.toByteArray(in), "ISO-8859-1");
            out.putNextEntry(new java.util.zip.ZipEntry(e.getName()));
            out.write(part.replace(">Paid<", ">Void<").getBytes("ISO-8859-1"));
        }
        out.close();
        // After that edit, the new signature verifies to -1.
        assertEquals(-1, open(changed).getOfdSignatureList().get(1).sigVerify(0));
    }

    // ---- pictures and names kept, the signature menu, verifications

    /** A PKCS#7 (adbe.pkcs7.sha1) field signature holds over its own byte range of the file. */
    static void verifyP7Field(PDSignature signature, byte[] file, X509Certificate cert) throws Exception {
        // Reading one ASN.1 object and re-encoding drops any bytes after it in the reserved
        // Contents space. The encapsulated content must equal the SHA-1 of the signed byte range.
        CMSSignedData p7 = new CMSSignedData(new org.bouncycastle.asn1.ASN1InputStream(signature.getContents()).readObject().getEncoded());
        assertArrayEquals(java.security.MessageDigest.getInstance("SHA-1").digest(signature.getSignedContent(file)),
                (byte[]) p7.getSignedContent().getContent());
        assertTrue(p7.getSignerInfos().getSigners().iterator().next()
                .verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(BC).build(cert)));
    }

    /** A GM.sm2seal field signature (SES_Signature) holds over its own byte range of the file. */
    static void verifyGbField(PDSignature signature, byte[] file) throws Exception {
        ASN1Sequence ses = (ASN1Sequence) new org.bouncycastle.asn1.ASN1InputStream(signature.getContents()).readObject();
        // Same as the field test above: SM3 over the byte range, checked by the SES verifier.
        new VerifySealUtil().verifySignatureStructure(Asn1GMSealDecode.sealinfo(ses), sm3(signature.getSignedContent(file)));
    }

    /** Signs the file's first page with a PFX of the RSA key in a field at (100,200)-(220,260). */
    IAppPDFView signedByRsa(File file) throws Exception {
        IAppPDFView view = open(file);
        // The nanoTime name matters because tmp.newFile throws on a repeated name within one test.
        File pfx = p12("rsa" + System.nanoTime() + ".pfx", "123456", "user", rsaKey, rsaCert);
        assertEquals(0, PFXUtil.getInstance().setPFXInfo(pfx.getPath(), "123456"));
        SignatureUtil.getInstance().setSignType(SignatureUtil.SignType.DIGITALLY);
        // Signs page 0 in the box (100, 200)-(220, 260), which is 120 wide. No callback is passed.
        view.doSaveSignature(null, null, null, sealImage(), 100, 200, 220, 260, 0, signatureInfo(null), null, null);
        return view;
    }

    @Test
    public void secondSignerAddsASignatureAndBothKeepTheirFieldAndPicture() throws Exception {
        File file = pdf("two.pdf", 1);
        IAppPDFView view = signedByRsa(file);
        SignatureInfo info = signatureInfo(seal(signerCert));
        view.doSaveGBSealForPDF(300, 500, 120, 60, 0, sealImage(), null, info,
                new ConnectStampSystemUtil(server.getBaseUrl(), info));

        byte[] bytes = java.nio.file.Files.readAllBytes(file.toPath());
        PDDocument doc = Loader.loadPDF(bytes);
        List<org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField> fields = doc.getSignatureFields();
        // Field names are numbered in signing order. Both widths are 120: the first is 220 - 100,
        // the second is given as 120.
        assertEquals(2, fields.size());
        assertEquals(Arrays.asList("Signature1", "Signature2"),
                Arrays.asList(fields.get(0).getPartialName(), fields.get(1).getPartialName()));
        for (org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField field : fields) {
            PDAnnotationWidget widget = field.getWidgets().get(0);
            assertEquals(120, widget.getRectangle().getWidth(), 0.5);
            // Each appearance keeps an XObject, the picture drawn in the field.
            assertNotNull(widget.getNormalAppearanceStream().getResources().getXObjectNames().iterator().next());
        }
        verifyP7Field(fields.get(0).getSignature(), bytes, rsaCert);
        PDSignature gb = fields.get(1).getSignature();
        verifyGbField(gb, bytes);
        // The GB signature's second byte range segment starts later in the file. It was added
        // after the RSA signature, which still verifies.
        assertTrue(gb.getByteRange()[2] > fields.get(0).getSignature().getByteRange()[2]);
    }

    /** Long-presses the signature field at (100,200)-(220,260) and picks an item of its menu. */
    static void signatureMenu(IAppPDFView view, int item) throws Exception {
        // The field's page rectangle is converted to screen coordinates for the touch.
        RectF r = view.getAnnotRectInScreen(new com.sydanor.pdf.core.SPRect(100, 200, 220, 260), 0);
        com.almetix.iapppdf.AnnotationsTest.settle(view.getDocument()); // hit tests wait for the page tiles
        long t = SystemClock.uptimeMillis();
        // Holding down for one idled second before the up event makes a long press, which opens
        // the signature menu as a popup list.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0));
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, r.centerX(), r.centerY(), 0));
        shadowOf(Looper.getMainLooper()).idle();
        android.widget.ListView menu = (android.widget.ListView) shadowOf(RuntimeEnvironment.getApplication())
                .getLatestPopupWindow().getContentView();
        // Item 0 verifies the signature and item 1 deletes it, as the test below uses them.
        menu.performItemClick(null, item, item);
    }

    static String dialogMessage() {
        // Casts the latest dialog to AlertDialog and reads its message.
        return shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    @Test
    public void signatureMenuVerifiesTheSignatureAndDeletesIt() throws Exception {
        File file = pdf("menu.pdf", 1);
        IAppPDFView signer = open(file);
        signer.setIsShowRedCross(true);
        SignatureInfo info = signatureInfo(seal(signerCert));
        signer.doSaveGBSealForPDF(100, 200, 120, 60, 0, sealImage(), null, info,
                new ConnectStampSystemUtil(server.getBaseUrl(), info));
        byte[] bytes = java.nio.file.Files.readAllBytes(file.toPath());
        File intact = new File(tmp.getRoot(), "intact.pdf");
        java.nio.file.Files.write(intact.toPath(), bytes);
        // In "(D:2" index +3 is the year's first digit; replacing it with '1' alters signed bytes
        // without moving any offset.
        bytes[new String(bytes, "ISO-8859-1").indexOf("(D:2") + 3] = '1'; // a date in the signed bytes
        File changed = new File(tmp.getRoot(), "changed.pdf");
        java.nio.file.Files.write(changed.toPath(), bytes);

        IAppPDFView view = open(changed);
        signatureMenu(view, 0);
        // Verification reports the change, and the saved widget appearance now strokes in red,
        // because "1 0 0 RG" sets the stroke colour to red.
        assertEquals("自应用 签名 以来， 文档 已被更改或损坏", dialogMessage());
        PDAnnotationWidget widget = saved(view).getSignatureFields().get(0).getWidgets().get(0);
        assertTrue(new String(widget.getNormalAppearanceStream().getContentStream().toByteArray(), "ISO-8859-1")
                .contains("1 0 0 RG")); // crossed out in red
        view = open(intact);
        signatureMenu(view, 0);
        // The unchanged copy verifies and names the signer's CN. Delete then leaves no signature
        // dictionaries.
        assertEquals("签名有效，由 Signer 签名", dialogMessage());
        signatureMenu(view, 1);
        assertTrue(saved(view).getSignatureDictionaries().isEmpty());
    }

    @Test
    public void version2SealSignatureOfTheSdkVerifies() throws Exception {
        File file = pdf("gmv2.pdf", 1);
        IAppPDFView view = open(file);
        view.doSaveGMSealForPDF(100, 100, 120, 60, 0, sealImage(), null, signatureInfo(sealV2(signerCert)),
                signerCert.getEncoded(), server.getBaseUrl());

        byte[] bytes = java.nio.file.Files.readAllBytes(file.toPath());
        PDSignature signature = Loader.loadPDF(bytes).getSignatureDictionaries().get(0);
        ASN1Sequence ses = (ASN1Sequence) new org.bouncycastle.asn1.ASN1InputStream(signature.getContents()).readObject();
        GMSignSealInfo info = Asn1GMSealDecode.sealinfo(ses);
        // With a version 2 seal, the SES header reports "2", and the signature still verifies over
        // the byte range.
        assertEquals("2", info.getHeaderVer());
        new VerifySealUtil().verifySignatureStructure(info, sm3(signature.getSignedContent(bytes)));
    }

    @Test
    public void annotationVerificationsCheckSignatureAndCertificate() throws Exception {
        // One stamp annotation serves only as the entry point to its verify helpers. These return
        // 0 on success and -1 on failure.
        com.sydanor.pdf.core.SPAnnotation annot = open(pdf("verify.pdf", 1)).getDocument().getPages().getPage(0)
                .addAnnotation(com.sydanor.pdf.core.SPAnnotSubtype.SP_ANNOT_STAMP);
        byte[] data = "to be signed".getBytes();
        byte[] junk = new byte[64];
        Signature sm2 = Signature.getInstance("SM3withSM2", BC);
        sm2.initSign(signerKey.getPrivate());
        sm2.update(data);
        byte[] sm2Sign = sm2.sign();
        assertEquals(0, annot.sm2Verify(signerCert.getEncoded(), sm2Sign, data));
        // The helper fails on a junk 64-byte signature and on the wrong certificate: the maker's
        // key did not sign.
        assertEquals(-1, annot.sm2Verify(signerCert.getEncoded(), junk, data));
        assertEquals(-1, annot.sm2Verify(makerCert.getEncoded(), sm2Sign, data));

        String b64 = new ConnectStampSystemUtil(server.getBaseUrl(), signatureInfo(seal(signerCert)))
                .textSign(sm3(data)).getGbSignature();
        byte[] ses = android.util.Base64.decode(b64, 0);
        assertEquals(0, annot.gbgmVerify(signerCert.getEncoded(), ses));
        assertEquals(-1, annot.gbgmVerify(makerCert.getEncoded(), ses));
        // One bit flipped ten bytes from the end of the SES structure makes it fail.
        ses[ses.length - 10] ^= 1;
        assertEquals(-1, annot.gbgmVerify(signerCert.getEncoded(), ses));

        File pfx = p12("p7.pfx", "123456", "user", rsaKey, rsaCert);
        assertEquals(0, PFXUtil.getInstance().setPFXInfo(pfx.getPath(), "123456"));
        byte[] p7 = PFXUtil.getInstance().signP7New(data);
        assertEquals(0, annot.rsaP7Verify(rsaCert.getEncoded(), p7));
        assertEquals(-1, annot.rsaP7Verify(signerCert.getEncoded(), p7));
        assertEquals(-1, annot.rsaP7Verify(rsaCert.getEncoded(), junk));
        assertEquals(0, annot.rsaVerify(rsaCert.getEncoded(), PFXUtil.getInstance().signP1(data), data));
        // P1 signed over junk does not verify against data.
        assertEquals(-1, annot.rsaVerify(rsaCert.getEncoded(), PFXUtil.getInstance().signP1(junk), data));

        // getAlgorithmType tells the two key types apart from the certificate alone.
        assertEquals("SM2", annot.getAlgorithmType(signerCert.getEncoded()));
        assertEquals("RSA", annot.getAlgorithmType(rsaCert.getEncoded()));
    }

    @Test
    public void engineSignsWithAPfxPkcs7OrPkcs1() throws Exception {
        File file = pdf("engine.pdf", 1);
        com.sydanor.pdf.core.SPDocument doc = open(file).getDocument();
        File pfx = p12("engine.pfx", "123456", "user", rsaKey, rsaCert);
        // Two engine-created signature fields, 100 apart vertically: (100,100)-(200,150) then
        // (100,200)-(200,250). The first is signed with signSave from a PFX path, the second with
        // signSavePKCS1 from the PFX bytes.
        for (int i = 0; i < 2; i++) {
            com.sydanor.pdf.core.SPField field = doc.getFields().createFormField(com.sydanor.pdf.core.SPFields.FieldType.SIGNATURE);
            field.setName("Engine" + i);
            com.sydanor.pdf.core.SPAnnotation widget = doc.getPages().getPage(0).addField(field);
            widget.setRect(new float[]{100, 100 + 100 * i, 200, 150 + 100 * i});
            assertEquals("Engine" + i, widget.getAssociatedField().getName());
            com.sydanor.pdf.core.SPSignature signature = field.createSignature();
            assertEquals(0, i == 0 ? signature.signSave(pfx.getPath(), file.getPath(), "123456")
                    : signature.signSavePKCS1(file.getPath(), java.nio.file.Files.readAllBytes(pfx.toPath()), "123456"));
        }
        byte[] bytes = java.nio.file.Files.readAllBytes(file.toPath());
        List<PDSignature> signatures = Loader.loadPDF(bytes).getSignatureDictionaries();
        // The first is a detached CMS over its byte range. The second uses subfilter
        // adbe.x509.rsa_sha1, and its Contents is an octet string holding a SHA1withRSA PKCS#1
        // signature.
        CMSSignedData p7 = new CMSSignedData(new CMSProcessableByteArray(signatures.get(0).getSignedContent(bytes)),
                new org.bouncycastle.asn1.ASN1InputStream(signatures.get(0).getContents()).readObject().getEncoded());
        assertTrue(p7.getSignerInfos().getSigners().iterator().next()
                .verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(BC).build(rsaCert)));
        assertEquals(PDSignature.SUBFILTER_ADBE_X509_RSA_SHA1.getName(), signatures.get(1).getSubFilter());
        // The engine's own check must pass on both fields and report the certificate CN.
        for (com.sydanor.pdf.core.SPField f = doc.getFields().getRootField(); f != null; f = f.getNext()) {
            com.sydanor.pdf.core.SPSignature signature = f.getSignature();
            signature.signVerifyNew();
            assertFalse(signature.getSignatureInvalid());
            assertEquals("RSA Signer", signature.getVerifiedCertCN());
        }
        Signature p1 = Signature.getInstance("SHA1withRSA");
        p1.initVerify(rsaCert.getPublicKey());
        p1.update(signatures.get(1).getSignedContent(bytes));
        assertTrue(p1.verify(((org.bouncycastle.asn1.ASN1OctetString) new org.bouncycastle.asn1.ASN1InputStream(
                signatures.get(1).getContents()).readObject()).getOctets()));
    }

    // ---- saves after signing

    @Test
    public void savesAfterSigningKeepEachSignatureOverItsByteRange() throws Exception {
        File file = pdf("contract.pdf", 2);
        IAppPDFView view = signedByRsa(file);
        // A second signature, on page index 1, uses the PFX that signedByRsa loaded.
        view.doSaveSignature(null, null, null, sealImage(), 100, 200, 220, 260, 1, signatureInfo(null), null, null);
        // The download button saves a copy, and the toast gives its path after the fixed prefix.
        com.almetix.iapppdf.OfdTest.tap(((android.app.Activity) view.getContext()).findViewById(R.id.tv_download));
        String toast = org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
        assertTrue(toast, toast.startsWith("文件保存路径："));
        byte[] copy = java.nio.file.Files.readAllBytes(new File(toast.substring("文件保存路径：".length())).toPath());
        List<PDSignature> signatures = Loader.loadPDF(copy).getSignatureDictionaries();
        assertEquals(2, signatures.size());
        for (PDSignature signature : signatures) {
            verifyP7Field(signature, copy, rsaCert);
        }

        // A note added after signing is saved with saveDocument. Page 0 then lists it after the
        // signature widget, and both signatures still verify over their own byte ranges.
        view.insertTextAnnotation(0, 300, 300, "after signing", "admin", null, "note-1");
        assertEquals(0, view.saveDocument());
        byte[] saved = java.nio.file.Files.readAllBytes(file.toPath());
        PDDocument reopened = Loader.loadPDF(saved);
        assertEquals("after signing", reopened.getPage(0).getAnnotations().get(1).getContents());
        for (PDSignature signature : reopened.getSignatureDictionaries()) {
            verifyP7Field(signature, saved, rsaCert);
        }
    }
}
