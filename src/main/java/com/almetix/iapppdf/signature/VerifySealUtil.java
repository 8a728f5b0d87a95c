/*
 * Checks a signed seal record against a document hash given by the caller, and throws a
 * RuntimeException with a message at the first check that fails. verifySignatureStructure stores
 * the record and hash in fields and then runs the checks in order: the ASN.1 shape, the SM2
 * signature made with the signer certificate, and, for version 4 only, whether the signer
 * certificate is in the seal's list. It then verifies the seal itself (maker signature, maker
 * certificate period, seal validity period), then the signer certificate period, and finally
 * compares the hashes. The checks share sealinfo, content, version, errorCode and isSm2. The seal
 * parsing steps overwrite version, so later steps branch on the seal's own version rather than the
 * header's.
 */
package com.almetix.iapppdf.signature;

import android.util.Log;

import com.almetix.signatureserver.SM2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.ASN1UTCTime;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DLSequence;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.TBSCertificateStructure;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Each call overwrites the fields, so an instance holds only the state of the last verification.
 * cerValid, matchSignerCert and asn1Complete read sealinfo, which must be set first through
 * verifySignatureStructure or setSealinfo.
 */
public class VerifySealUtil {

    private GMSignSealInfo sealinfo;
    /**
     * Set from the record header in verifySignatureStructure, then overwritten with the seal's
     * version by asn1SealComplete and verifySeal; asn1Complete and checkSealPeriod branch on
     * whatever value it holds when they run.
     */
    private int version;
    /**
     * Written only on a failed structure check: 1 wrong algorithm OID, 2 wrong signature sequence
     * size, 3 wrong info size, 4 to 9 seal structure faults, 10 header and version strings differ;
     * it stays 0 if nothing ever failed.
     */
    private int errorCode = 0;
    /**
     * The caller's document hash, which is compared with the hash recorded in the seal as the very
     * last step.
     */
    private byte[] content;
    /**
     * Picks SM2 or SHA1withRSA for the maker signature in verifyCertSignature; updateSm2Flag sets
     * it from the seal's algorithm identifier.
     */
    private boolean isSm2 = true;

    /**
     * 校验签名结构体
     */
    public void verifySignatureStructure(GMSignSealInfo sealInfo, byte[] hash) throws IOException {
        this.sealinfo = sealInfo;
        this.content = hash;

        // Integer.valueOf throws NumberFormatException for a non-numeric header, and every value
        // other than 4 takes the version 2 path.
        int version = Integer.valueOf(sealInfo.getHeaderVer());
        this.version = version;
        if (version == 4) {
            verifyV4Seal();
        } else {
            verifyV2Seal();
        }
    }

    /**
     * 验证4.0版本签章
     */
    private void verifyV4Seal() throws IOException {
        // 获取签名值
        byte[] signatureValue = sealinfo.getSignData();

        // 获取证书内容
        byte[] cerDr = sealinfo.getCert();

        // 签名原始值
        byte[] tosignData = sealinfo.getTosignData();
        // 获取签章中记录的文档摘要值
        byte[] sealIntegrityHash = sealinfo.getHash();

        // 验签结构体
        ASN1Sequence sesSignature = DERSequence.getInstance(sealinfo.getSesSignature());

        // 将DER编码格式的签名值转为RS格式
        if (signatureValue.length != 64) {
            // 转为RS的签名格式
            signatureValue = derToRawSignature(signatureValue);
        }

        // 1.验证签名结构体是否完整
        boolean asn1Complete = asn1Complete(sesSignature);
        // The message carries the code that asn1Complete just set, for example 2 when the SES
        // signature sequence has neither 4 nor 5 elements.
        if (!asn1Complete) {
            throw new RuntimeException("验证签章结构体完整性失败！errorCode:" + errorCode);
        }

        // 2.验证签名值是否正确
        boolean sm2Verify = sm2Verify(tosignData, cerDr, signatureValue);
        // sm2Verify always uses SM2 with the signer certificate's key, whatever isSm2 holds; the
        // signature has already been turned into 64 bytes of r followed by s if it arrived
        // DER-encoded.
        if (!sm2Verify) {
            throw new RuntimeException("验证签名值失败！");
        }

        // 3.验证签章证书和签名证书是否一致
        boolean matchSignerCert = matchSignerCert();
        // Only version 4 records run this step, which checks that the signer certificate appears
        // in the certificate list recorded with the signature.
        if (!matchSignerCert) {
            throw new RuntimeException("签章者证书与电子印章不匹配！");
        }

        // 4.验证电子印章数据
        verifySeal(sealinfo.getEseal());

        // 5.验证签章时间是否在签章者证书有效期内
        boolean cerValid = cerValid();
        // This check reads only the certificate and the signing date, so the version change made
        // by verifySeal does not affect it.
        if (!cerValid) {
            throw new RuntimeException("签章时间不在证书有效期内！");
        }

        // 6.文档是否被篡改
        boolean equals = Arrays.equals(sealIntegrityHash, this.content);
        // Arrays.equals is false when the lengths differ, so a hash of another digest size fails
        // here the same way as a changed document.
        if (!equals) {
            throw new RuntimeException("验证失败，文档已被篡改！");
        }

    }

