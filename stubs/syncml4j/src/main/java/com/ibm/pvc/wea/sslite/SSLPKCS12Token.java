/* Stand-in: replaces the outside SSL toolkit com.ibm.pvc.wea.sslite (not available) with a thin layer over JSSE; only the members the agent calls. */
package com.ibm.pvc.wea.sslite;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

/**
 * A PKCS#12 keyring: the client's keys and certificates.
 */
public class SSLPKCS12Token {
	KeyStore keyStore;
	char[] password;

	public SSLPKCS12Token() {
	}

	public void open(byte[] pkcs12, String password) throws IOException, GeneralSecurityException {
		this.password = password == null ? new char[0] : password.toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(new ByteArrayInputStream(pkcs12), this.password);
		keyStore = ks;
	}
}
