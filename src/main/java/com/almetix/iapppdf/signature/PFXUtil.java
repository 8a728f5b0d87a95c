/*
 * Loads a PKCS#12 (pfx) key store from a file path and password kept on one shared instance, then
 * uses the certificate chain and private key under an alias to return the encoded leaf
 * certificate, its subject name, a raw signature, or a PKCS#7/CMS encoding. setPFXInfo must be
 * called first: it stores the path and password and returns a status code from verifyPassword (0
 * on success, 301 to 305 on failure). Every public operation reopens the file and reloads the key
 * store, so only the path and password persist between calls. Failures are logged or printed and
 * come back as null, or as an empty string from getSubjectNameByPfx.
 */
package com.almetix.iapppdf.signature;

import android.text.TextUtils;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class PFXUtil {

    private final static String tag = "PFXUtil";
    /**
     * Set by setPFXInfo and read by every signing and certificate method; the password both opens
     * the store and recovers the private key.
     */
    private String pfxPath;
    private String pfxPassword;
    /**
     * Created on the first getInstance call and shared afterwards, so a path and password set
     * through one caller are used by all.
     */
    private static PFXUtil instance;

    private PFXUtil(){

    }

    /**
     * Walks every alias and keeps the last one; for aliases "a", "b" in the store's enumeration
     * order it returns "b". An empty store or a KeyStoreException leaves the result as "".
     */
    private String getLastAlias(KeyStore ks) {
        String keyAlias = "";
        try {
            Enumeration<String> aliasenum = ks.aliases();
            while(aliasenum.hasMoreElements()) {
                keyAlias = aliasenum.nextElement();
            }
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }
        return keyAlias;
    }

    /**
     * Picks the log message by exception type; on a load failure it logs and still returns the
     * same KeyStore object, and callers only test it for null.
     */
    private KeyStore loadKeyStore(InputStream isPfx, String password){
        KeyStore ks;
        try {
            ks = KeyStore.getInstance("PKCS12");
        } catch (KeyStoreException k) {
            //KeyStore不存在
            Log.e(tag, "不能正确解析pfx文件! ");
            ks = null;
        }
        // Kept as the message for a plain IOException, which is what PKCS12 loading throws on a
        // wrong password.
        String errorMessage = " 读取pfx有误! ";
        try {
            ks.load(isPfx, password.toCharArray());
            return ks;
        } catch (CertificateException c) {
            errorMessage = " 证书格式问题! ";
        } catch(NoSuchAlgorithmException n) {
            errorMessage = " 算法不支持! ";
        } catch(FileNotFoundException t) {
            errorMessage = " pfx文件没找到 ";
        } catch(IOException e) {
            // 保留默认的读取错误提示
        }
        Log.e(tag, errorMessage);
        return ks;
    }

    /**
     * Treats usage as a bit mask where bit i asks for ku[i]; passes only if each requested bit
     * within the array is true. Example: usage 5 requests bits 0 and 2, so ku {true, false, false}
     * fails on bit 2. Bits at or beyond ku.length (capped at 32) are not checked.
     */
    private boolean checkKeyUsage(boolean[] ku, int usage)
    {
        // 未指定用法或没有KeyUsage时视为通过
        if (usage == 0 || ku == null) {
            return true;
        }
        for (int i = 0; i < Math.min(ku.length, 32); ++i) {
            if (((1 << i) & usage) != 0 && !ku[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a CMS SignedData holding the given certificates and a copy of original as
     * encapsulated content; no signer is added to the generator. Null original or any caught
     * exception gives null.
     */
    private byte[] buildPkcs7(Certificate[] x509Certs, byte[] original) {
        if (original == null) return null;
        try {
            // 建立SignedData结构（证书链，内容为original）
            CMSSignedDataGenerator signedData = new CMSSignedDataGenerator();
            signedData.addCertificates(new JcaCertStore(Arrays.asList(x509Certs)));
            int dataLen = original.length;
            byte[] originalData = new byte[dataLen];
            System.arraycopy(original, 0, originalData, 0, dataLen);
            // The true flag embeds the content in the encoded output instead of producing a
            // detached structure.
            return signedData.generate(new CMSProcessableByteArray(originalData), true).getEncoded();
        } catch (SecurityException e) {
            Log.e(tag, "SecurityException:" + e.toString());
        } catch (GeneralSecurityException | CMSException | IOException e) {
            Log.e(tag, e.getClass().getSimpleName() + ":" + e.toString());
        }
        return null;
    }

    public static PFXUtil getInstance(){
        if(instance==null){
            instance = new PFXUtil();
        }
        return instance;
    }

    /**
     * Returns the DER encoding of the first chain entry under the last alias. Empty path or
     * password returns null at once; a missing file, or an alias with no chain
     * (getCertificateChain then returns null), throws inside the try and also yields null.
     */
    public byte[] getCert(){
        KeyStore ks;
        byte[] certBytes = null;
        if(TextUtils.isEmpty(pfxPath) || TextUtils.isEmpty(pfxPassword)){
            return null;
        }
        try {
            ks = loadKeyStore(new FileInputStream(pfxPath), pfxPassword);
            if (null != ks) {
                String keyAlias = getLastAlias(ks);
                Certificate[] certChain = ks.getCertificateChain(keyAlias);
                X509Certificate x509Cert = (X509Certificate) certChain[0];
                certBytes = x509Cert.getEncoded();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return certBytes;
    }

    public String getPfxPassword(){
        return pfxPassword;
    }

    // 通过pfx获取subjectName
    public String getSubjectNameByPfx() {
        // Unlike the other methods this checks only for null, so empty strings still try to load;
        // null inputs give null, while any load or lookup failure gives "".
        KeyStore ks = null;
        Log.d(tag, "====getSubjectNameByPfx");
        if(pfxPath != null && pfxPassword != null) {
            String keyAlias = "";
            String subjectName = "";
            try {
                ks = loadKeyStore(new FileInputStream(pfxPath), pfxPassword);
                if (null != ks) {
                    keyAlias = getLastAlias(ks);
                    // getCertificate returns the first certificate of a key entry's chain, the
                    // same leaf the other methods take from index 0.
                    X509Certificate x509 = (X509Certificate) ks.getCertificate(keyAlias);
                    subjectName = x509.getSubjectDN().getName();  // 获取Subject字段
                    Log.d(tag, "====getSubjectNameByPfx : " + subjectName);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return subjectName;
        }
        return null;
    }

    /**
     * Same steps and result as getCert: DER bytes of the leaf certificate under the last alias, or
     * null.
     */
    public byte[] getX509Cert(){
        KeyStore ks;
        byte[] certBytes = null;
        if(TextUtils.isEmpty(pfxPath) || TextUtils.isEmpty(pfxPassword)){
            return null;
        }
        try {
            ks = loadKeyStore(new FileInputStream(pfxPath), pfxPassword);
            if (null != ks) {
                String keyAlias = getLastAlias(ks);
                Certificate[] certChain = ks.getCertificateChain(keyAlias);
                X509Certificate x509Cert = (X509Certificate) certChain[0];
                certBytes = x509Cert.getEncoded();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return certBytes;
    }

    /**
     * The fields are stored before verification, so even a path or password that fails stays set
     * for later calls. A file that cannot be opened returns 304, the same code verifyPassword uses
     * for a missing file.
     */
    public int setPFXInfo(String pfxPath, String pfxPassword) {
        this.pfxPath = pfxPath;
        this.pfxPassword = pfxPassword;
        try{
            return verifyPassword(new FileInputStream(this.pfxPath), this.pfxPassword );
        }catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return 304;
    }

    /**
     * P1签名
     */
    public  byte[] signP1(byte[] bytes) {
        // Produces a raw signature over bytes with no wrapping. The algorithm is taken from the
        // certificate's own signature algorithm name, for example "SHA256withRSA", and the key is
        // recovered with the store password.
        KeyStore ks;
        byte[] p1Sign = null;
        if(TextUtils.isEmpty(pfxPath) || TextUtils.isEmpty(pfxPassword)){
            return null;
        }
        try {
            ks = loadKeyStore(new FileInputStream(pfxPath), pfxPassword);
            if (null != ks) {
                String keyAlias = getLastAlias(ks);
                X509Certificate x509Cert = (X509Certificate) ks.getCertificateChain(keyAlias)[0];
                // Assumes the key entry uses the same password as the store; otherwise getKey
                // throws and the outer catch returns null.
                PrivateKey priKey = (PrivateKey) ks.getKey(keyAlias, pfxPassword.toCharArray());
                String sigalgName = x509Cert.getSigAlgName();
                String errorMessage;
                try {
                    Signature sig = Signature.getInstance(sigalgName);
                    sig.initSign(priKey);
                    sig.update(bytes);
                    p1Sign = sig.sign();
                } catch (InvalidKeyException e) {
                    errorMessage = "";
                    errorMessage += e.toString();
                    Log.e(tag, errorMessage);
                } catch (NoSuchAlgorithmException e) {
                    errorMessage = "";
                    errorMessage += e.toString();
                    Log.e(tag, errorMessage);
                } catch (SignatureException s) {
                    errorMessage = "";
                    errorMessage += s.toString();
                    Log.e(tag, errorMessage);
                }
            }
        } catch (KeyStoreException e) {
            Log.e(tag, "" + e.toString());
        } catch (Exception e) {
            Log.e(tag, "" + e.toString());
        }
        return p1Sign;
    }



    /**
     * P7签名
     */
    public  byte[] signP7(byte[] bytes) {
        // Signs bytes exactly as signP1 does, then passes the signature to buildPkcs7 together
        // with the chain.
        KeyStore ks;
        byte[] p7sign = null;
        if(TextUtils.isEmpty(pfxPath) || TextUtils.isEmpty(pfxPassword)){
            return null;
        }
        try {
            ks = loadKeyStore(new FileInputStream(pfxPath), pfxPassword);
            if (null != ks) {
                String keyAlias = getLastAlias(ks);
                Certificate[] certChain = ks.getCertificateChain(keyAlias);
                X509Certificate x509Cert = (X509Certificate) certChain[0];
                PrivateKey priKey = (PrivateKey) ks.getKey(keyAlias, pfxPassword.toCharArray());
                String sigalgName = x509Cert.getSigAlgName();
                System.out.println("====PFXUtil sigAlgName: "+sigalgName);

                String errorMessage;
                try {
                    Signature sig = Signature.getInstance(sigalgName);
                    sig.initSign(priKey);
                    sig.update(bytes);
                    p7sign = sig.sign();
                    // The signature bytes, not the input bytes, become the encapsulated content of
                    // the SignedData; a null from buildPkcs7 replaces the signature.
                    p7sign = buildPkcs7(certChain, p7sign);
                } catch (InvalidKeyException e) {
                    errorMessage = "";
                    errorMessage += e.toString();
                    Log.e(tag, errorMessage);
                } catch (NoSuchAlgorithmException e) {
                    errorMessage = "";
                    errorMessage += e.toString();
                    Log.e(tag, errorMessage);
                } catch (SignatureException s) {
                    errorMessage = "";
                    errorMessage += s.toString();
                    Log.e(tag, errorMessage);
                }
            }
        } catch (KeyStoreException e) {
            Log.e(tag, "" + e.toString());
        } catch (Exception e) {
            Log.e(tag, "" + e.toString());
        }
        return p7sign;
    }

    public byte[] signP7New(byte[] tobesigned){
        // Uses the Bouncy Castle provider both to load the store and to sign; addProvider on every
        // call has no effect once the provider is installed.
        byte[] p7Sign = null;
        try {
            Security.addProvider(new BouncyCastleProvider());
            KeyStore mRsaKs = KeyStore.getInstance("PKCS12", "BC");
            mRsaKs.load(new FileInputStream(pfxPath),this.pfxPassword.toCharArray());
            Enumeration<String> enums = mRsaKs.aliases();
            String keyName = null;
            PrivateKey priKey = null;
            // Stops at the first alias whose getKey returns a key, so certificate-only entries,
            // which give null, are skipped. Unlike the other methods this takes the first key
            // alias, not the last.
            while((priKey == null) && enums.hasMoreElements()) {
                if(enums.hasMoreElements()) {
                    keyName = enums.nextElement();
                    priKey = (PrivateKey) mRsaKs.getKey(keyName, this.pfxPassword.toCharArray());
                }
            }
            // Chain of the alias where the loop stopped, which is the last alias tried if none
            // held a key.
            Certificate[] chain = mRsaKs.getCertificateChain(keyName);

            // Always SHA256withRSA here, whatever algorithm the certificate names.
            Signature signature = Signature.getInstance("SHA256withRSA", "BC");
            signature.initSign(priKey);
            signature.update(tobesigned);
            byte[] signature2 = signature.sign();

            // Hands the chain, the computed signature, the original data and the key algorithm
            // name to PKCS7Sign, whose encoding is returned; any exception on the way leaves null.
            PKCS7Sign pkcs7_s = new PKCS7Sign(chain, "SHA256", "BC");
            pkcs7_s.setExternalDigest(signature2, tobesigned, "RSA");
            p7Sign =pkcs7_s.getEncodedPKCS7();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return p7Sign;
    }

    /**
     * Returns 0 when the store loads, 305 if the PKCS12 type is unavailable, 302 for certificate
     * errors, 303 for an unsupported algorithm, 304 for a missing file, and 301 for any other
     * IOException, such as a wrong password.
     */
    public int verifyPassword(InputStream isPfx, String password){
        KeyStore ks = null;
        int code = 0;
        String errorMessage= null;
        try {
            ks = KeyStore.getInstance("PKCS12");
        } catch (KeyStoreException k) {
            //KeyStore不存在
            errorMessage = "不能正确解析pfx文件! ";
            Log.e(tag, errorMessage);
            code = 305;
            return code;
        }
        try {
            // A null password throws NullPointerException from toCharArray, which is not caught
            // here.
            ks.load(isPfx, password.toCharArray());
        } catch (CertificateException c) {
            errorMessage = " 证书格式问题! ";
            Log.e(tag, errorMessage);
            code = 302;
        } catch(NoSuchAlgorithmException n) {
            errorMessage = " 算法不支持! ";
            Log.e(tag, errorMessage);
            code = 303;
        } catch(FileNotFoundException t) {
            errorMessage = " pfx文件没找到 ";
            Log.e(tag, errorMessage);
            code = 304;
        } catch(IOException e) {
            errorMessage = " 读取pfx有误!（密码不正确）";
            Log.e(tag, errorMessage);
            code = 301;
        }
        return code;
    }
}
