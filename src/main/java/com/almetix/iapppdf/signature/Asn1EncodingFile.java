/*
 * Builds DER-encoded seal signature structures in two stages. getToSignData or getToSignDataV4
 * assemble the content to be signed from one ASN.1 object read from a stream, certificate bytes
 * and two strings. getDatFileData or getDatFileDataV4 then wrap such to-be-signed bytes together
 * with a signature value. The first two constructors supply the inputs for the first stage and the
 * last two for the second, and each method reads only the fields its matching constructors set.
 */
package com.almetix.iapppdf.signature;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1OutputStream;
import org.bouncycastle.asn1.DERSequence;

public class Asn1EncodingFile {

	/**
	 * The to-sign methods read a single ASN.1 object from this stream and then close the wrapping
	 * ASN1InputStream, so the stream is consumed by the first such call.
	 */
	private InputStream dataStream;

	private byte[] certBytes;

	private byte[] octetData;

	private String ia5Text;

	private String timeString;

	private byte[] tbsData;

	/**
	 * The signature value, always encoded as a BIT STRING with 0 unused bits.
	 */
	private byte[] signValue = null;

	public Asn1EncodingFile(InputStream in, byte[] certB, String text1,
			String text2) {
		dataStream = in;
		certBytes = certB;
		ia5Text = text1;
		timeString = text2;
	}

	public Asn1EncodingFile(InputStream in, byte[] certB, byte[] octetB,
			String text1, String text2) {
		dataStream = in;
		certBytes = certB;
		octetData = octetB;
		ia5Text = text1;
		timeString = text2;
	}

	public Asn1EncodingFile(byte[] tbsData, byte[] signData) {
		this.tbsData = tbsData;
		this.signValue = signData;
	}

	public Asn1EncodingFile(byte[] tbsData, byte[] octetData, byte[] signData) {
		this.tbsData = tbsData;
		this.octetData = octetData;
		this.signValue = signData;
	}

	public byte[] getDatFileData() throws IOException {
		ASN1OutputStream out = null;
		ByteArrayOutputStream baos = null;
		try {
			baos = new ByteArrayOutputStream();
			out = ASN1OutputStream.create(baos, ASN1Encoding.DER);
			ASN1EncodableVector vec1 = new ASN1EncodableVector();
			// tbsData must itself be one complete DER object; it is parsed and re-embedded, giving
			// SEQUENCE { tbs, BIT STRING signValue }.
			ASN1Primitive datSeq = ASN1Primitive.fromByteArray(tbsData);
			vec1.add(datSeq);
			vec1.add(new DERBitString(signValue, 0));
			DERSequence derSeq1 = new DERSequence(vec1);
			out.writeObject(derSeq1);
			out.flush();

		} finally {
			out.close();
		}
		return baos.toByteArray();
	}

	public byte[] getDatFileDataV4() throws IOException {
		ASN1OutputStream out = null;
		ByteArrayOutputStream baos = null;
		try {
			baos = new ByteArrayOutputStream();
			out = ASN1OutputStream.create(baos, ASN1Encoding.DER);
			ASN1EncodableVector vec1 = new ASN1EncodableVector();
			ASN1Primitive datSeq = ASN1Primitive.fromByteArray(tbsData);
			vec1.add(datSeq);
			vec1.add(new DEROctetString(octetData));
			// The V4 layout is SEQUENCE { tbs, OCTET STRING octetData, OBJECT IDENTIFIER, BIT
			// STRING signValue }, so the signature stays last.
			vec1.add(new ASN1ObjectIdentifier("1.2.156.10197.1.501"));
			vec1.add(new DERBitString(signValue, 0));
			DERSequence derSeq1 = new DERSequence(vec1);
			out.writeObject(derSeq1);
			out.flush();

		} finally {
			out.close();
		}
		return baos.toByteArray();
	}

	public byte[] getToSignData() throws IOException {
		ASN1OutputStream out = null;
		ByteArrayOutputStream baos = null;
		try {
			baos = new ByteArrayOutputStream();
			out = ASN1OutputStream.create(baos, ASN1Encoding.DER);
			ASN1EncodableVector vec1 = new ASN1EncodableVector();
			// The version 2 layout is INTEGER 2, the stream's first object (left out when
			// readObject returns null at end of stream), the time as a BIT STRING of its
			// default-charset bytes, the certificate, an IA5String, an OCTET STRING and the OID.
			vec1.add(new ASN1Integer(2L));
			ASN1InputStream tmp = new ASN1InputStream(dataStream);
			ASN1Primitive aone = tmp.readObject();
			if (aone != null) {
				vec1.add(aone);
			}
			tmp.close();
			byte[] timebyte = timeString.getBytes();
			vec1.add(new DERBitString(timebyte, 0));
			vec1.add(new DERBitString(certBytes, 0));

			String ia5Val = ia5Text;
			vec1.add(new DERIA5String(ia5Val));
			vec1.add(new DEROctetString(octetData));
			vec1.add(new ASN1ObjectIdentifier("1.2.156.10197.1.501"));
			DERSequence derSeq1 = new DERSequence(vec1);
			out.writeObject(derSeq1);
			out.flush();

		} finally {
			out.close();
		}
		return baos.toByteArray();
	}

	public byte[] getToSignDataV4() throws IOException {
		ASN1OutputStream out = null;
		ByteArrayOutputStream baos = null;
		try {
			baos = new ByteArrayOutputStream();
			out = ASN1OutputStream.create(baos, ASN1Encoding.DER);
			ASN1EncodableVector vec1 = new ASN1EncodableVector();
			vec1.add(new ASN1Integer(4L));
			ASN1InputStream tmp = new ASN1InputStream(dataStream);
			ASN1Primitive aone = tmp.readObject();
			if (aone != null) {
				vec1.add(aone);
			}
			tmp.close();
			// Unlike version 2, the time becomes a GeneralizedTime, so timeString must be in
			// GeneralizedTime text form. The octet string and OID are left out here and added
			// later by getDatFileDataV4.
			vec1.add(new DERGeneralizedTime(timeString));
			vec1.add(new DERBitString(certBytes, 0));

			String ia5Val = ia5Text;
			vec1.add(new DERIA5String(ia5Val));
			DERSequence derSeq1 = new DERSequence(vec1);
			out.writeObject(derSeq1);
			out.flush();

		} finally {
			out.close();
		}
		return baos.toByteArray();
	}

}
