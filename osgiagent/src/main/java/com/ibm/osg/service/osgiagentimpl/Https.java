package com.ibm.osg.service.osgiagentimpl;

import com.ibm.pvc.internal.osgiagent.core.impl.OSGiAgentBundleActivator;
import com.ibm.pvc.osgiagent.core.impl.LogTracker;
import com.ibm.pvc.wea.sslite.SSLCert;
import com.ibm.pvc.wea.sslite.SSLContext;
import com.ibm.pvc.wea.sslite.SSLName;
import com.ibm.pvc.wea.sslite.SSLPKCS12Token;
import com.ibm.pvc.wea.sslite.SSLRuntimeException;
import com.ibm.pvc.wea.sslite.https.SSLNetworkClient;

import java.io.File;
import java.io.FileInputStream;
import java.util.Date;

/**
 * This class implements the SSLContext abstract class to establish an SSL connection
 * 
 */
public class Https extends SSLContext {

	/**
	 * tracing
	 */
	private static LogTracker log = OSGiAgentBundleActivator.log;

	/**
	 * default data manager
	 */
	private static com.ibm.pvc.internal.osgiagent.core.impl.DefaultData dd = null;

	/**
	 * constructor()
	 */
	public Https() {
		dd = OSGiAgentServiceImpl.dd;
	}

	/**
	 * handlePeerCertificate()
	 * Handle chain of receive certificates from server
	 * @param peer - The file descriptor object
	 * @param cert - An encoded buffer containing the received certificate
	 * @return (boolean) accepted true or false
	 */
	protected boolean handlePeerCertificate(Object peer, SSLCert cert) {

		SSLName sn = null;

		log.log(log.DEBUG, "ENTRY");

		sn = cert.subjectName();
		Object cn = sn.getComponent(316532, 0);
		Object o = sn.getComponent(316540, 0);
		Object ou = sn.getComponent(316539, 0);

		log.log(
		log.DEBUG, cn + " " + o + " " + ou);
		
		Date[] df = cert.validity();
		log.log(log.DEBUG, "Valid From: " + df[0]);
		log.log(log.DEBUG, "        To: " + df[1]);

		log.log(log.DEBUG, "EXIT");
		return true;
		
	}

	/**
	 * handleInvalidPeerCertificate()
	 * Handle invalid certificate received from server.
	 * @param peer - file descriptor object
	 * @param validCert - valid certificate from server
	 * @param peerCert - non valid certificate
	 * @param reason 
	 * @return boolean accepted (always false, invalid certificates are rejected) 
	 */
	protected boolean handleInvalidPeerCertificate(Object peer, SSLCert validCert, SSLCert peerCert, SSLRuntimeException reason) {
		SSLName sn = null;

		log.log(log.DEBUG, "ENTRY");
		sn = peerCert.subjectName();
		Object cn = sn.getComponent(316532, 0);
		Object o = sn.getComponent(316540, 0);
		Object ou = sn.getComponent(316539, 0);
		log.log(log.DEBUG, cn + " " + o + " " + ou);
		
		Date[] df = validCert.validity();
		log.log(log.DEBUG, "Valid From: " + df[0]);
		log.log(log.DEBUG, "        To: " + df[1]);

		log.log(log.DEBUG, "EXIT");
		return false;
	}

	/**
	 * initSSL()
	 * initialize the ssl
	 */
	protected void initSSL() throws Exception {
		log.log(log.DEBUG, "ENTRY");
		FileInputStream fis = null;
		try {
			log.log(log.DEBUG, "SSLite 3.18.4509 (win32weaclient/win32weaclient)\n" + CL_RELEASE + "\n");
			//
			// Create and initialize PKCS#12 token from keyring object.
			//
			SSLPKCS12Token pkcs12tok = new SSLPKCS12Token();
			try {
			    // get keyring file size, read it and intialize it
				byte[] buf = new byte[(int)new File( dd.getAccountValue(null, OSGiAgentConstants.keySSLKeyRing) ).length() ];
				fis = new FileInputStream(dd.getAccountValue(null, OSGiAgentConstants.keySSLKeyRing));
				// read keyring
				fis.read(buf);
				// open keyring
				pkcs12tok.open(buf, dd.getAccountValue(null, OSGiAgentConstants.keySSLKeyRingPassword));
			} catch (Exception e) {
				try {
					fis.close();
				} catch (Exception e2) {
					// ignore
				}
				log.log(log.DEBUG, "Cannot open keyring: " + e.getMessage());
				throw e;
			}
			// Import the token into the SSLite framework.		
			importToken(pkcs12tok);

			//
			// Register this context with the SSLite network client.
			//
			SSLNetworkClient.setContext(this);

		} catch (Exception e) {
			throw(e);
		}
		log.log(log.DEBUG, "EXIT");
	}

}
