/*
 * Decodes DER-encoded seals and seal signatures into GMSealInfo and GMSignSealInfo by reading
 * elements at fixed positions. getSealInfo reads a seal and picks its layout from the version
 * integer in the seal header. sealinfo reads a signature sequence and lets the header version of
 * the embedded seal pick the layout. For version 4 signatures with five elements, sealinfo calls
 * getTimeStamp to read the time from the trailing token. date turns the decoded dates into day
 * strings, and an element of an unexpected type ends parsing with a ClassCastException.
 */
package com.almetix.iapppdf.signature;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.ASN1UTCTime;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.DLSequence;

public class Asn1GMSealDecode {

	public static String date(Date d) {
		// Uses the yyyy-MM-dd pattern in the JVM's default time zone, so the time of day is
		// dropped and the day depends on the server zone.
		SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd");
		String ret = time.format(d);
		return ret;
	}

	public static GMSealInfo getSealInfo(byte[] signInfo1) {
		GMSealInfo gmSealInfo = null;
		try {
			// In the outer sequence, element 0 is the seal content. It is followed either by the
			// certificate, algorithm OID and signature bit string (version 4) or by one nested
			// sequence holding those three (other versions).
			ASN1Sequence del = (ASN1Sequence) ASN1Sequence
					.fromByteArray(signInfo1);

			// sesInfo is laid out as [header sequence, IA5 esID, property sequence, picture
			// sequence].
			ASN1Sequence sesInfo = (ASN1Sequence) del.getObjectAt(0);

			// 获得esInfo数据
			ASN1Sequence esInfo = (ASN1Sequence) sesInfo.getObjectAt(0);
			DERIA5String esID = (DERIA5String) sesInfo.getObjectAt(1);
			ASN1Sequence sealInfo = (ASN1Sequence) sesInfo.getObjectAt(2);
			ASN1Sequence picInfo = (ASN1Sequence) sesInfo.getObjectAt(3);

			// 获得esInfo数据
			DERIA5String id = (DERIA5String) esInfo.getObjectAt(0);
			ASN1Integer ver = (ASN1Integer) esInfo.getObjectAt(1);// 版本号
			DERIA5String vid = (DERIA5String) esInfo.getObjectAt(2);// 制章厂商
			// This version drives both the property layout and the trailer layout below: exactly 4
			// takes the newer layout, and any other value takes the older one.
			int version = ver.getValue().intValue();

			ASN1Integer type = (ASN1Integer) sealInfo.getObjectAt(0);// 签章类型

			DERUTF8String name = (DERUTF8String) sealInfo.getObjectAt(1);// 签章名称
			ASN1Integer certListType = null;
			DLSequence certList = null;
			Date createDate = null;
			Date validStart = null;
			Date validEnd = null;
			if (version == 4) {
				// SimpleDateFormat.parse(String) stops once the pattern is met, so only the
				// leading 14 digits of getTime() are read and any zone suffix is ignored. Those
				// digits are taken as GMT+8 time.
				SimpleDateFormat time = new SimpleDateFormat("yyyyMMddHHmmss");
				time.setTimeZone(TimeZone.getTimeZone("GMT+8"));
				// Version 4 properties are [type, name, certListType, certList, create,
				// validStart, validEnd]. The extra certListType shifts the later items one
				// position right compared with the else branch.
				certListType = (ASN1Integer) sealInfo.getObjectAt(2);
				certList = (DLSequence) sealInfo.getObjectAt(3);
				ASN1GeneralizedTime d1 = (ASN1GeneralizedTime) sealInfo
						.getObjectAt(4);
				ASN1GeneralizedTime d2 = (ASN1GeneralizedTime) sealInfo
						.getObjectAt(5);
				ASN1GeneralizedTime d3 = (ASN1GeneralizedTime) sealInfo
						.getObjectAt(6);
				createDate = time.parse(d1.getTime());
				validStart = time.parse(d2.getTime());
				validEnd = time.parse(d3.getTime());
			} else {
				// The older layout uses UTCTime with a two-digit year, parsed from the leading 12
				// digits of its text and also taken as GMT+8.
				SimpleDateFormat time = new SimpleDateFormat("yyMMddHHmmss");
				time.setTimeZone(TimeZone.getTimeZone("GMT+8"));
				certList = (DLSequence) sealInfo.getObjectAt(2);
				ASN1UTCTime d1 = (ASN1UTCTime) sealInfo.getObjectAt(3);
				ASN1UTCTime d2 = (ASN1UTCTime) sealInfo.getObjectAt(4);
				ASN1UTCTime d3 = (ASN1UTCTime) sealInfo.getObjectAt(5);
				createDate = time.parse(d1.toString());
				validStart = time.parse(d2.toString());
				validEnd = time.parse(d3.toString());
			}

			DERIA5String picType = (DERIA5String) picInfo.getObjectAt(0);
			DEROctetString picData = (DEROctetString) picInfo.getObjectAt(1);
			ASN1Integer width = (ASN1Integer) picInfo.getObjectAt(2);
			ASN1Integer height = (ASN1Integer) picInfo.getObjectAt(3);

			DEROctetString cert = null;
			ASN1ObjectIdentifier sigAlgo = null;
			DERBitString signData = null;

			if (version == 4) {
				cert = (DEROctetString) del.getObjectAt(1);
				sigAlgo = (ASN1ObjectIdentifier) del.getObjectAt(2);
				signData = (DERBitString) del.getObjectAt(3);

			} else {
				// 获取ss
				ASN1Sequence ss = (ASN1Sequence) del.getObjectAt(1);
				cert = (DEROctetString) ss.getObjectAt(0);
				sigAlgo = (ASN1ObjectIdentifier) ss.getObjectAt(1);
				signData = (DERBitString) ss.getObjectAt(2);
			}
			// The result is built only after every cast has passed, so on success the returned
			// object is never null.
			gmSealInfo = new GMSealInfo();
			gmSealInfo.setSesSealInfo(sesInfo);
			// 设置esInfo
			gmSealInfo.setId(id.getString());
			gmSealInfo.setVersion(ver.getValue().intValue());
			gmSealInfo.setVid(vid.toString());
			gmSealInfo.setEsID(esID.getString());
			// 设置sealinfo
			gmSealInfo.setType(type.getValue().intValue());
			gmSealInfo.setName(name.getString());
			gmSealInfo.setCertList(certList);
			// certListType exists only in version 4; otherwise the int field keeps its default of
			// 0.
			if (certListType != null) {
				gmSealInfo.setCertListType(certListType.getValue().intValue());
			}
			gmSealInfo.setCreateDate(createDate);
			gmSealInfo.setValidStart(validStart);
			gmSealInfo.setValidEnd(validEnd);
			// 设置picinfo
			gmSealInfo.setPicType(picType.getString());
			gmSealInfo.setPicData(picData.getOctets());
			gmSealInfo.setWidth(width.getValue().intValue());
			gmSealInfo.setHeight(height.getValue().intValue());
			// 设置foot
			gmSealInfo.setCert(cert.getOctets());
			gmSealInfo.setSignatureAlgorithm(sigAlgo.getId());
			gmSealInfo.setSignData(signData.getBytes());

		} catch (IOException e) {
			// Both checked failures are rethrown unchecked with the cause kept, so callers need no
			// throws clause.
			throw new RuntimeException(e.getMessage(), e);
		} catch (ParseException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
		return gmSealInfo;
	}

	public static String getTimeStamp(ASN1Sequence asn1BitString) {
		// Element 4 is present only when the signature sequence has five elements; sealinfo checks
		// the size before calling this.
		DERBitString timeStamp = (DERBitString) asn1BitString.getObjectAt(4);
		byte[] timestamp = timeStamp.getBytes();
		String time = null;
		try {
			// The path runs through outer element 1, then its element 1 as an implicitly tagged
			// sequence, then element 0, then element 2, then element 1 as an implicitly tagged
			// octet string. Those octets are parsed again, and their element 4 must be a
			// GeneralizedTime, whose raw time string is returned.
			ASN1InputStream ain = new ASN1InputStream(timestamp);
			ASN1Sequence aosq = (ASN1Sequence) ain.readObject();
			ASN1Sequence aone = (ASN1Sequence) aosq.getObjectAt(1);
			aosq = ASN1Sequence.getInstance(
					(ASN1TaggedObject) aone.getObjectAt(1), false);
			aosq = (ASN1Sequence) aosq.getObjectAt(0);
			aosq = (ASN1Sequence) aosq.getObjectAt(2);
			ASN1OctetString dos = ASN1OctetString.getInstance((ASN1TaggedObject) aosq
					.getObjectAt(1), false);
			byte[] timestamp1 = dos.getOctets();

			ain = new ASN1InputStream(timestamp1);
			ASN1GeneralizedTime time1 = (ASN1GeneralizedTime) ((ASN1Sequence) ain
					.readObject()).getObjectAt(4);
			time = time1.getTimeString();

		} catch (IOException e1) {
			throw new RuntimeException(e1.getMessage(), e1);
		}
		return time;
	}

	public static GMSignSealInfo sealinfo(ASN1Sequence asn1BitString) throws IOException, ParseException {
		GMSignSealInfo colorSealInfo = new GMSignSealInfo();

		// Keeps both the whole encoded signature and the encoding of element 0, the signed
		// content, as stored bytes.
		colorSealInfo.setSesSignature(asn1BitString.getEncoded());

		ASN1Sequence adt = (ASN1Sequence) asn1BitString.getObjectAt(0);
		colorSealInfo.setTosignData(adt.getEncoded());
		DERBitString of = (DERBitString) adt.getObjectAt(3);
		colorSealInfo.setHash(of.getBytes());
		ASN1Sequence ese = (ASN1Sequence) adt.getObjectAt(1);
		colorSealInfo.setEseal(ese.getEncoded());
		ASN1Integer version = (ASN1Integer) adt.getObjectAt(0);
		colorSealInfo.setVersion(version.toString());

		// esi is the seal's own content, laid out as [header, esID, properties, picture].
		ASN1Sequence esi = (ASN1Sequence) ((ASN1Sequence) adt.getObjectAt(1))
				.getObjectAt(0);
		ASN1Sequence horHeadInfo = (ASN1Sequence) esi.getObjectAt(0);
		ASN1Sequence sealInfo = (ASN1Sequence) esi.getObjectAt(2);
		ASN1Sequence ass = (ASN1Sequence) esi.getObjectAt(3);

		DERIA5String esID = (DERIA5String) esi.getObjectAt(1);
		colorSealInfo.setEsId(esID.getString());
		ASN1Integer headVer = (ASN1Integer) horHeadInfo.getObjectAt(1);
		colorSealInfo.setHeaderVer(headVer.toString());

		ASN1String hbs = (ASN1String) horHeadInfo.getObjectAt(0);
		colorSealInfo.setHeaderbs(hbs.getString());
		ASN1String mhr = (ASN1String) horHeadInfo.getObjectAt(2);
		colorSealInfo.setHeaderfacVer(mhr.getString());

		DERIA5String ss = (DERIA5String) ass.getObjectAt(0);
		DEROctetString dro = (DEROctetString) ass.getObjectAt(1);
		ASN1Integer ass1 = (ASN1Integer) ass.getObjectAt(2);
		ASN1Integer ass2 = (ASN1Integer) ass.getObjectAt(3);

		colorSealInfo.setPicData(dro.getOctets());
		ASN1Integer sealinfo1 = (ASN1Integer) sealInfo.getObjectAt(0);
		colorSealInfo.setSealType(sealinfo1.toString());
		ASN1String sealinfo2 = (ASN1String) sealInfo.getObjectAt(1);
		colorSealInfo.setSealName(sealinfo2.getString());
		// ASN1Integer.toString gives decimal text, so only a header version of exactly 4 takes
		// this branch; the content version from element 0 does not affect the choice.
		if (headVer.toString().equals("4")) {
			ASN1GeneralizedTime sealinfo3 = (ASN1GeneralizedTime) sealInfo
					.getObjectAt(4);// createDate
			colorSealInfo.setCreateDate(date(sealinfo3.getDate()));
			sealinfo1 = (ASN1Integer) sealInfo.getObjectAt(2);
			colorSealInfo.setCertType(sealinfo1.toString());
			ASN1GeneralizedTime sealinfo4 = (ASN1GeneralizedTime) sealInfo
					.getObjectAt(5);
			colorSealInfo.setValidStart(date(sealinfo4.getDate()));
			ASN1GeneralizedTime sealinfo5 = (ASN1GeneralizedTime) sealInfo
					.getObjectAt(6);
			colorSealInfo.setValidEnd(date(sealinfo5.getDate()));
			DLSequence sealinfo6 = (DLSequence) sealInfo.getObjectAt(3);// 证书链
			colorSealInfo.setCertList(sealinfo6);

			// Here the signature sequence is [content, certificate octet string, element 2 (not
			// read), signature bit string, optional timestamp bit string].
			DERBitString sessign = (DERBitString) asn1BitString.getObjectAt(3);
			byte[] sign = sessign.getBytes();
			ASN1GeneralizedTime adate = (ASN1GeneralizedTime) adt
					.getObjectAt(2);
			String date = adate.getTimeString();

			DEROctetString bb = (DEROctetString) asn1BitString.getObjectAt(1);
			byte[] cert = bb.getOctets();
			// The timestamp is decoded only when the fifth element exists; any other size leaves
			// timeStamp and timeData unset.
			if (asn1BitString.size() == 5) {
				DERBitString timeStamp1 = (DERBitString) asn1BitString
						.getObjectAt(4);
				String timeStamp = getTimeStamp(asn1BitString);
				byte[] timeData = null;
				if (timeStamp1 != null) {
					timeData = timeStamp1.getBytes();
				}
				colorSealInfo.setTimeStamp(timeStamp);
				if (timeData != null)
					colorSealInfo.setTimeData(timeData);
			}

			colorSealInfo.setSignData(sign);
			colorSealInfo.setSignDate(date);
			colorSealInfo.setCert(cert);
		} else {
			// Older layout: UTCTime values sit at 3..5 with the certificate list at 2, and
			// getAdjustedDate widens the two-digit year to a full year before formatting.
			ASN1UTCTime sealinfo3 = (ASN1UTCTime) sealInfo.getObjectAt(3);
			colorSealInfo.setCreateDate(date(sealinfo3.getAdjustedDate()));
			ASN1UTCTime sealinfo4 = (ASN1UTCTime) sealInfo.getObjectAt(4);
			colorSealInfo.setValidStart(date(sealinfo4.getAdjustedDate()));
			ASN1UTCTime sealinfo5 = (ASN1UTCTime) sealInfo.getObjectAt(5);
			colorSealInfo.setValidEnd(date(sealinfo5.getAdjustedDate()));

			DLSequence sealinfo6 = (DLSequence) sealInfo.getObjectAt(2);// 证书链
			colorSealInfo.setCertList(sealinfo6);

			// In the older layout, the signature bits are at outer element 1 and the sign date is
			// a bit string decoded with the default charset. The certificate is element 5 of the
			// content, not part of the outer sequence.
			DERBitString signdb = (DERBitString) asn1BitString.getObjectAt(1);
			byte[] signB = signdb.getBytes();
			DERBitString adate = (DERBitString) adt.getObjectAt(2);
			byte[] bdate = adate.getBytes();
			String date = new String(bdate);

			DEROctetString cert1 = (DEROctetString) adt.getObjectAt(5);
			byte[] cert = cert1.getOctets();

			colorSealInfo.setSignData(signB);

			colorSealInfo.setSignDate(date);
			colorSealInfo.setCert(cert);
		}

		return colorSealInfo;
	}
}
