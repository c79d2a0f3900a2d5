package com.ibm.pvc.osgiagent.protocol.agentadaptor;

import java.io.InterruptedIOException;

/**
 * Copies one URL to a local file. UrlCopy loads the implementation for a URL's scheme by name,
 * com.ibm.pvc.osgiagent.protocol.agentadaptor.<scheme>.DownloadHandler, through its public
 * no-arg constructor.
 */
public interface DownloadHandler {

	/**
	 * Copies url to localFile. timeout is in seconds. A timeout is thrown as
	 * InterruptedIOException, which the caller retries once.
	 */
	void download(String url, String localFile, int timeout) throws InterruptedIOException, Exception;
}
