/*
 * Holds the result of checking one signature as plain fields: validity flags, the certificate
 * start and end dates, the signing date, the algorithm and the signer as strings, and the
 * refreshPage set of integers. Setters store values as given, and nothing is computed or checked
 * here.
 */
package com.sydanor.pdf.viewer;

import java.util.Set;

/**
 * Signature information.
 */
public class SignInfo {

	private boolean isValid;
	/**
	 * Dates are kept as strings in whatever format the caller supplies.
	 */
	private String certEndDate;
	private String certStartDate;
	/**
	 * The setter stores this set reference and the getter returns it, so changes made through
	 * either show here.
	 */
	private Set<Integer> refreshPage;
	private String signDate;
	private String signAlgorithm;
	private String signUser;
	private boolean isKGDigitalValid;

	public String getCertEndDate() {
		return certEndDate;
	}

	public String getCertStartDate() {
		return certStartDate;
	}

	public Set<Integer> getRefreshPage() {
		return refreshPage;
	}

	public String getSignAlgorithm() {
		return signAlgorithm;
	}

	public String getSignDate() {
		return signDate;
	}

	public String getSignUser() {
		return signUser;
	}

	public boolean isKGDigitalValid() {
		return isKGDigitalValid;
	}

	/**
	 * isValid true (signature integrity and validity) or false
	 * @return true if the signature is intact and valid, otherwise false.
	 */
	public boolean isValid() {
		return isValid;
	}

	public void setCertEndDate(String certEndDate) {
		this.certEndDate = certEndDate;
	}

	public void setCertStartDate(String certStartDate) {
		this.certStartDate = certStartDate;
	}

	public void setKGDigitalValid(boolean isKGDigitalValid) {
		this.isKGDigitalValid = isKGDigitalValid;
	}
	public void setRefreshPage(Set<Integer> refreshPage) {
		this.refreshPage = refreshPage;
	}

	public void setSignAlgorithm(String signAlgorithm) {
		this.signAlgorithm = signAlgorithm;
	}

	public void setSignDate(String signDate) {
		this.signDate = signDate;
	}

	public void setSignUser(String signUser) {
		this.signUser = signUser;
	}

	public void setValid(boolean isValid) {
		this.isValid = isValid;
	}
}