    /**
     * 验证非4.0版本签章，不校验签章者证书与电子印章是否匹配
     */
    private void verifyV2Seal() throws IOException {
        // 获取签名值
        byte[] signatureValue = sealinfo.getSignData();

        // 获取证书内容
        byte[] cerDr = sealinfo.getCert();

        // 签名原始值
        byte[] tosignData = sealinfo.getTosignData();
        // 获取签章中记录的文档摘要值
        byte[] sealIntegrityHash = sealinfo.getHash();

        // 验签结构体
        ASN1Sequence sesSignature = DERSequence.getInstance(sealinfo.getSesSignature());

        // 将DER编码格式的签名值转为RS格式
        if (signatureValue.length != 64) {
            // 转为RS的签名格式
            signatureValue = derToRawSignature(signatureValue);
        }

        // 1.验证签名结构体是否完整
        boolean asn1Complete = asn1Complete(sesSignature);
        // The same steps as version 4, minus the match between the signer certificate and the
        // seal's list.
        if (!asn1Complete) {
            throw new RuntimeException("验证签章结构体完整性失败！errorCode:" + errorCode);
        }

        // 2.验证签名值是否正确
        boolean sm2Verify = sm2Verify(tosignData, cerDr, signatureValue);
        if (!sm2Verify) {
            throw new RuntimeException("验证签名值失败！");
        }

        // 3.验证电子印章数据
        verifySeal(sealinfo.getEseal());

        // 4.验证签章时间是否在签章者证书有效期内
        boolean cerValid = cerValid();
        if (!cerValid) {
            throw new RuntimeException("签章时间不在证书有效期内！");
        }

        // 5.文档是否被篡改
        boolean equals = Arrays.equals(sealIntegrityHash, this.content);
        // As in the version 4 path, this comparison runs only after every cryptographic and period
        // check has passed.
        if (!equals) {
            throw new RuntimeException("验证失败，文档已被篡改！");
        }
    }

    /**
     * 根据签名算法标识选择算法，为sm2/sm3算法标识时走国密算法，否则走rsa算法
     */
    private void updateSm2Flag(String signatureAlgorithm) {
        // Any other identifier, including an unknown one, switches the maker signature check to
        // SHA1withRSA; a null identifier throws NullPointerException.
        isSm2 = signatureAlgorithm.equals("1.2.156.10197.1.501") ||
                signatureAlgorithm.equals("1.2.156.10197.1.301");
    }

