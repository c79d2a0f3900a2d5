package com.ibm.pvc.osgiagent.protocol.ftpr;

import com.ibm.pvc.internal.osgiagent.core.impl.OSGiAgentBundleActivator;
import com.ibm.pvc.osgiagent.core.impl.LogTracker;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.util.StringTokenizer;

import org.osgi.service.url.AbstractURLStreamHandlerService;

/**
 * Restartable ftp: ftpr://user:pw@host:port/path retrieves path (relative to the login
 * directory) in binary over a passive data connection; without a user it logs in as anonymous.
 * A caller that sets the request property "Range" to "bytes=<offset>-" before connecting gets
 * the file from that offset on: the connection sends REST <offset> before RETR.
 */
public class Handler extends AbstractURLStreamHandlerService {

	private LogTracker log = OSGiAgentBundleActivator.log;

	public Handler() {
	}

	public URLConnection openConnection(URL u) throws IOException {
		log.log(LogTracker.DEBUG, "ENTRY");
		URLConnection conn = new Connection(u);
		log.log(LogTracker.DEBUG, "EXIT");
		return conn;
	}

	private class Connection extends URLConnection {

		private Socket control = null;
		private BufferedReader reply = null;
		private OutputStream command = null;
		private InputStream in = null;

		Connection(URL u) {
			super(u);
		}

		public void connect() throws IOException {
			if (connected)
				return;
			log.log(LogTracker.DEBUG, "ENTRY");
			String user = "anonymous";
			String password = "anonymous";
			String userInfo = url.getUserInfo();
			if (userInfo != null) {
				int colon = userInfo.indexOf(':');
				if (colon == -1) {
					user = userInfo;
				} else {
					user = userInfo.substring(0, colon);
					password = userInfo.substring(colon + 1);
				}
			}
			String path = url.getPath();
			if (path.startsWith("/"))
				path = path.substring(1);
			control = open(url.getHost(), (url.getPort() == -1) ? 21 : url.getPort());
			Socket data = null;
			try {
				reply = new BufferedReader(new InputStreamReader(control.getInputStream(), "ISO-8859-1"));
				command = control.getOutputStream();
				send(null, "2");
				if (send("USER " + user, "23").charAt(0) == '3')
					send("PASS " + password, "2");
				send("TYPE I", "2");
				// 227 Entering Passive Mode (h1,h2,h3,h4,p1,p2)
				String pasv = send("PASV", "2");
				StringTokenizer st = new StringTokenizer(pasv.substring(pasv.indexOf('(') + 1, pasv.indexOf(')')), ",");
				String host = st.nextToken() + "." + st.nextToken() + "." + st.nextToken() + "." + st.nextToken();
				data = open(host, Integer.parseInt(st.nextToken()) * 256 + Integer.parseInt(st.nextToken()));
				String range = getRequestProperty("Range");
				if (range != null)
					send("REST " + range.substring(range.indexOf('=') + 1, range.indexOf('-')), "3");
				send("RETR " + path, "1");
			} catch (IOException e) {
				if (data != null)
					data.close();
				control.close();
				throw e;
			}
			in = new FilterInputStream(data.getInputStream()) {
				// closing the data stream ends the session
				public void close() throws IOException {
					try {
						super.close();
						command.write("QUIT\r\n".getBytes("ISO-8859-1"));
					} finally {
						control.close();
					}
				}
			};
			connected = true;
			log.log(LogTracker.DEBUG, "EXIT");
		}

		public InputStream getInputStream() throws IOException {
			connect();
			return in;
		}

		private Socket open(String host, int port) throws IOException {
			Socket s = new Socket();
			s.connect(new InetSocketAddress(host, port), getConnectTimeout());
			s.setSoTimeout(getReadTimeout());
			return s;
		}

		/**
		 * Sends cmd (none: only reads the greeting) and returns the reply line; the reply code
		 * must start with one of the digits in ok.
		 */
		private String send(String cmd, String ok) throws IOException {
			if (cmd != null) {
				command.write((cmd + "\r\n").getBytes("ISO-8859-1"));
				command.flush();
			}
			String line = reply.readLine();
			// a multi-line reply "xyz-..." ends with the line that starts "xyz "
			if (line != null && line.length() > 3 && line.charAt(3) == '-') {
				String end = line.substring(0, 3) + " ";
				String next = reply.readLine();
				while (next != null && !next.startsWith(end))
					next = reply.readLine();
			}
			if (line == null)
				throw new IOException("ftpr: connection closed by " + url.getHost());
			if (ok.indexOf(line.charAt(0)) == -1) {
				if (line.startsWith("550"))
					throw new FileNotFoundException(url.getPath() + ": " + line);
				throw new IOException("ftpr: " + url.getHost() + ": " + line);
			}
			return line;
		}
	}
}
