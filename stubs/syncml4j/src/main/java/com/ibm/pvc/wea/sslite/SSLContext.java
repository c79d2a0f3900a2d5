/* Stand-in: replaces the outside SSL toolkit com.ibm.pvc.wea.sslite (not available) with a thin layer over JSSE; only the members the agent calls. */
package com.ibm.pvc.wea.sslite;

import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Vector;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * The SSL setup of an application: its keyring and its decisions on peer certificates. The
 * subclass fills it in initSSL and hands it to SSLNetworkClient.setContext.
 */
public abstract class SSLContext {
	public static String CL_RELEASE = "JSSE stand-in";

	private SSLPKCS12Token token;

	/**
	 * Called for a peer certificate that passed validation; false rejects it.
	 */
	protected abstract boolean handlePeerCertificate(Object stream, SSLCert cert);

	/**
	 * Called for a peer certificate that failed validation; true accepts it anyway.
	 */
	protected abstract boolean handleInvalidPeerCertificate(Object stream, SSLCert good, SSLCert bad,
			SSLRuntimeException ex);

	protected abstract void initSSL() throws Exception;

	public void importToken(SSLPKCS12Token token) {
		this.token = token;
	}

	/**
	 * Toolkit-internal (used by SSLNetworkClient): a JSSE socket factory with the token's keys. A
	 * peer is valid when the JRE's trust store or the token's certificates trust it; then
	 * handlePeerCertificate decides, else handleInvalidPeerCertificate.
	 */
	public SSLSocketFactory socketFactory() throws Exception {
		final Vector checkers = new Vector();
		checkers.addElement(trustManager(null));
		KeyManager[] keys = null;
		if (token != null) {
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(token.keyStore, token.password);
			keys = kmf.getKeyManagers();
			KeyStore anchors = KeyStore.getInstance(KeyStore.getDefaultType());
			anchors.load(null, null);
			for (Enumeration e = token.keyStore.aliases(); e.hasMoreElements();) {
				String alias = (String) e.nextElement();
				Certificate[] chain = token.keyStore.getCertificateChain(alias);
				if (chain == null) {
					chain = new Certificate[] { token.keyStore.getCertificate(alias) };
				}
				for (int i = 0; i < chain.length; i++) {
					if (chain[i] != null) {
						anchors.setCertificateEntry(alias + "-" + i, chain[i]);
					}
				}
			}
			if (anchors.size() > 0) {
				checkers.addElement(trustManager(anchors));
			}
		}
		TrustManager tm = new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				throw new CertificateException("client certificates are not checked here");
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				CertificateException failure = null;
				for (int i = 0; i < checkers.size(); i++) {
					try {
						((X509TrustManager) checkers.elementAt(i)).checkServerTrusted(chain, authType);
						failure = null;
						break;
					} catch (CertificateException e) {
						failure = e;
					}
				}
				SSLCert peer = new SSLCert(chain[0]);
				boolean accepted = failure == null ? handlePeerCertificate(null, peer)
						: handleInvalidPeerCertificate(null, new SSLCert(chain[chain.length - 1]), peer,
								new SSLRuntimeException(failure.getMessage(), failure));
				if (!accepted) {
					throw new CertificateException("peer certificate rejected", failure);
				}
			}

			public X509Certificate[] getAcceptedIssuers() {
				Vector all = new Vector();
				for (int i = 0; i < checkers.size(); i++) {
					X509Certificate[] c = ((X509TrustManager) checkers.elementAt(i)).getAcceptedIssuers();
					for (int j = 0; j < c.length; j++) {
						all.addElement(c[j]);
					}
				}
				return (X509Certificate[]) all.toArray(new X509Certificate[all.size()]);
			}
		};
		javax.net.ssl.SSLContext sc = javax.net.ssl.SSLContext.getInstance("TLS");
		sc.init(keys, new TrustManager[] { tm }, null);
		return sc.getSocketFactory();
	}

	private static X509TrustManager trustManager(KeyStore anchors) throws Exception {
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(anchors);
		TrustManager[] tms = tmf.getTrustManagers();
		for (int i = 0; i < tms.length; i++) {
			if (tms[i] instanceof X509TrustManager) {
				return (X509TrustManager) tms[i];
			}
		}
		throw new IllegalStateException("no X509 trust manager");
	}
}