    /**
     * 验证印章有效期
     */
    private void checkSealPeriod(ASN1Sequence eseal) {

        // 验证时判断印章有效期
        ASN1Sequence decoderSeal = (ASN1Sequence) eseal.getObjectAt(2);

        String start;
        String end;
        // version here is the seal's version that verifySeal set just before this call: version 4
        // reads GeneralizedTime values at indexes 5 and 6 of the property sequence, and other
        // versions read UTCTime values at 4 and 5; any other type throws ClassCastException.
        if (version == 4) {
            // 常用信息中的签章有效期（起始、结束时间）
            start = ((ASN1GeneralizedTime) decoderSeal.getObjectAt(5)).getTimeString();
            end = ((ASN1GeneralizedTime) decoderSeal.getObjectAt(6)).getTimeString();

        } else {
            // 常用信息中的签章有效期（起始、结束时间）
            start = ((ASN1UTCTime) decoderSeal.getObjectAt(4)).toString();
            end = ((ASN1UTCTime) decoderSeal.getObjectAt(5)).toString();
        }

        // The last character is dropped and the rest must be all digits, or parseLong throws
        // NumberFormatException; a 13-character UTC string gives a 12-digit number and a
        // 15-character generalized string gives a 14-digit one.
        Long startlong = Long.parseLong(start.substring(0, start.length() - 1));
        Long endlong = Long.parseLong(end.substring(0, end.length() - 1));
        SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmdd");

        if (end.length() == 15) {
            sdf = new SimpleDateFormat("yyyyMMddHHmmdd");
        }
        Log.i("VerifySealUtils", "====validEnd length:" + end.length());
        // 签名时间，string 类型
        String sealSignDate = sealinfo.getSignDate();


        // 将签名时间的年份位数与印章有效期对齐
        String tmpEnd = end;
        // The signing date is made the same length as the end time so the numbers have the same
        // magnitude. With a 15-character end, a 13-character signing date gets "20" in front (13
        // to 15); with a 13-character end, a 15-character signing date loses its first two
        // characters (15 to 13). Any other end length gets no alignment.
        if(tmpEnd.length() == 15){
            if(sealSignDate.length() != 15){
                sealSignDate = "20" + sealSignDate;
            }
        }else if(tmpEnd.length() == 13){
            if(sealSignDate.length() != 13){
                sealSignDate = sealSignDate.substring(2,sealSignDate.length());
            }
        }

        // The last character is dropped here too, so a 13-character signing date becomes 12
        // digits, matching startlong and endlong.
        Long signdate = Long.parseLong(sealSignDate.substring(0, sealSignDate.length() - 1));

        // Both bounds are inclusive: a signing date equal to the start or end value passes.
        if (startlong > signdate) {
            throw new RuntimeException("验证电子印章失败：验证电子印章的有效期失败！");
        }
        if (endlong < signdate) {
            throw new RuntimeException("验证电子印章失败：验证电子印章的有效期失败！");
        }
    }

    /**
     * 验证印章制章人证书有效期
     */
    private void checkCertPeriod(X509CertificateStructure x509Certificate, Date date) {
        // Characters 2 to 14 of each certificate time string are parsed as 12 digits, the same
        // width as the yyMMddHHmmss creation date below, so the two compare as numbers.
        Long notBefore = Long.parseLong(x509Certificate.getStartDate().getTime().substring(2, 14));
        Long notend = Long.parseLong(x509Certificate.getEndDate().getTime().substring(2, 14));
        String formatdate = DateUtil.format(date, "yyMMddHHmmss");
        Long time = Long.parseLong(formatdate);
        // The creation date passes when it lies between notBefore and notend inclusive; either
        // failure gives the same message.
        if (notBefore > time) {
            throw new RuntimeException("验证电子印章失败：验证电子印章制章人证书有效期失败, 制章时间不在制章人证书有效期内！");
        }
        if (notend < time) {
            throw new RuntimeException("验证电子印章失败：验证电子印章制章人证书有效期失败, 制章时间不在制章人证书有效期内！");
        }
    }

