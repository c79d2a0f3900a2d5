/*
 * Tests software distribution driven by the server's SWDist subtree, together with local installs
 * and the httpr and ftpr URL handlers. Before each test the DMServer serves a fresh files folder,
 * and the agent downloads into a separate dl folder. jar writes bundle jars into the served
 * folder. load queues a script that lists download URLs and checksums, sets the start flag,
 * triggers the load and reads back the results, then starts the session without waiting for it.
 * Tests then call done, or awaitHeldStart first when the session is meant to block. result and
 * bundle read the outcome from the server log and the framework.
 */
package osgiagent.it;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.SynchronousBundleListener;

import com.sun.net.httpserver.HttpServer;


/** Software distribution from the server, local installs and the httpr/ftpr handlers (J4, J16-J20). */
public class SoftwareDistributionTest extends ServerTestBase {
	/**
	 * Prefix for every SWDist node path used in the scripts.
	 */
	static final String SW = "./OSGi/SWDist/";
	/**
	 * files is served by the DM server under "files/"; dl is the agent's download folder.
	 */
	File files, dl;

	@Before
	public void start() throws Exception {
		files = tmp.newFolder("files");
		dl = tmp.newFolder("dl");
		server.setFilesDir(files);
		// TempFileLoc puts downloads in dl, so tests can place partial files there beforehand and
		// later check that temporary files are gone.
		agent("TempFileLoc=" + dl + "\n").start();
	}

