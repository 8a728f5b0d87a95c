/*
 * Holds the fields decoded from one seal by Asn1GMSealDecode.getSealInfo, which fills them through
 * the setters once parsing has succeeded. The accessors store and return the given references
 * directly, so the byte arrays and ASN.1 sequences are shared between whoever sets and whoever
 * reads them. Fields never set keep Java defaults: null, or 0 for the ints.
 */
package com.almetix.iapppdf.signature;

import java.util.Date;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DLSequence;

public class GMSealInfo {
	/**
	 * The seal content sequence kept as parsed, so its encoding can be recovered alongside
	 * signData.
	 */
	private ASN1Sequence sesSealInfo;

	private String id;

	/**
	 * In the decoder, 4 selects the newer layout and every other value the older one.
	 */
	private int version;

	private String esID;

	private String vid;

	private int type;

	private String name;

	private DLSequence certList;

	/**
	 * The three dates come from time digits interpreted as GMT+8.
	 */
	private Date createDate;

	private Date validStart;

	private Date validEnd;

	private String picType;

	private byte[] picData;

	private int width;

	private int height;

	private byte[] cert;

	/**
	 * The dotted OID text taken from the seal trailer.
	 */
	private String signatureAlgorithm;

	private byte[] signData;

	/**
	 * Filled only for version 4 seals; otherwise it stays 0, which cannot be told apart from an
	 * explicit 0.
	 */
	private int certListType;

	/**
	 * Returns the stored array itself, so changes made by the caller show up here.
	 */
	public byte[] getCert() {
		return cert;
	}

	public DLSequence getCertList() {
		return certList;
	}

	public int getCertListType() {
		return certListType;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public String getEsID() {
		return esID;
	}

	public int getHeight() {
		return height;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public byte[] getPicData() {
		return picData;
	}

	public String getPicType() {
		return picType;
	}

	public ASN1Sequence getSesSealInfo() {
		return sesSealInfo;
	}

	public byte[] getSignData() {
		return signData;
	}

	public String getSignatureAlgorithm() {
		return signatureAlgorithm;
	}

	public int getType() {
		return type;
	}

	public Date getValidEnd() {
		return validEnd;
	}

	public Date getValidStart() {
		return validStart;
	}

	public int getVersion() {
		return version;
	}

	public String getVid() {
		return vid;
	}

	public int getWidth() {
		return width;
	}

	public void setCert(byte[] cert) {
		this.cert = cert;
	}

	public void setCertList(DLSequence certList) {
		this.certList = certList;
	}

	public void setCertListType(int certListType) {
		this.certListType = certListType;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public void setEsID(String esID) {
		this.esID = esID;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPicData(byte[] picData) {
		this.picData = picData;
	}

	public void setPicType(String picType) {
		this.picType = picType;
	}

	public void setSesSealInfo(ASN1Sequence sesSealInfo) {
		this.sesSealInfo = sesSealInfo;
	}

	public void setSignData(byte[] signData) {
		this.signData = signData;
	}

	public void setSignatureAlgorithm(String signatureAlgorithm) {
		this.signatureAlgorithm = signatureAlgorithm;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setValidEnd(Date validEnd) {
		this.validEnd = validEnd;
	}

	public void setValidStart(Date validStart) {
		this.validStart = validStart;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public void setVid(String vid) {
		this.vid = vid;
	}

	public void setWidth(int width) {
		this.width = width;
	}
}