    /**
     * 用制章人证书验证印章签名值
     */
    private void verifyCertSignature(X509CertificateStructure x509Certificate, byte[] data, byte[] signatureValue,byte[] cerDr) {

        // Only the SM2 path converts a non-64-byte signature to raw r followed by s; the RSA path
        // passes the signature bytes on unchanged.
        if (isSm2 && signatureValue.length != 64) {
            // 转为RS的签名格式
            signatureValue = derToRawSignature(signatureValue);
        }

        byte[] mPublicKey = null;

        // 获取公钥
        boolean verify = false;
        SM2 sm2Util = null;
        if(isSm2){
            ASN1BitString DERpublicKey = x509Certificate.getSubjectPublicKeyInfo().getPublicKeyData();
            byte[] mtmpPublicKey = DERpublicKey.getBytes();
            // The first byte of the key bit string is skipped and the next 64 are copied; a key
            // shorter than 65 bytes makes arraycopy throw IndexOutOfBoundsException.
            mPublicKey = new byte[64];
            System.arraycopy(mtmpPublicKey, 1, mPublicKey, 0, 64);

            sm2Util = new SM2(true);
            verify =sm2Util.Verify(data, signatureValue, mPublicKey);
        }else{
            // The RSA path parses cerDr again with the platform CertificateFactory; verifySeal
            // passes the same bytes that built x509Certificate, so both describe one certificate.
            CertificateFactory certificateFactory = null;
            X509Certificate parseX509Certificate = null;
            try {
                certificateFactory = CertificateFactory.getInstance("X.509");
                parseX509Certificate = (X509Certificate) certificateFactory
                        .generateCertificate(new ByteArrayInputStream(cerDr));
                PublicKey publicKey = parseX509Certificate.getPublicKey();

                // Passing a new BouncyCastleProvider instance directly uses it for this Signature
                // without registering it globally.
                Signature signature = Signature.getInstance(
                        "SHA1withRSA", new BouncyCastleProvider());
                signature.initVerify(publicKey);
                signature.update(data);

                verify = signature.verify(signatureValue);

            } catch (InvalidKeyException e) {
                // Both handlers wrap checked exceptions, so callers see only RuntimeException;
                // certificate parsing and signature errors reach the second handler.
                throw new RuntimeException(e);
            } catch (GeneralSecurityException e) {
                throw new RuntimeException(e);
            }
        }

        // A false result and an exception both stop the seal check before the period checks run.
        if (!verify) {
            throw new RuntimeException("验证电子印章失败：验证电子印章签名值失败！");
        }
    }

