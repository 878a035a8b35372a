/*
 * Holds a text snapshot of an X.509 certificate: public key algorithm and format, version, serial
 * number, issuer and subject names, and validity dates. It is filled either from a
 * javax.security.cert certificate or through the setters. isSameCertificate compares two snapshots
 * field by field. Dates are stored as strings formatted with a fixed pattern in the default
 * locale, so they are compared as text.
 */
package com.elrorio.ftpapplet;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import javax.security.cert.X509Certificate;

public class CertificateInfo {
	/**
	 * SimpleDateFormat pattern built by the static block. Both validity dates are stored already
	 * formatted with it.
	 */
	private static final String dateFormatPattern;
	private String publicKeyAlgorithm;
	private String publicKeyFormat;
	private String version;
	private String serialNumber;
	private String issuerDn;
	private String subjectDn;
	private String notBefore;
	private String notAfter;

	// Unmasks the XOR-encoded date pattern
	static {
		// Each character's XOR key depends on its index modulo 5. For example, index 6 gives 6 % 5
		// = 1, which uses 61.
		char[] chars = "".toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 64;
				break;
			case 1:
				key = 61;
				break;
			case 2:
				key = 3;
				break;
			case 3:
				key = 7;
				break;
			default:
				key = 62;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		dateFormatPattern = new String(chars).intern();
	}

	/**
	 * All fields stay null until the setters fill them.
	 */
	public CertificateInfo() {
	}

	public CertificateInfo(X509Certificate certToConvert) {
		loadCertificate(certToConvert);
	}

	/**
	 * The public key is fetched twice, once for its algorithm and once for its format. The serial
	 * number and names are kept in their string forms.
	 */
	private void loadCertificate(X509Certificate certificate) {
		publicKeyAlgorithm = certificate.getPublicKey().getAlgorithm();
		publicKeyFormat = certificate.getPublicKey().getFormat();
		version = Integer.toString(certificate.getVersion());
		serialNumber = certificate.getSerialNumber().toString();
		issuerDn = certificate.getIssuerDN().getName();
		subjectDn = certificate.getSubjectDN().getName();
		// A fresh formatter is made for each load, since SimpleDateFormat instances are not meant
		// to be shared across threads. Locale.getDefault can be changed process-wide by
		// MessageBundle, which affects locale-dependent parts of the text.
		DateFormat dateFormat = new SimpleDateFormat(dateFormatPattern, Locale.getDefault());
		notBefore = dateFormat.format(certificate.getNotBefore());
		notAfter = dateFormat.format(certificate.getNotAfter());
	}

	public String getNotAfter() {
		return notAfter;
	}

	public void setNotAfter(String notAfter) {
		this.notAfter = notAfter;
	}

	public String getNotBefore() {
		return notBefore;
	}

	public void setNotBefore(String notBefore) {
		this.notBefore = notBefore;
	}

	public String getIssuerDn() {
		return issuerDn;
	}

	public void setIssuerDn(String issuerDn) {
		this.issuerDn = issuerDn;
	}

	public String getPublicKeyAlgorithm() {
		return publicKeyAlgorithm;
	}

	public void setPublicKeyAlgorithm(String publicKeyAlgorithm) {
		this.publicKeyAlgorithm = publicKeyAlgorithm;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public String getSubjectDn() {
		return subjectDn;
	}

	public void setSubjectDn(String subjectDn) {
		this.subjectDn = subjectDn;
	}

	public String getPublicKeyFormat() {
		return publicKeyFormat;
	}

	public void setPublicKeyFormat(String publicKeyFormat) {
		this.publicKeyFormat = publicKeyFormat;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * True only when all eight strings match. Each field of this instance must be non-null or
	 * equals throws NullPointerException, while null fields in the argument just give false. Dates
	 * match when their formatted text matches, so differences finer than the pattern shows go
	 * unnoticed.
	 */
	public boolean isSameCertificate(CertificateInfo certInfo) {
		return publicKeyAlgorithm.equals(certInfo.publicKeyAlgorithm) && publicKeyFormat.equals(certInfo.publicKeyFormat) && notAfter.equals(certInfo.notAfter) && notBefore.equals(certInfo.notBefore) && issuerDn.equals(certInfo.issuerDn) && serialNumber.equals(certInfo.serialNumber) && subjectDn.equals(certInfo.subjectDn) && version.equals(certInfo.version);
	}
}
