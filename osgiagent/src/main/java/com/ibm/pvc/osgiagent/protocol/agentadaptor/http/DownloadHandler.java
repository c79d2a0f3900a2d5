package com.ibm.pvc.osgiagent.protocol.agentadaptor.http;

import com.ibm.osg.io.UnbufferedFileOutputStream;
import com.ibm.pvc.internal.osgiagent.core.impl.OSGiAgentBundleActivator;
import com.ibm.pvc.osgiagent.core.impl.LogTracker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies an http URL to a local file through the restartable httpr protocol (plain http when
 * no httpr handler is registered), resuming a partial local file with a Range request.
 */
public class DownloadHandler implements com.ibm.pvc.osgiagent.protocol.agentadaptor.DownloadHandler {

	private LogTracker log = OSGiAgentBundleActivator.log;

	public DownloadHandler() {
	}

	/**
	 * Fetches one URL into filepath, resuming a partial file if one exists. timeout is in
	 * seconds, for the connect and for each read. An InterruptedIOException (a timeout) is
	 * rethrown unchanged so the caller can retry; every other failure becomes a plain Exception
	 * whose message starts with ERROR_IP_ERROR or ERROR_DOWNLOAD_FAILED, followed by the address.
	 */
	public void download(String value, String filepath, int timeout) throws InterruptedIOException, Exception {
		log.log(LogTracker.DEBUG, "ENTRY");
		HttpURLConnection conn = null;
		String address = value;
		int readresponse = 0;
		URL url = null;
		byte[] buffer = new byte[4096];
		int bRead = 0;
		InputStream in = null;
		OutputStream out = null;
		try {
			try {
				if (value.startsWith("http:")) {
					value = value.substring(5);
					String httprPrefix = "httpr:";
					address = httprPrefix + value;
					url = new URL(address);
				}
			} catch (java.net.MalformedURLException me) {
				log.log(LogTracker.DEBUG, "The HTTPR protocol was not used.");
				String httpPrefix = "http:";
				value = address.substring(6);
				address = httpPrefix + value;
				url = new URL(address);
			}

			log.log(LogTracker.DEBUG, "Open connection to: " + url);
			int conntime = timeout * 1000;
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(conntime);
			conn.setReadTimeout(conntime);
			// getContentLength hides connection failures and timeouts (it gives -1); the response
			// code throws them.
			log.log(LogTracker.DEBUG, "Response: " + conn.getResponseCode());
			int lengthResponse = conn.getContentLength();
			log.log(LogTracker.DEBUG, "Getting remote length: " + lengthResponse);
			int rlength = lengthResponse;
			// A length of -1 is polled every 500 ms, 11 times in all (about 5.5 s); if it stays
			// unknown (e.g. a chunked response) the body is read to its end. The resume check
			// below compares against this length.
			if (lengthResponse == -1) {
				log.log(LogTracker.DEBUG, "File is not available: " + url + ", " + "retrying...");
				Thread.sleep(1000 / 2);
				rlength = conn.getContentLength();
				for (int retry = 0; retry < 10; retry++) {
					log.log(LogTracker.DEBUG, "File is not available yet: " + url + ", " + "retrying...");
					Thread.sleep(1000 / 2);
					rlength = conn.getContentLength();
					if (rlength != -1) {
						break;
					}
					if (retry == 9 && rlength == -1) {
						log.log(LogTracker.DEBUG, "Length is not available, reading to the end: " + url);
					}
				}
			}
			File f = new File(filepath);
			long rangeLength = 0;
			// A file left by an earlier attempt is either already complete, so nothing is
			// fetched, or is resumed.
			if (f.exists()) {
				rangeLength = f.length();
				if (rangeLength == rlength) {
					log.log(LogTracker.DEBUG, "file exists - nothing to do");
					return;
				}
				log.log(LogTracker.DEBUG, "Setting range: " + rangeLength);
				// Request headers can only be set before connecting, and the length request
				// already connected, so a fresh connection is needed to send the Range header.
				conn.disconnect();

				conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(conntime);
				conn.setReadTimeout(conntime);

				conn.setDefaultUseCaches(false);
				conn.setUseCaches(false);
				// Asks only for the bytes after the existing N, e.g. "bytes=1000-" for a
				// 1000-byte partial file.
				conn.setRequestProperty("Range", "bytes=" + (rangeLength) + "-");
			}
			// Open the required stream to retrieve input
			try {
				in = conn.getInputStream();
			} catch (IOException e) {
				log.log(LogTracker.DEBUG, "IOException: " + e + " retrying getInputStream()...");
				Thread.sleep(1000 / 2);
				in = conn.getInputStream();
			}
			String os_name = System.getProperty("os.name").toLowerCase();
			// The append flag is true when the server resumes the existing file (206), so resumed
			// bytes follow the partial content; a server that ignores the Range sends the whole
			// file (200), which replaces it. The unbuffered stream is used only when the OS name
			// contains "ce".
			boolean append = f.exists() && conn.getResponseCode() == HttpURLConnection.HTTP_PARTIAL;
			if (os_name.indexOf("ce") != -1) {
				out = new UnbufferedFileOutputStream(f.getAbsolutePath(), append);
			} else {
				out = new FileOutputStream(f.getAbsolutePath(), append);
			}
			log.log(LogTracker.DEBUG, "Downloading...");
			while (bRead != -1) {
				// A read timeout propagates as InterruptedIOException; the caller retries it.
				bRead = in.read(buffer);
				readresponse = conn.getResponseCode();
				// A non-2xx response is only logged; reading continues.
				if (readresponse < 200 || readresponse >= 300) {
					log.log(LogTracker.DEBUG, "Response code error");
				}
				log.log(LogTracker.DEBUG, "Read: " + bRead + " Response: " + readresponse);
				if (bRead == 0) {
					throw new IOException("Zero bytes read");
				}
				try {
					if (bRead > 0) {
						out.write(buffer, 0, bRead);
					}
				} catch (Exception e) {
					throw new Exception(e.getMessage());
				}
			}
			log.log(LogTracker.DEBUG, "Downloading done");

		} catch (InterruptedIOException i) {
			throw i;
		} catch (java.net.SocketException soc) {
			throw new Exception("ERROR_IP_ERROR" + ": " + address + ": " + soc);
		} catch (java.io.FileNotFoundException nfe) {
			throw new Exception("ERROR_DOWNLOAD_FAILED" + ": " + address + ":" + nfe);
		} catch (IOException io) {
			throw new Exception("ERROR_IP_ERROR" + ": " + address + ": " + io);
		} catch (Exception e) {
			throw new Exception("ERROR_DOWNLOAD_FAILED" + ": " + address + ":" + e);
		} finally {
			log.log(LogTracker.DEBUG, "Finally clause...");
			if (conn != null)
				conn.disconnect();
			if (in != null) {
				try {
					in.close();
				} catch (IOException ioe) {
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException ioe) {
				}
			}
		}
		log.log(LogTracker.DEBUG, "EXIT");
	}
}