    /**
     * 验证电子印章数据
     */
    public void verifySeal(byte[] eseal) throws IOException {
        // The signed bytes are rebuilt here from raw ASN.1, while Asn1GMSealDecode parses the same
        // seal again below to supply the algorithm, certificate, signature and creation date.
        byte[] dataBuf;
        // 读取数据的v，TBSESealData数据
        ASN1Sequence decoderSeal = null;

        ASN1InputStream ais = new ASN1InputStream(eseal);

        // This assumes element 0 of the seal is the to-be-signed data, whose first element is a
        // header holding an identifier string and a version integer; other shapes throw
        // ClassCastException.
        ASN1Sequence sequence = (ASN1Sequence) ais.readObject();
        ASN1Sequence TBSESealData = (ASN1Sequence) sequence.getObjectAt(0);
        // 判断是否为V4
        decoderSeal = (ASN1Sequence) TBSESealData
                .getObjectAt(0);
        String s = ((ASN1String) decoderSeal.getObjectAt(0)).toString();
        // Only the identifier "ES" is accepted; its version integer then replaces the version
        // field for every later step.
        if (s.equals("ES")) {
            ASN1Integer integerVersion = (ASN1Integer) decoderSeal.getObjectAt(1);
            version = integerVersion.getValue().intValue();
        } else {
            throw new RuntimeException("验证电子印章失败：头标识错误！");
        }

        // For version 4 the signed bytes are the DER encoding of the to-be-signed data alone.
        if (version == 4) {
            // signatureValue
            DEROctetString sign = (DEROctetString) sequence.getObjectAt(1);

            // bitString
            DERBitString derBitString = (DERBitString) sequence.getObjectAt(3);

            // v4 验签原文为TBSESealData，v2.0为TBSESealData+algorithmOid
            dataBuf = TBSESealData.getEncoded();
        } else if (version == 2) {
            // v2版的验证印章为asn1结构
            ASN1Sequence sign = (ASN1Sequence) sequence.getObjectAt(1);
            // signatureValue
            DEROctetString decoder2Sign = (DEROctetString) sign.getObjectAt(0);
            // bitString
            DERBitString derBitString = (DERBitString) sign.getObjectAt(2);
            // 算法标识版本
            ASN1ObjectIdentifier AlgorithmSignatureval = (ASN1ObjectIdentifier) sign.getObjectAt(1);

            // v4 验签原文为TBSESealData，v2.0为TBSESealData+algorithmOid
            ASN1EncodableVector asn1EncodableVector = new ASN1EncodableVector();
            // The elements are added in a fixed order (to-be-signed data, element 0 of the
            // signature sequence, the algorithm OID), and reordering them would change the DER
            // encoding so the signature no longer matches.
            asn1EncodableVector.add(TBSESealData);
            asn1EncodableVector.add(decoder2Sign);
            asn1EncodableVector.add(AlgorithmSignatureval);
            DERSequence sen = new DERSequence(asn1EncodableVector);

            dataBuf = sen.getEncoded();
        }else {
            // Any version other than 2 or 4 stops here, before any signature work.
            throw new RuntimeException("验证电子印章失败：印章版本号错误！");
        }

        // The decoded seal supplies the algorithm identifier, which must be applied to isSm2
        // before verifyCertSignature runs.
        GMSealInfo sealInfo = Asn1GMSealDecode.getSealInfo(eseal);

        // 0.通过签名算法标识来更新签名算法
        updateSm2Flag(sealInfo.getSignatureAlgorithm());

        // 证书
        byte[] certDer = sealInfo.getCert();

        ASN1InputStream aisCert = new ASN1InputStream(certDer);
        // The maker certificate must decode to a sequence, or the cast throws ClassCastException.
        X509CertificateStructure x509Certificate = new X509CertificateStructure((ASN1Sequence) aisCert.readObject());

        // 1.验证印章签名值
        verifyCertSignature(x509Certificate, dataBuf, sealInfo.getSignData(),certDer);

        // 2.验证制章时间在制章人证书有效期内
        checkCertPeriod(x509Certificate, sealInfo.getCreateDate());

        // 3.验证有效期
        checkSealPeriod(TBSESealData);

    }

    /**
     * 验证签章时间是否在签章者证书有效期内
     */
    public boolean cerValid() throws IOException {
        // Uses the signer certificate from the signature record, not the maker certificate from
        // the seal.
        byte[] certByteData = sealinfo.getCert();

        ASN1Sequence dercer = (ASN1Sequence) ASN1Primitive.fromByteArray(certByteData);
        Certificate cer = Certificate.getInstance(dercer);
        String sealNotBeforeDate = cer.getStartDate().getTime();
        String sealNotAfterDate = cer.getEndDate().getTime();
        String signDate;
        // A 13-character signing date is taken as having a two-digit year and gets "20" in front,
        // giving 15 characters whose first 14 line up with the certificate's four-digit-year
        // times.
        if (sealinfo.getSignDate().length() == 13) {
            signDate = "20" + sealinfo.getSignDate();
        } else {
            signDate = sealinfo.getSignDate();
        }
        // Only the first 14 characters are compared; a shorter signing date throws
        // StringIndexOutOfBoundsException.
        Long signDatef = Long.parseLong(signDate.substring(0, 14));

        Long SealNotBeforeDatef = Long.parseLong(sealNotBeforeDate
                .substring(0, 14));

        Long SealNotAfterDatef = Long.parseLong(sealNotAfterDate
                .substring(0, 14));

        // 验证起始时间和结束时间
        return SealNotBeforeDatef <= signDatef && SealNotAfterDatef >= signDatef;
    }

