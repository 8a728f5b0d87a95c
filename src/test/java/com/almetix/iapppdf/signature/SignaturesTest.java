package com.almetix.iapppdf.signature;

import android.content.Context;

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
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Seals, signatures, PFX key stores and the hardware token; keys and certificates are made here. */
@RunWith(RobolectricTestRunner.class)
public class SignaturesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static final String BC = BouncyCastleProvider.PROVIDER_NAME;
    static final long DAY = 24L * 3600 * 1000;

    KeyPair makerKey;
    X509Certificate makerCert;
    KeyPair signerKey;
    X509Certificate signerCert;
    KeyPair rsaKey;
    X509Certificate rsaCert;
    SignatureStubServer server;

    @Before
    public void setUp() throws Exception {
        if (Security.getProvider(BC) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        makerKey = sm2Keys();
        makerCert = cert("CN=Seal Maker", makerKey, "SM3withSM2");
        signerKey = sm2Keys();
        signerCert = cert("CN=Signer", signerKey, "SM3withSM2");
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        rsa.initialize(2048);
        rsaKey = rsa.generateKeyPair();
        rsaCert = cert("CN=RSA Signer", rsaKey, "SHA256withRSA");
        File p12 = p12("server.p12", "serverpw", "SM2KEY", signerKey, signerCert);
        KeyStore ks = KeyStore.getInstance("PKCS12", BC);
        ks.load(new FileInputStream(p12), "serverpw".toCharArray());
        ks.setKeyEntry("RSAKEY", rsaKey.getPrivate(), "serverpw".toCharArray(), new Certificate[]{rsaCert});
        ks.store(new FileOutputStream(p12), "serverpw".toCharArray());
        server = new SignatureStubServer(p12.getPath(), "serverpw", 0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    // ---- key material ----

    static KeyPair sm2Keys() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC", BC);
        g.initialize(new ECGenParameterSpec("sm2p256v1"));
        return g.generateKeyPair();
    }

    static X509Certificate cert(String dn, KeyPair keys, String alg) throws Exception {
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name(dn),
                BigInteger.valueOf(now), new Date(now - DAY), new Date(now + 365 * DAY), new X500Name(dn), keys.getPublic());
        return new JcaX509CertificateConverter().setProvider(BC)
                .getCertificate(b.build(new JcaContentSignerBuilder(alg).setProvider(BC).build(keys.getPrivate())));
    }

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
        long now = System.currentTimeMillis();
        ASN1EncodableVector certList = new ASN1EncodableVector();
        for (X509Certificate c : usableCerts) {
            certList.add(new DEROctetString(c.getEncoded()));
        }
        DERSequence header = seq(new DERIA5String("ES"), new ASN1Integer(4), new DERIA5String("TESTVENDOR"));
        DERSequence property = seq(new ASN1Integer(1), new DERUTF8String("测试专用章"), new ASN1Integer(1),
                new DERSequence(certList), new DERGeneralizedTime(new Date(now - DAY)),
                new DERGeneralizedTime(new Date(now - DAY)), new DERGeneralizedTime(new Date(now + 30 * DAY)));
        DERSequence picture = seq(new DERIA5String("PNG"), new DEROctetString(new byte[]{1, 2, 3}),
                new ASN1Integer(40), new ASN1Integer(40));
        DERSequence sealInfo = seq(header, new DERIA5String("SEAL-0001"), property, picture);
        Signature s = Signature.getInstance("SM3withSM2", BC);
        s.initSign(makerKey.getPrivate());
        s.update(sealInfo.getEncoded());
        return seq(sealInfo, new DEROctetString(makerCert.getEncoded()),
                new ASN1ObjectIdentifier("1.2.156.10197.1.501"), new DERBitString(s.sign())).getEncoded();
    }

    static DERSequence seq(org.bouncycastle.asn1.ASN1Encodable... items) {
        return new DERSequence(items);
    }

    static byte[] sm3(byte[] data) {
        SM3Digest d = new SM3Digest();
        d.update(data, 0, data.length);
        byte[] out = new byte[32];
        d.doFinal(out, 0);
        return out;
    }

    SignatureInfo signatureInfo(byte[] seal) {
        return new SignatureInfo("测试专用章", "测试单位", "张三", "SM2KEY", "SEAL-0001", seal);
    }

    // ---- GB seal signature, decode and verification ----

    @Test
    public void gbSignatureOfTheStampSystemDecodesAndVerifies() throws Exception {
        byte[] seal = seal(signerCert);
        byte[] hash = sm3("document".getBytes());
        String b64 = new ConnectStampSystemUtil(server.getBaseUrl(), signatureInfo(seal)).textSign(hash).getGbSignature();

        GMSealInfo sealInfo = Asn1GMSealDecode.getSealInfo(seal);
        assertEquals(4, sealInfo.getVersion());
        assertEquals("测试专用章", sealInfo.getName());
        assertEquals(40, sealInfo.getWidth());
        assertArrayEquals(makerCert.getEncoded(), sealInfo.getCert());

        GMSignSealInfo info = Asn1GMSealDecode.sealinfo(ASN1Sequence.getInstance(android.util.Base64.decode(b64, 0)));
        assertEquals("4", info.getHeaderVer());
        assertArrayEquals(hash, info.getHash());
        assertArrayEquals(signerCert.getEncoded(), info.getCert());
        new VerifySealUtil().verifySignatureStructure(info, hash);
    }

    @Test
    public void tamperedDocumentOrSignatureFailsVerification() throws Exception {
        byte[] hash = sm3("document".getBytes());
        String b64 = new ConnectStampSystemUtil(server.getBaseUrl(), signatureInfo(seal(signerCert))).textSign(hash).getGbSignature();
        GMSignSealInfo info = Asn1GMSealDecode.sealinfo(ASN1Sequence.getInstance(android.util.Base64.decode(b64, 0)));
        try {
            new VerifySealUtil().verifySignatureStructure(info, sm3("changed".getBytes()));
            fail("a changed document passed");
        } catch (RuntimeException e) {
            assertEquals("验证失败，文档已被篡改！", e.getMessage());
        }
        byte[] tbs = info.getTosignData();
        tbs[tbs.length - 1] ^= 1;
        try {
            new VerifySealUtil().verifySignatureStructure(info, hash);
            fail("a changed signed content passed");
        } catch (RuntimeException e) {
            assertEquals("验证签名值失败！", e.getMessage());
        }
    }

    // ---- PFX key store ----

    @Test
    public void pfxSignsP1AndP7() throws Exception {
        File pfx = p12("user.pfx", "123456", "user", rsaKey, rsaCert);
        PFXUtil pfxUtil = PFXUtil.getInstance();
        assertEquals(0, pfxUtil.setPFXInfo(pfx.getPath(), "123456"));
        assertEquals("CN=RSA Signer", pfxUtil.getSubjectNameByPfx());

        byte[] data = "to be signed".getBytes();
        byte[] p1 = pfxUtil.signP1(data);
        Signature check = Signature.getInstance("SHA256withRSA");
        check.initVerify(rsaCert.getPublicKey());
        check.update(data);
        assertTrue(check.verify(p1));

        // signP7: the certificate chain with the P1 signature as content
        CMSSignedData p7 = new CMSSignedData(pfxUtil.signP7(data));
        assertArrayEquals(p1, (byte[]) p7.getSignedContent().getContent());
        assertEquals(1, p7.getCertificates().getMatches(null).size());

        // signP7New: a SignedData whose signer verifies over the data
        CMSSignedData p7New = new CMSSignedData(pfxUtil.signP7New(data));
        SignerInformation signer = p7New.getSignerInfos().getSigners().iterator().next();
        assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(BC).build(rsaCert)));
        assertArrayEquals(data, (byte[]) p7New.getSignedContent().getContent());
    }

    @Test
    public void wrongPfxPasswordIsRefused() throws Exception {
        File pfx = p12("user.pfx", "123456", "user", rsaKey, rsaCert);
        assertEquals(301, PFXUtil.getInstance().verifyPassword(new FileInputStream(pfx), "654321"));
        assertEquals(301, PFXUtil.getInstance().setPFXInfo(pfx.getPath(), "654321"));
    }

    // ---- hardware token ----

    File token(String device, String text) throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "mtoken");
        dir.mkdirs();
        File f = new File(dir, device + ".properties");
        OutputStream out = new FileOutputStream(f);
        out.write(text.getBytes("UTF-8"));
        out.close();
        return f;
    }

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
        int[] type = new int[1], state = new int[1], flag = new int[1], aa = new int[1], sa = new int[1];
        assertEquals(0, tf.getContainerInfo("SIGNAPP", containers.get(0), type, state, flag, aa, sa));
        assertEquals(2, type[0]);
        assertEquals(TFUtil.LOGIN_PIN_ERROR_CODE, tf.login("SIGNAPP", "00000000"));
        assertEquals("密码验证失败,请输入正确的密码 ", tf.getMessageByCode(TFUtil.LOGIN_PIN_ERROR_CODE));
        assertEquals(0, tf.login("SIGNAPP", "12345678"));
        tf.disconnect();
        // no Bluetooth token is there
        assertEquals(TFUtil.ENUMDEVICES_ERROR_CODE, tf.getBLEDeviceList(new ArrayList<String>()));
        assertEquals("扫描设备失败，未发现设备", tf.getMessageByCode(TFUtil.ENUMDEVICES_ERROR_CODE));
    }
}
