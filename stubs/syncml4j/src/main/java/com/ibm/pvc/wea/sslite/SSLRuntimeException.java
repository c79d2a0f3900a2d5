/* Stand-in: replaces the outside SSL toolkit com.ibm.pvc.wea.sslite (not available) with a thin layer over JSSE; only the members the agent calls. */
package com.ibm.pvc.wea.sslite;

public class SSLRuntimeException extends RuntimeException {
	public SSLRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}
}