    /**
     * 验证签名时间和证书时间
     */
    public boolean validsigndate(String signDate, String cerDate) {
        // Checks only the lower bound: true when the first 14 digits of the certificate date are
        // at most those of the signing date. Both strings need at least 14 leading digits.
        boolean result = false;
        cerDate = cerDate.substring(0, 14);
        // 签名时间
        Long signdate = Long.parseLong(signDate.substring(0, 14));
        // 证书生效时间
        Long cerStartDate = Long.parseLong(cerDate);
        if (cerStartDate <= signdate) {
            result = true;
        }
        return result;
    }

    /**
     * 判断证书和原文 验证签名
     */
    public boolean sm2Verify(byte[] content, byte[] cerDr, byte[] sign) throws IOException {
        SM2 sm2Util = null;
        byte[] mPublicKey = null;

        // 获取公钥
        boolean verify = false;
        // Reads the key from element 0 of the certificate sequence and takes the bytes after the
        // leading one, as in verifyCertSignature.
        TBSCertificateStructure tbsCert = parseTbsCertificate(cerDr);

        // 公钥为65字节且首字节为0x04，去掉首字节取64字节
        ASN1BitString DERpublicKey = tbsCert.getSubjectPublicKeyInfo().getPublicKeyData();
        byte[] mtmpPublicKey = DERpublicKey.getBytes();
        mPublicKey = new byte[64];
        System.arraycopy(mtmpPublicKey, 1, mPublicKey, 0, 64);

        // Returns whatever SM2.Verify reports, and always uses SM2 whatever the isSm2 flag says.
        sm2Util = new SM2(true);
        verify =sm2Util.Verify(content, sign, mPublicKey);

        return verify;
    }

    /**
     * 判断章级的签名证书和电子印章是否一致
     */
    private boolean matchSignerCert() {
        // Stays false for an empty list, so a record with no listed certificates fails the match.
        boolean result = false;
        String certType = sealinfo.getCertType();

        // 获取证书内容
        byte[] cerDr = sealinfo.getCert();

        // 证书列表
        DLSequence cerchain = sealinfo.getCertList();
        int size = cerchain.size();

        // certType为1时列表中为证书本身，直接比较是否相等
        if (certType.equals("1")) {
            for (int i = 0; i < size; i++) {
                DEROctetString object = (DEROctetString) cerchain.getObjectAt(i);
                byte[] octets = object.getOctets();
                result = Arrays.equals(cerDr,octets);
                if (result) {
                    break;
                }
            }
        }

        else {// 否则列表中为证书摘要，需要对签章者证书做摘要，比较是否相等
            // 计算签章者证书摘要
            SM3Digest digest = new SM3Digest();
            digest.update(cerDr, 0, cerDr.length);
            byte[] digestbyte = new byte[digest.getDigestSize()];
            digest.doFinal(digestbyte, 0);

            for (int i = 0; i < size; i++) {
                ASN1Sequence Certlist = (ASN1Sequence) cerchain.getObjectAt(i);
                DEROctetString Certhash = (DEROctetString) Certlist.getObjectAt(1);
                byte[] digestbyteinsign = Certhash.getOctets();
                result = Arrays.equals(digestbyte,digestbyteinsign);
                if (result) {
                    break;
                }
            }
        }
        return result;
    }

