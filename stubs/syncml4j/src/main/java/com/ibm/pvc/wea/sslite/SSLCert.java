/* Stand-in: replaces the outside SSL toolkit com.ibm.pvc.wea.sslite (not available) with a thin layer over JSSE; only the members the agent calls. */
package com.ibm.pvc.wea.sslite;

import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * A peer certificate.
 */
public class SSLCert {
	private X509Certificate cert;

	SSLCert(X509Certificate cert) {
		this.cert = cert;
	}

	public SSLName subjectName() {
		return new SSLName(cert.getSubjectX500Principal());
	}

	/**
	 * [0] not before, [1] not after.
	 */
	public Date[] validity() {
		return new Date[] { cert.getNotBefore(), cert.getNotAfter() };
	}
}
