/*
 * Stand-in DM server: a plain stand-in for a management server, not a real one.
 * It listens on 127.0.0.1 only. POST (any path but /files/) carries SyncML DM 1.2 in WBXML: each
 * client session runs one script of commands (see parse), package by package, and every Alert,
 * Status, Results and Replace the client sends is printed as one line with a fixed prefix:
 *   SESSION START <devId> <sessionId>      SESSION END <devId> <sessionId>
 *   ALERT <code> [<item data>]             (one line per item)
 *   STATUS <cmd> <targetRef or -> <code>
 *   RESULTS <uri> <format> <value>         REPLACE <uri> <format> <value>   (newlines as \n)
 *   HTTP 401 <path>                        FILE <name> <http code> <range start>
 * GET /files/<name> serves the files of a folder, with Content-Length and "Range: bytes=N-".
 * Usage: java dmserver.DMServer <port> <script> [<filesDir>] [<user>:<password>] [<keystore.p12>:<password>]
 * (with a PKCS#12 keystore it serves https)
 */
package dmserver;

import com.ibm.syncml4j.dm.DMMessage;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Hashtable;
import java.util.List;
import java.util.Stack;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class DMServer {
	private int port;
	private PrintStream out;
	private HttpServer http;
	private ExecutorService pool;
	private File filesDir, scriptFile, keyStore;
	private String keyStorePassword;
	private List<String> script;
	private Vector queue = new Vector();
	private String credentials;
	private Vector log = new Vector();
	private Hashtable results = new Hashtable();
	private Hashtable sessions = new Hashtable();
	private int sessionCount;

	private static class Session {
		Vector packages;
		int next, msgId, number;
	}

	/** A server for 127.0.0.1:port (0 picks a free port) that prints its lines to out (may be null). */
	public DMServer(int port, PrintStream out) {
		this.port = port;
		this.out = out;
	}

	/** The script every session runs (unless one is queued); it overrides a script file. */
	public synchronized void setScript(List<String> lines) {
		parse(lines);
		script = lines;
	}

	/** A script file, read again at the start of each session. */
	public synchronized void setScriptFile(File f) throws IOException {
		parse(Files.readAllLines(f.toPath()));
		scriptFile = f;
	}

	/** A script for the next session only; several queue up in order. */
	public synchronized void queueScript(List<String> lines) {
		parse(lines);
		queue.addElement(lines);
	}

	public synchronized void setFilesDir(File dir) {
		filesDir = dir;
	}

	/** HTTP Basic credentials every DM request must carry; null accepts any request. */
	public synchronized void setCredentials(String user, String password) {
		credentials = user == null ? null : user + ":" + password;
	}

	/** Serves https with the key of this PKCS#12 keystore; call before start. */
	public synchronized void setKeyStore(File pkcs12, String password) {
		keyStore = pkcs12;
		keyStorePassword = password;
	}

	public void start() throws IOException {
		if (keyStore == null) {
			http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 16);
		} else {
			HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 16);
			try {
				KeyStore ks = KeyStore.getInstance("PKCS12");
				ks.load(new FileInputStream(keyStore), keyStorePassword.toCharArray());
				KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				kmf.init(ks, keyStorePassword.toCharArray());
				SSLContext ssl = SSLContext.getInstance("TLS");
				ssl.init(kmf.getKeyManagers(), null, null);
				https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			} catch (GeneralSecurityException e) {
				throw new IOException("Cannot use key store " + keyStore + ": " + e);
			}
			http = https;
		}
		pool = Executors.newFixedThreadPool(4);
		http.setExecutor(pool);
		http.createContext("/", ex -> {
			try {
				if (ex.getRequestURI().getPath().startsWith("/files/"))
					serveFile(ex);
				else
					serveDM(ex);
			} catch (RuntimeException e) {
				print("ERROR " + e);
				ex.sendResponseHeaders(500, -1);
			} finally {
				ex.close();
			}
		});
		http.start();
		port = http.getAddress().getPort();
	}

	public void stop() {
		if (http != null)
			http.stop(0);
		if (pool != null)
			pool.shutdownNow();
		http = null;
	}

	public int getPort() {
		return port;
	}

	/** The address to put in an account's Addr. */
	public String getURL() {
		return (keyStore == null ? "http" : "https") + "://127.0.0.1:" + port + "/";
	}

	/** Every line printed so far (since clearLog). */
	public synchronized List<String> getLog() {
		return new Vector<String>(log);
	}

	public synchronized void clearLog() {
		log.removeAllElements();
	}

	/** Waits until a printed line contains text; false on timeout. */
	public synchronized boolean waitFor(String text, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		for (int seen = 0;; ) {
			for (; seen < log.size(); seen++)
				if (((String) log.elementAt(seen)).indexOf(text) >= 0)
					return true;
			long left = end - System.currentTimeMillis();
			if (left <= 0)
				return false;
			wait(left);
			if (seen > log.size())
				seen = 0; // the log was cleared meanwhile
		}
	}

	/** The raw value of the last Results the client returned for uri, or null. */
	public synchronized String getResult(String uri) {
		return (String) results.get(uri);
	}

	private synchronized void print(String line) {
		log.addElement(line);
		if (out != null) {
			out.println(line);
			out.flush();
		}
		notifyAll();
	}

	private static String esc(String s) {
		return s == null ? "" : s.replace("\r", "\\r").replace("\n", "\\n");
	}

	/**
	 * Reads a script into packages of commands. One command a line: "Get <uri>", "Replace <uri>
	 * <format> [<value...>]", "Add <uri> node", "Add <uri> <format> [<value...>]", "Delete <uri>",
	 * "Exec <uri> [<value...>]", "Atomic" or "Sequence" ... "End"; "---" ends a package; blank lines
	 * and lines starting with # are skipped. Format is a DM format name (chr, int, bool, node...).
	 */
	static Vector parse(List<String> lines) {
		Vector packages = new Vector(), cur = new Vector(), target = cur;
		Stack stack = new Stack();
		for (int n = 0; n < lines.size(); n++) {
			String t = lines.get(n).trim();
			if (t.length() == 0 || t.startsWith("#"))
				continue;
			String[] w = t.split("\\s+", 2);
			String op = w[0], rest = w.length > 1 ? w[1] : "";
			if (t.equals("---")) {
				if (!stack.isEmpty())
					throw new IllegalArgumentException("line " + (n + 1) + ": --- inside " + op);
				if (cur.size() > 0)
					packages.addElement(cur);
				target = cur = new Vector();
			} else if (op.equals("End")) {
				if (stack.isEmpty())
					throw new IllegalArgumentException("line " + (n + 1) + ": End without Atomic");
				target = (Vector) stack.pop();
			} else {
				DMMessage.Command c = new DMMessage.Command(op);
				target.addElement(c);
				String[] a = rest.split("\\s+", 3);
				if (op.equals("Atomic") || op.equals("Sequence")) {
					stack.push(target);
					target = c.commands;
				} else if ((op.equals("Get") || op.equals("Delete")) && rest.length() > 0) {
					c.addItem(a[0], null, null);
				} else if (op.equals("Exec") && rest.length() > 0) {
					w = rest.split("\\s+", 2);
					c.addItem(w[0], null, w.length > 1 ? w[1] : null);
				} else if ((op.equals("Replace") || op.equals("Add")) && a.length > 1) {
					boolean node = a[1].equals("node");
					DMMessage.Item it = c.addItem(a[0], null, node ? null : a.length > 2 ? a[2] : "");
					it.format = a[1];
					it.type = node ? null : "text/plain";
				} else
					throw new IllegalArgumentException("line " + (n + 1) + ": cannot read " + t);
			}
		}
		if (!stack.isEmpty())
			throw new IllegalArgumentException("Atomic without End");
		if (cur.size() > 0)
			packages.addElement(cur);
		return packages;
	}

	private synchronized Session newSession(DMMessage in) throws IOException {
		List<String> lines;
		if (!queue.isEmpty()) {
			lines = (List<String>) queue.elementAt(0);
			queue.removeElementAt(0);
		} else if (script != null)
			lines = script;
		else if (scriptFile != null)
			lines = Files.readAllLines(scriptFile.toPath());
		else
			lines = new Vector<String>();
		Session s = new Session();
		s.number = ++sessionCount;
		try {
			s.packages = parse(lines);
		} catch (IllegalArgumentException e) {
			print("ERROR script " + e.getMessage());
			s.packages = new Vector();
		}
		print("SESSION START " + in.source + " " + in.sessionID);
		return s;
	}

	private void serveDM(HttpExchange ex) throws IOException {
		String cred;
		synchronized (this) {
			cred = credentials;
		}
		if (cred != null) {
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			String want = "Basic " + Base64.getEncoder().encodeToString(cred.getBytes("UTF-8"));
			if (!want.equals(auth == null ? null : auth.trim())) {
				print("HTTP 401 " + ex.getRequestURI().getPath());
				ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"DM\"");
				ex.sendResponseHeaders(401, -1);
				return;
			}
		}
		byte[] body = readAll(ex.getRequestBody());
		DMMessage in;
		try {
			in = DMMessage.decode(body, 0, body.length);
		} catch (IOException e) {
			print("ERROR " + e.getMessage());
			ex.sendResponseHeaders(400, -1);
			return;
		}
		String key = in.source + " " + in.sessionID;
		Session s;
		synchronized (this) {
			s = (Session) sessions.get(key);
			boolean opens = false;
			for (int i = 0; i < in.commands.size(); i++) {
				DMMessage.Command c = (DMMessage.Command) in.commands.elementAt(i);
				opens |= c.name.equals("Alert") && "1201".equals(c.data);
			}
			if (s == null || opens) {
				s = newSession(in);
				sessions.put(key, s);
			}
		}
		DMMessage reply = new DMMessage(in.sessionID, String.valueOf(++s.msgId), in.source, in.target);
		reply.respURI = getURL() + "dm?s=" + s.number;
		reply.add(DMMessage.status(in.msgID, "0", "SyncHdr", in.target, in.source,
				in.credData != null ? 212 : 200));
		for (int i = 0; i < in.commands.size(); i++) {
			DMMessage.Command c = (DMMessage.Command) in.commands.elementAt(i);
			report(c);
			if (!c.name.equals("Status") && !c.noResp)
				reply.add(DMMessage.status(in.msgID, c.cmdID, c.name, null, null, 200));
		}
		if (s.next < s.packages.size()) {
			reply.commands.addAll((Vector) s.packages.elementAt(s.next++));
		} else {
			synchronized (this) {
				sessions.remove(key);
			}
			print("SESSION END " + in.source + " " + in.sessionID);
		}
		reply.fin = true;
		byte[] b = reply.encode();
		ex.getResponseHeaders().set("Content-Type", DMMessage.MIME_TYPE);
		ex.sendResponseHeaders(200, b.length);
		OutputStream os = ex.getResponseBody();
		os.write(b);
		os.close();
	}

	private void report(DMMessage.Command c) {
		if (c.name.equals("Status")) {
			print("STATUS " + c.cmd + " " + (c.targetRef == null ? "-" : c.targetRef) + " " + c.data);
			return;
		}
		if (c.name.equals("Alert") && c.items.isEmpty())
			print("ALERT " + c.data);
		for (int i = 0; i < c.items.size(); i++) {
			DMMessage.Item it = (DMMessage.Item) c.items.elementAt(i);
			String uri = it.source != null ? it.source : it.target;
			String format = it.format != null ? it.format : c.format;
			if (c.name.equals("Alert"))
				print("ALERT " + c.data + " " + esc(it.data));
			else if (c.name.equals("Results") || c.name.equals("Replace")) {
				if (c.name.equals("Results"))
					synchronized (this) {
						results.put(uri, it.data == null ? "" : it.data);
					}
				print(c.name.toUpperCase() + " " + uri + " " + format + " " + esc(it.data));
			}
		}
	}

	private void serveFile(HttpExchange ex) throws IOException {
		String name = ex.getRequestURI().getPath().substring("/files/".length());
		File dir;
		synchronized (this) {
			dir = filesDir;
		}
		File f = dir == null || name.indexOf("..") >= 0 ? null : new File(dir, name);
		if (f == null || !f.isFile()) {
			print("FILE " + name + " 404 0");
			ex.sendResponseHeaders(404, -1);
			return;
		}
		long len = f.length(), from = 0;
		String range = ex.getRequestHeaders().getFirst("Range");
		int code = 200;
		if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
			from = Long.parseLong(range.substring(6, range.length() - 1).trim());
			if (from >= len && len > 0) {
				print("FILE " + name + " 416 " + from);
				ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
				ex.sendResponseHeaders(416, -1);
				return;
			}
			code = 206;
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (len - 1) + "/" + len);
		}
		print("FILE " + name + " " + code + " " + from);
		ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
		boolean head = ex.getRequestMethod().equals("HEAD");
		ex.sendResponseHeaders(code, head || len == from ? -1 : len - from);
		if (head)
			return;
		InputStream is = new FileInputStream(f);
		OutputStream os = ex.getResponseBody();
		try {
			is.skip(from);
			byte[] buf = new byte[8192];
			for (int n; (n = is.read(buf)) > 0; )
				os.write(buf, 0, n);
		} finally {
			is.close();
			os.close();
		}
	}

	private static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = is.read(buf)) > 0; )
			b.write(buf, 0, n);
		return b.toByteArray();
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("Usage: java dmserver.DMServer <port> <script> [<filesDir>] [<user>:<password>] [<keystore.p12>:<password>]");
			System.exit(2);
		}
		DMServer server = new DMServer(Integer.parseInt(args[0]), System.out);
		server.setScriptFile(new File(args[1]));
		for (int i = 2; i < args.length; i++) {
			int colon = args[i].indexOf(':');
			if (args[i].contains(".p12:"))
				server.setKeyStore(new File(args[i].substring(0, args[i].indexOf(".p12:") + 4)), args[i].substring(args[i].indexOf(".p12:") + 5));
			else if (colon > 0 && !new File(args[i]).isDirectory())
				server.setCredentials(args[i].substring(0, colon), args[i].substring(colon + 1));
			else
				server.setFilesDir(new File(args[i]));
		}
		server.start();
		System.out.println("LISTENING " + server.getURL());
	}
}