    /**
     * 验证签章结构体完整性，失败时记录errorCode
     */
    public boolean asn1Complete(ASN1Sequence sesSignature) {
        // True only when the header and algorithm version strings are equal and the structure
        // checks for this.version pass; otherwise errorCode names the first failed check.
        boolean result = false;
        ASN1Sequence info;
        // 验证算法标识版本
        String version = sealinfo.getVersion();
        String headerVer = sealinfo.getHeaderVer();
        if (headerVer.equals(version)) {
            // At this point this.version is still the header version from
            // verifySignatureStructure, because verifySeal runs later; the asn1SealComplete calls
            // below overwrite it with the seal's version.
            if (this.version == 4) {
                // 获取算法标识版本
                ASN1ObjectIdentifier algorithmSignatureval = (ASN1ObjectIdentifier) sesSignature.getObjectAt(2);
                // Version 4 expects the algorithm OID at index 2, a signature sequence of 4 or 5
                // elements, an info sequence of exactly 5 elements, and the seal at index 1 of
                // that info.
                if (algorithmSignatureval.toString().equals("1.2.156.10197.1.501")) {
                    int size = sesSignature.size();
                    if (size == 4 || size == 5) {
                        info = (ASN1Sequence) sesSignature.getObjectAt(0);
                        if (info.size() == 5) {
                            // 验证电子印章结构，其结果不影响返回值
                            asn1SealComplete((ASN1Sequence) info.getObjectAt(1));
                            result = true;
                        } else {
                            errorCode = 3;
                        }
                    } else {
                        errorCode = 2;
                    }
                } else {
                    errorCode = 1;
                }
            } else if (this.version == 2) {
                // Version 2 expects a signature sequence of exactly 2 elements, with the algorithm
                // OID at index 6 of the info sequence and the seal at index 1.
                int size = sesSignature.size();
                if (size == 2) {
                    info = (ASN1Sequence) sesSignature.getObjectAt(0);
                    ASN1ObjectIdentifier AlgorithmSignatureval = (ASN1ObjectIdentifier) info.getObjectAt(6);
                    if (AlgorithmSignatureval.toString().equals("1.2.156.10197.1.501")) {
                        // 验证电子印章结构，其结果不影响返回值
                        ASN1Sequence sealasn1=(ASN1Sequence)info.getObjectAt(1);
                        asn1SealComplete(sealasn1);
                        result = true;
                    } else {
                        errorCode = 1;
                    }
                } else {
                    errorCode = 2;
                }
            } else {
                // Any other version passes without structure checks.
                result = true;
            }
        } else {
            errorCode = 10;
        }
        return result;
    }

    /**
     * 验证电子印章结构
     */
    public boolean asn1SealComplete(ASN1Sequence eseal) {
        // The seal version is read from index 1 of the header, which is found as element 0 of
        // element 0 of the seal.
        boolean result = false;
        int sealversion;
        ASN1Sequence info;
        // 验证版本
        info = (ASN1Sequence) eseal.getObjectAt(0);
        info = (ASN1Sequence) info.getObjectAt(0);
        ASN1Integer sealVersionInteger = (ASN1Integer) info.getObjectAt(1);
        sealversion = sealVersionInteger.getValue().intValue();
        version = sealversion;
        // Version 4 checks, in order: 4 seal elements (code 4), the OID at index 2 (9), 4 or 5
        // info elements (5), a 3-element maker certificate (6), a 7-element item list (7) and a
        // 4-element picture sequence (8).
        if (sealversion == 4) {
            int size = eseal.size();
            if (size == 4) {
                // 验证算法标识版本
                ASN1ObjectIdentifier algorithmSignatureval = (ASN1ObjectIdentifier) eseal.getObjectAt(2);
                if (algorithmSignatureval.toString().equals("1.2.156.10197.1.501")) {
                    // 验证算法结构
                    info = (ASN1Sequence) eseal.getObjectAt(0);
                    size = info.size();
                    if (size == 4 || size == 5) {
                        // 验证制章人证书
                        ASN1Sequence DesignerCert = (ASN1Sequence) info.getObjectAt(0);
                        if (DesignerCert.size() == 3) {
                            // 验证使用者权限列表
                            ASN1Sequence validItem = (ASN1Sequence) info.getObjectAt(2);
                            if (validItem.size() == 7) {
                                // 验证结构化印章数据
                                ASN1Sequence signInfo = (ASN1Sequence) info.getObjectAt(3);
                                if (signInfo.size() == 4) {
                                    result = true;
                                } else {
                                    errorCode = 8;
                                }
                            } else {
                                errorCode = 7;
                            }
                        } else {
                            errorCode = 6;
                        }
                    } else {
                        errorCode = 5;
                    }
                } else {
                    errorCode = 9;
                }
            } else {
                errorCode = 4;
            }
        } else if (sealversion == 2) {
            // 验证算法标识版本
            info = (ASN1Sequence) eseal.getObjectAt(1);
            ASN1ObjectIdentifier algorithmSignatureval = (ASN1ObjectIdentifier) info.getObjectAt(1);
            if (algorithmSignatureval.toString().equals("1.2.156.10197.1.501")) {
                // 验证算法结构
                info = (ASN1Sequence) eseal.getObjectAt(0);
                int size = info.size();
                if (size == 5) {
                    // 验证制章人证书
                    ASN1Sequence DesignerCert = (ASN1Sequence) info.getObjectAt(0);
                    if (DesignerCert.size() == 3) {
                        // 验证使用者权限列表
                        ASN1Sequence validItem = (ASN1Sequence) info.getObjectAt(2);
                        if (validItem.size() == 6) {
                            // 验证结构化印章数据
                            ASN1Sequence signInfo = (ASN1Sequence) info.getObjectAt(3);
                            if (signInfo.size() == 4) {
                                result = true;
                            } else {
                                errorCode = 8;
                            }
                        } else {
                            errorCode = 7;
                        }
                    } else {
                        errorCode = 6;
                    }
                } else {
                    errorCode = 5;
                }
            } else {
                errorCode = 9;
            }
        } else {
            // Seals of any other version are accepted without checks.
            result = true;
        }
        return result;
    }