	/** Writes a bundle jar with the given name and version (and more header pairs) into the served folder. */
	File jar(String file, String name, String version, String... headers) throws Exception {
		Manifest m = new Manifest();
		Attributes a = m.getMainAttributes();
		a.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		a.putValue("Bundle-ManifestVersion", "2");
		a.putValue("Bundle-SymbolicName", name);
		a.putValue("Bundle-Name", name);
		a.putValue("Bundle-Version", version);
		// Extra headers come as name/value pairs; an odd count throws
		// ArrayIndexOutOfBoundsException when the last name has no value.
		for (int i = 0; i < headers.length; i += 2) {
			a.putValue(headers[i], headers[i + 1]);
		}
		File f = new File(files, file);
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(f), m)) {
			out.putNextEntry(new JarEntry("data.txt"));
			// The data entry depends on file name and version, so jars with the same bundle name
			// but a different version differ in content.
			out.write((file + version).repeat(300).getBytes());
		}
		return f;
	}

	static String md5(File f) throws Exception {
		// BigInteger with signum 1 reads the 16-byte digest as positive, and %032x pads with
		// zeros, so a digest starting with byte 0x0f gives "0f..." rather than "f...".
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(Files.readAllBytes(f.toPath()))));
	}

	/** Starts a session that loads the named served files with the given checksums (null: none) and reads the results. */
	void load(String... fileAndChecksum) throws Exception {
		List<String> s = new ArrayList<String>();
		// The parent nodes are added before any child under them.
		s.add("Add " + SW + "URLOfSoftwarePackage node");
		s.add("Add " + SW + "ChecksumOfSoftwarePackage node");
		// Pair i gives child node i, so "a.jar", sum, "b.jar", null yields URL nodes 0 and 1 and
		// only checksum node 0.
		for (int i = 0; i < fileAndChecksum.length / 2; i++) {
			s.add("Add " + SW + "URLOfSoftwarePackage/" + i + " chr " + server.getURL() + "files/" + fileAndChecksum[2 * i]);
			if (fileAndChecksum[2 * i + 1] != null) {
				s.add("Add " + SW + "ChecksumOfSoftwarePackage/" + i + " chr " + fileAndChecksum[2 * i + 1]);
			}
		}
		// Setting LoadSoftwarePackageURLs triggers the load; the Gets after it read the results,
		// and the final Delete removes the checksum subtree the script added.
		s.addAll(Arrays.asList("Replace " + SW + "StartSoftware chr true", "Replace " + SW + "LoadSoftwarePackageURLs chr go",
				"Get " + SW + "Results/Status/Code", "Get " + SW + "Results/Status/Message", "Get " + SW + "Results/StatusParms/0",
				"Get " + SW + "Results/StatusParms/1", "Get " + SW + "Results/Native/0/BundleName", "Get " + SW + "Results/Native/0/MsgKey",
				"Get " + SW + "Results/Native/0/MsgParms/1", "Get " + SW + "Results/Native/0/Install/stdout",
				"Get " + SW + "Results/Native/0/PostInstall/exitValue", "Delete " + SW + "ChecksumOfSoftwarePackage"));
		server.clearLog();
		server.queueScript(s);
		fw.clearEvents();
		// Returns once the call does, without waiting for the session to end; done waits up to 30
		// s.
		fw.call("connectToManagementServer");
	}

	void done() throws Exception {
		assertTrue(fw.events.toString(), fw.waitEvent("SESSION_COMPLETE", 30000));
	}

	/** The value of SWDist/Results/<path> that the client returned in the last session, or null. */
	String result(String path) {
		// Only the first matching log line counts; null also covers a Get that the client answered
		// with an error status instead of results.
		String start = "RESULTS " + SW + "Results/" + path + " chr ";
		for (String l : server.getLog()) {
			if (l.startsWith(start)) {
				return l.substring(start.length());
			}
		}
		return null;
	}

	Bundle bundle(String name) {
		for (Bundle b : fw.context.getBundles()) {
			// Bundles already in the UNINSTALLED state are skipped, so a bundle whose install was
			// undone counts as absent.
			if (name.equals(b.getHeaders().get("Bundle-Name")) && b.getState() != Bundle.UNINSTALLED) {
				return b;
			}
		}
		return null;
	}

	/** Waits until the session thread waits in startBundles (for the native installer or a control bundle). */
	static void awaitHeldStart() throws Exception {
		// Polls every 50 ms for up to 400 rounds, about 20 s, for a WAITING thread whose stack
		// contains OSGiModel.startBundles.
		for (int n = 0; n < 400; n++, Thread.sleep(50)) {
			for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
				if (e.getKey().getState() == Thread.State.WAITING && Arrays.toString(e.getValue()).contains("OSGiModel.startBundles")) {
					return;
				}
			}
		}
		fail("start not held");
	}

	@Test
	public void serverLoadsInstallsUpdatesAndStartsBundles() throws Exception {
		File a = jar("a.jar", "Ay", "1.0");
		// Bee 1.0 is installed directly, so the served b.jar with Bee 2.0 arrives as an update of
		// it.
		Bundle bee = fw.context.installBundle(jar("b1.jar", "Bee", "1.0").toURI().toString());
		jar("b.jar", "Bee", "2.0");
		// a download interrupted in an earlier attempt: the rest is fetched with a Range request
		int half = (int) a.length() / 2;
		// Writes the first half of a.jar into dl under its download name.
		Files.write(new File(dl, "a.jar").toPath(), Arrays.copyOf(Files.readAllBytes(a.toPath()), half));
		load("a.jar", md5(a), "b.jar", null); // b.jar has no checksum: none is compared
		done();
		// For a 1001-byte a.jar, half is 500 by integer division, and the log must show a 206
		// response with 500.
		assertTrue(server.getLog().toString(), server.getLog().contains("FILE a.jar 206 " + half));
		assertEquals("1", result("Status/Code"));
		assertEquals("OSGi_SW_DIST_OK", result("Status/Message"));
		assertEquals("installed, updated", "1", result("StatusParms/0"));
		assertEquals("1", result("StatusParms/1"));
		assertEquals(Bundle.ACTIVE, bundle("Ay").getState());
		assertEquals("2.0", bee.getHeaders().get("Bundle-Version"));
		// The event text joins location, bundle name and version with newlines.
		assertTrue(fw.events.toString(), fw.events.contains("INSTALLED_BUNDLE:file:" + new File(dl, "a.jar") + "\nAy\n1.0"));
		assertTrue(fw.events.contains("deprecated INSTALLED_BUNDLE:file:" + new File(dl, "b.jar") + "\nBee\n2.0"));
		assertFalse("temp files deleted", new File(dl, "a.jar").exists() || new File(dl, "b.jar").exists());
	}

	@Test
	public void wrongChecksumUndoesTheInstallsAndMissingFileCannotBeCopied() throws Exception {
		File a = jar("a.jar", "Ay", "1.0");
		jar("b.jar", "Bee", "1.0");
		// b.jar is given the checksum of a.jar, so it fails the comparison after a.jar has already
		// been installed.
		load("a.jar", md5(a), "b.jar", md5(a));
		done();
		assertEquals("4", result("Status/Code"));
		assertEquals("OSGi_CHECKSUM_ERROR", result("Status/Message"));
		// The first status parameter names the URL of the package that failed.
		assertEquals(server.getURL() + "files/b.jar", result("StatusParms/0"));
		assertEquals("1", result("StatusParms/1"));
		assertNull("the install of a.jar is undone", bundle("Ay"));
		assertFalse(new File(dl, "a.jar").exists() || new File(dl, "b.jar").exists());

		// No served file has this name, so the copy fails and a retry event is raised.
		load("missing.jar", null);
		done();
		assertEquals("4", result("Status/Code"));
		assertEquals("OSGi_CANNOT_COPY", result("Status/Message"));
		assertTrue(fw.events.contains("COPY_FAILED_RETRY"));
	}

	@Test
	public void nullLocatorOnlyCopiesAndLocalJarInstalls() throws Exception {
		Class<?> type = fw.agent.loadClass("com.ibm.pvc.osgiagent.core.BundleInstallLocator");
		// The proxy answers hashCode with 0, equals by identity and every other method with null;
		// with this locator the agent only copies c.jar.
		fw.call("setBundleInstallLocator", Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type },
				(p, m, args) -> m.getName().equals("hashCode") ? 0 : m.getName().equals("equals") ? p == args[0] : null));
		File c = jar("c.jar", "Sea", "1.0");
		load("c.jar", md5(c));
		done();
		File copy = new File(dl, "c.jar");
		assertTrue(fw.events.toString(), fw.events.toString().contains("ONLY_COPIED_BUNDLES:" + copy + "\n"));
		assertTrue(copy.exists());
		assertNull(bundle("Sea"));
		assertEquals("OSGi_SW_DIST_OK", result("Status/Message"));

		// The cast passes one null argument instead of a null varargs array.
		fw.call("setBundleInstallLocator", (Object) null);
		// Installing the copy by its local path must start the bundle.
		fw.call("installBundleFromURL", copy.getPath());
		assertEquals(Bundle.ACTIVE, bundle("Sea").getState());
	}

	@Test
	public void startWaitsForNativeInstallAndForControlBundle() throws Exception {
		File n = jar("n.jar", "Native", "1.0");
		// While this flag is true, startBundles waits, which holds the session open.
		fw.call("setWaitForNativeInstallToComplete", true);
		load("n.jar", md5(n));
		awaitHeldStart();
		// The bundle is already active while its start is held, and the session has not completed.
		assertEquals(Bundle.ACTIVE, bundle("Native").getState());
		assertFalse(fw.events.toString(), fw.events.toString().contains("SESSION_COMPLETE"));
		Hashtable<String, Object> r = new Hashtable<String, Object>();
		r.put("bundleName", "Native");
		r.put("bundleVersion", "1.0");
		r.put("statusCode", 1);
		r.put("statusMsgKey", "NATIVE_OK");
		r.put("statusMsgParms", new ArrayList<String>(Arrays.asList("setup.exe")));
		for (String step : new String[] { "preInstall", "install", "postInstall" }) {
			Hashtable<String, Object> s = new Hashtable<String, Object>();
			// returnCode is the step name's length: preInstall 10, install 7, postInstall 11,
			// which is why PostInstall/exitValue reads "11" below.
			s.put("returnCode", step.length());
			s.put("stdoutString", step + " out");
			s.put("stderrString", "");
			r.put(step, s);
		}
		// The results are set before the wait is released, so the resumed session can report them.
		fw.call("setNativeInstallCompletionResults", r);
		fw.call("setWaitForNativeInstallToComplete", false);
		done();
		assertEquals("OSGi_SW_DIST_OK", result("Status/Message"));
		assertEquals("Native", result("Native/0/BundleName"));
		assertEquals("NATIVE_OK", result("Native/0/MsgKey"));
		assertEquals("setup.exe", result("Native/0/MsgParms/1"));
		assertEquals("install out", result("Native/0/Install/stdout"));
		assertEquals("11", result("Native/0/PostInstall/exitValue"));

		// an Eclipse install bundle waits until its control bundle is installed
		File e = jar("e.jar", "EclipseInstall", "1.0", "controlBundle", "ctl.jar", "Bundle-ClassPath", ".,EclipseInstallBundle.jar");
		load("e.jar", md5(e));
		awaitHeldStart();
		assertFalse(fw.events.toString().contains("SESSION_COMPLETE"));
		// Installing the control bundle from the test releases the held start.
		fw.context.installBundle(jar("ctl.jar", "Control", "1.0").toURI().toString());
		done();
		assertEquals("OSGi_SW_DIST_OK", result("Status/Message"));
	}

	@Test
	public void controlBundleInstalledWhileTheEclipseBundleStarts() throws Exception {
		File e = jar("e.jar", "EclipseInstall", "1.0", "controlBundle", "ctl.jar", "Bundle-ClassPath", ".,EclipseInstallBundle.jar");
		File ctl = jar("ctl.jar", "Control", "1.0");
		// the Eclipse install bundle installs its control bundle while it starts, and the agent
		// hears of it (asynchronously, as this listener does) before the start returns
		CountDownLatch heard = new CountDownLatch(1);
		// This listener is asynchronous and counts down once ctl.jar's INSTALLED event is
		// delivered.
		fw.context.addBundleListener(ev -> {
			if (ev.getType() == BundleEvent.INSTALLED && ev.getBundle().getLocation().endsWith("ctl.jar")) {
				heard.countDown();
			}
		});
		// A synchronous listener runs on the thread that starts the bundle, so the install below
		// happens during the start.
		fw.context.addBundleListener(new SynchronousBundleListener() {
			public void bundleChanged(BundleEvent ev) {
				if (ev.getType() == BundleEvent.STARTING && "EclipseInstall".equals(ev.getBundle().getHeaders().get("Bundle-Name"))) {
					try {
						fw.context.installBundle(ctl.toURI().toString());
						// Waits up to 10 s for asynchronous delivery and then 500 ms more before
						// letting the start go on.
						heard.await(10, TimeUnit.SECONDS);
						Thread.sleep(500);
					} catch (Exception x) {
						// bundleChanged cannot throw checked exceptions, so they are wrapped.
						throw new RuntimeException(x);
					}
				}
			}
		});
		load("e.jar", md5(e));
		done();
		assertEquals("OSGi_SW_DIST_OK", result("Status/Message"));
		assertEquals(Bundle.ACTIVE, bundle("EclipseInstall").getState());
	}

	@Test
	public void downloadsWithoutLengthOrRangeOrFromAStalledServer() throws Exception {
		jar("c.jar", "Sea", "1.0");
		File d = jar("d.jar", "Dee", "1.0");
		jar("s.jar", "Stalled", "1.0");
		// /chunked/: no Content-Length; /whole/: the Range is ignored; /stalled/: 10 bytes, then nothing
		CountDownLatch release = new CountDownLatch(1);
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 8);
		// A thread pool lets other requests run while a stalled handler waits on the latch.
		http.setExecutor(Executors.newCachedThreadPool());
		http.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			// Any prefix serves the file named by the last path segment.
			byte[] b = Files.readAllBytes(new File(files, path.substring(path.lastIndexOf('/') + 1)).toPath());
			// With HttpExchange, length 0 selects chunked encoding, so /chunked/ sends no
			// Content-Length; every path answers 200 with no Range handling.
			ex.sendResponseHeaders(200, path.startsWith("/chunked/") ? 0 : b.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(b, 0, path.startsWith("/stalled/") ? 10 : b.length);
				out.flush();
				if (path.startsWith("/stalled/")) {
					// The stalled handler keeps the connection open for up to 60 s or until
					// release counts down.
					release.await(60, TimeUnit.SECONDS);
				}
			} catch (InterruptedException x) {
			}
		});
		http.start();
		String base = "http://127.0.0.1:" + http.getAddress().getPort();
		try {
			// and no checksum node at all
			session("Add " + SW + "URLOfSoftwarePackage node", "Add " + SW + "URLOfSoftwarePackage/0 chr " + base + "/chunked/c.jar",
					"Replace " + SW + "StartSoftware chr true", "Replace " + SW + "LoadSoftwarePackageURLs chr go", "Get " + SW + "Results/Status/Message");
			assertEquals("OSGi_SW_DIST_OK", result("Status/Message"));
			assertEquals(Bundle.ACTIVE, bundle("Sea").getState());

			// a partial file from an earlier attempt: the whole file replaces it
			Files.write(new File(dl, "d.jar").toPath(), Arrays.copyOf(Files.readAllBytes(d.toPath()), 100));
			session("Add " + SW + "URLOfSoftwarePackage node", "Add " + SW + "URLOfSoftwarePackage/0 chr " + base + "/whole/d.jar",
					"Add " + SW + "ChecksumOfSoftwarePackage node", "Add " + SW + "ChecksumOfSoftwarePackage/0 chr " + md5(d),
					"Replace " + SW + "LoadSoftwarePackageURLs chr go", "Get " + SW + "Results/Status/Message", "Delete " + SW + "ChecksumOfSoftwarePackage");
			assertEquals("OSGi_SW_DIST_OK", result("Status/Message"));
			assertEquals("1.0", bundle("Dee").getHeaders().get("Bundle-Version"));

			// the connection timeout ends a download that stops
			fw.call("setConnectionTimeout", 1);
			session("Add " + SW + "URLOfSoftwarePackage node", "Add " + SW + "URLOfSoftwarePackage/0 chr " + base + "/stalled/s.jar",
					"Replace " + SW + "LoadSoftwarePackageURLs chr go", "Get " + SW + "Results/Status/Message");
			assertEquals("OSGi_CANNOT_COPY", result("Status/Message"));
		} finally {
			// Releasing the stalled handler first lets stop(0) end the server without waiting.
			release.countDown();
			http.stop(0);
		}
	}

	@Test
	public void httprAndFtprUrlsResumeFromAnOffset() throws Exception {
		byte[] all = Files.readAllBytes(jar("r.jar", "R", "1.0").toPath());
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(0);
		factory.addListener("default", listener.createListener());
		PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
		users.setFile(tmp.newFile("users.properties"));
		// The clear-text encryptor stores "pw" as given, so the same password works in the ftpr
		// URL.
		users.setPasswordEncryptor(new ClearTextPasswordEncryptor());
		factory.setUserManager(users.createUserManager());
		BaseUser user = new BaseUser();
		user.setName("dev");
		user.setPassword("pw");
		user.setHomeDirectory(files.getPath());
		factory.getUserManager().save(user);
		FtpServer ftp = factory.createServer();
		ftp.start();
		try {
			// Waits up to 100 × 50 ms, about 5 s, for the ftpr handler service;
			// getServiceReferences returns null while none is registered.
			for (int i = 0; i < 100 && fw.context.getServiceReferences("org.osgi.service.url.URLStreamHandlerService", "(url.handler.protocol=ftpr)") == null; i++) {
				Thread.sleep(50);
			}
			int port = factory.getListener("default").getPort();
			// The httpr URL swaps the scheme of the DM server's URL, and the ftpr URL carries the
			// FTP user and the listener's chosen port.
			for (String u : new String[] { server.getURL().replace("http:", "httpr:") + "files/r.jar", "ftpr://dev:pw@127.0.0.1:" + port + "/r.jar" }) {
				URLConnection c = new URL(u).openConnection();
				// From "bytes=100-", both handlers must return exactly the bytes from offset 100
				// to the end of the file.
				c.setRequestProperty("Range", "bytes=100-");
				try (InputStream in = c.getInputStream()) {
					assertArrayEquals(u, Arrays.copyOfRange(all, 100, all.length), in.readAllBytes());
				}
			}
		} finally {
			ftp.stop();
		}
	}
}
