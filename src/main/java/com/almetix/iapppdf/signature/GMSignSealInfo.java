/*
 * A mutable holder for the parsed parts of a seal and its signature. It keeps string metadata such
 * as version, id, name, type, header values and validity dates, and raw byte arrays for seal data,
 * the seal signature, the picture, certificates, signed and to-be-signed data, the hash and time
 * data. It also keeps a BouncyCastle DLSequence certificate list. Every getter returns the stored
 * reference and every setter replaces it, with no validation, copying or defaults, so unset fields
 * read as null. Only setValidStart and setValidEnd do more than assign: they also write the
 * incoming value to the Android info log.
 */
package com.almetix.iapppdf.signature;

import android.util.Log;

import org.bouncycastle.asn1.DLSequence;

public class GMSignSealInfo {

    private String version;
    private String esId;
    private String sealName;
    private String sealType;
    /**
     * Dates are kept as strings exactly as supplied. Nothing here parses, orders or checks them,
     * so validStart may hold a later value than validEnd without any error.
     */
    private String createDate;
    private String validStart;
    private String validEnd;
    private String headerVer;
    private String headerfacVer;
    private String headerbs;
    /**
     * Byte-array fields are stored by reference: a setter keeps the caller's array and a getter
     * hands back that same array, so later edits by either side show through.
     */
    private byte[] sealData;
    private byte[] sesSignature;//印章数据签名
    private byte[] picData; //印章图片
    private byte[] cert;
    private String certType;
    private byte[] zcert;
    private byte[] signData;
    private byte[] tosignData;
    private byte[] hash;
    private String signDate;
    private byte[] eseal;
    private byte[] timeData;
    private String timeStamp;
    /**
     * Stored as the BouncyCastle DLSequence object itself rather than as encoded bytes, unlike
     * cert and zcert.
     */
    private DLSequence certList;

    public byte[] getCert() {
        return cert;
    }

    public DLSequence getCertList() {
        return certList;
    }

    public String getCertType() {
        return certType;
    }

    public String getCreateDate() {
        return createDate;
    }

    public String getEsId() {
        return esId;
    }

    public byte[] getEseal() {
        return eseal;
    }

    public byte[] getHash() {
        return hash;
    }

    public String getHeaderVer() {
        return headerVer;
    }

    public String getHeaderbs() {
        return headerbs;
    }

    public String getHeaderfacVer() {
        return headerfacVer;
    }

    public byte[] getPicData() {
        return picData;
    }

    public byte[] getSealData() {
        return sealData;
    }

    public String getSealName() {
        return sealName;
    }

    public String getSealType() {
        return sealType;
    }

    public byte[] getSesSignature() {
        return sesSignature;
    }

    public byte[] getSignData() {
        return signData;
    }

    public String getSignDate() {
        return signDate;
    }

    public byte[] getTimeData() {
        return timeData;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public byte[] getTosignData() {
        return tosignData;
    }

    public String getValidEnd() {
        return validEnd;
    }

    public String getValidStart() {
        return validStart;
    }

    public String getVersion() {
        return version;
    }

    public byte[] getZcert() {
        return zcert;
    }

    public void setCert(byte[] cert) {
        this.cert = cert;
    }

    public void setCertList(DLSequence certList) {
        this.certList = certList;
    }

    public void setCertType(String certType) {
        this.certType = certType;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    public void setEsId(String esId) {
        this.esId = esId;
    }

    public void setEseal(byte[] eseal) {
        this.eseal = eseal;
    }

    public void setHash(byte[] hash) {
        this.hash = hash;
    }

    public void setHeaderVer(String headerVer) {
        this.headerVer = headerVer;
    }

    public void setHeaderbs(String headerbs) {
        this.headerbs = headerbs;
    }

    public void setHeaderfacVer(String headerfacVer) {
        this.headerfacVer = headerfacVer;
    }

    public void setPicData(byte[] picData) {
        this.picData = picData;
    }

    public void setSealData(byte[] sealData) {
        this.sealData = sealData;
    }

    public void setSealName(String sealName) {
        this.sealName = sealName;
    }

    public void setSealType(String sealType) {
        this.sealType = sealType;
    }

    public void setSesSignature(byte[] sesSignature) {
        this.sesSignature = sesSignature;
    }

    public void setSignData(byte[] signData) {
        this.signData = signData;
    }

    public void setSignDate(String signDate) {
        this.signDate = signDate;
    }

    public void setTimeData(byte[] timeData) {
        this.timeData = timeData;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public void setTosignData(byte[] tosignData) {
        this.tosignData = tosignData;
    }

    public void setValidEnd(String validEnd) {
        // The value is logged before it is stored. A null argument still produces a log line, with
        // the text "null" in place of the date, and then clears the field.
        Log.i("GMSignSealInfo", "====setValidEnd date:"+validEnd);
        this.validEnd = validEnd;
    }

    public void setValidStart(String validStart) {
        // Uses the same log-then-assign order as setValidEnd, under the same tag, so both validity
        // dates can be traced together in the log.
        Log.i("GMSignSealInfo", "====setValidStart date:"+validStart);
        this.validStart = validStart;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setZcert(byte[] zcert) {
        this.zcert = zcert;
    }


}