    /**
     * Turns a DER SEQUENCE of r and s into 64 bytes, r first and then s, each right-aligned in a
     * 32-byte half.
     */
    private byte[] derToRawSignature(byte[] derEncodedSignature) {
        ASN1Sequence asn1Sequence = ASN1Sequence.getInstance(derEncodedSignature);
        ASN1Integer r = (ASN1Integer) asn1Sequence.getObjectAt(0);
        ASN1Integer s = (ASN1Integer) asn1Sequence.getObjectAt(1);

        // 输出 r 和 s
        byte[] rValue = r.getValue().toByteArray();
        byte[] sValue = s.getValue().toByteArray();

        byte[] rawSignature = new byte[64]; // ECC r和s的长度是32字节
        // BigInteger.toByteArray drops leading zeros and adds a sign byte when the top bit is set.
        // A 31-byte s is copied to offsets 33 to 63, leaving offset 32 zero; a 33-byte r with a
        // leading 0x00 has its last 32 bytes copied.
        if (rValue.length < 32) {
            System.arraycopy(rValue, 0, rawSignature, 32 - rValue.length, rValue.length);
        } else {
            int rStart = rValue.length == 32 ? 0 : rValue.length - 32;
            System.arraycopy(rValue, rStart, rawSignature, 0, 32);
        }

        if (sValue.length < 32) {
            System.arraycopy(sValue, 0, rawSignature, 64 - sValue.length, sValue.length);
        } else {
            int sStart = sValue.length == 32 ? 0 : sValue.length - 32;
            System.arraycopy(sValue, sStart, rawSignature, 32, 32);
        }

        return rawSignature;
    }

    /**
     * Returns element 0 of the certificate sequence, its to-be-signed part; input that is not a
     * sequence throws ClassCastException.
     */
    private static TBSCertificateStructure parseTbsCertificate(byte[] certificateBytes) throws IOException {
        // 读取ASN.1数据
        ASN1Sequence sequence = (ASN1Sequence) ASN1Primitive.fromByteArray(certificateBytes);

        // 返回TBSCertificateStructure对象
        return TBSCertificateStructure.getInstance(sequence.getObjectAt(0));
    }

    public GMSignSealInfo getSealinfo() {
        return sealinfo;
    }

    public int getVersion() {
        return version;
    }

    /**
     * Lets cerValid, matchSignerCert and asn1Complete be called directly, without running the full
     * verification.
     */
    public void setSealinfo(GMSignSealInfo sealinfo) {
        this.sealinfo = sealinfo;
    }

    /**
     * asn1Complete and checkSealPeriod branch on this value, so setting it changes which structure
     * layout they expect.
     */
    public void setVersion(int version) {
        this.version = version;
    }

}
