package com.ibm.pvc.osgiagent.protocol.httpr;

import com.ibm.pvc.internal.osgiagent.core.impl.OSGiAgentBundleActivator;
import com.ibm.pvc.osgiagent.core.impl.LogTracker;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import org.osgi.service.url.AbstractURLStreamHandlerService;

/**
 * Restartable http: httpr://host:port/path opens the http connection to http://host:port/path.
 * The caller gets that HttpURLConnection itself, so its request properties, e.g.
 * "Range: bytes=<offset>-" to restart at an offset, go to the server as they are.
 */
public class Handler extends AbstractURLStreamHandlerService {

	private LogTracker log = OSGiAgentBundleActivator.log;

	public Handler() {
	}

	public URLConnection openConnection(URL u) throws IOException {
		log.log(LogTracker.DEBUG, "ENTRY");
		URLConnection conn = new URL("http", u.getHost(), u.getPort(), u.getFile()).openConnection();
		log.log(LogTracker.DEBUG, "EXIT");
		return conn;
	}
}
