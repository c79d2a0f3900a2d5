/* Stand-in: replaces the outside SSL toolkit com.ibm.pvc.wea.sslite (not available) with a thin layer over JSSE; only the members the agent calls. */
package com.ibm.pvc.wea.sslite.https;

import com.ibm.pvc.wea.sslite.SSLContext;
import com.ibm.pvc.wea.sslite.SSLRuntimeException;

import javax.net.ssl.HttpsURLConnection;

/**
 * Makes an SSLContext the one that https connections (HttpsURLConnection) use.
 */
public class SSLNetworkClient {
	public static void setContext(SSLContext context) {
		try {
			HttpsURLConnection.setDefaultSSLSocketFactory(context.socketFactory());
		} catch (Exception e) {
			throw new SSLRuntimeException("cannot set up SSL: " + e, e);
		}
	}
}
