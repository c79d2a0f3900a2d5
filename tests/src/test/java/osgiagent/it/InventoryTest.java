/*
 * Drives the agent through scripted DM sessions and checks its answers against the framework's own
 * bundle, package and service state. The @Before method starts the agent, installs five bundles
 * built from manifests here and starts TestApp and TestOther, which resolves TestLib and
 * TestShared while TestBare stays INSTALLED. Each test runs session() with text commands, then
 * reads the server log through result() and status(), which parse lines of the forms "RESULTS
 * <uri> <format> <value>" and "STATUS <cmd> <uri> <code>". step() and control() build
 * BundleControl scripts and fail on any non-200 command status. Later parts of some tests change
 * the framework or restart the agent and check that the next session follows.
 */
package osgiagent.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.wiring.FrameworkWiring;


/**
 * Inventories and bundle control driven by the stand-in DM server's scripts against the agent in
 * Felix, with test bundles built here: J24 (./OSGi/Inv/SW/OsgiBundles), J25 (./OSGi/SWDist/Has/*
 * and UpdateResourceInformation), J21 (./OSGi/BundleControl steps), J22 (BundleInfoCmd) and J23
 * (TestAssertCmd).
 *
 * The test bundles: TestLib exports test.lib; TestShared exports test.shared; TestApp imports both
 * (and names a service in Export-Service); TestOther imports test.shared; TestBare has only a
 * symbolic name and a name; TestBroken imports a package nobody exports.
 */
public class InventoryTest extends ServerTestBase {
	/**
	 * Tree URIs under test; Step children are numbered from 1, and Code and Message hold the
	 * outcome of the BundleControl steps.
	 */
	static final String OSGI_BUNDLES = "./OSGi/Inv/SW/OsgiBundles";
	static final String HAS = "./OSGi/SWDist/Has";
	static final String STEP = "./OSGi/BundleControl/Step";
	static final String CODE = "./OSGi/BundleControl/Results/Status/Code";
	static final String MESSAGE = "./OSGi/BundleControl/Results/Status/Message";

	File jars;
	/**
	 * Handles kept so tests can compare the framework's bundle states with what the agent reports.
	 */
	Bundle lib, shared, app, other, bare;

	@Before
	public void start() throws Exception {
		jars = tmp.newFolder("jars");
		// The agent is running before any test bundle is installed.
		agent("").start();
		// The exported version 1.0.0 falls in TestApp's import range [1.0,2.0).
		lib = install("TestLib", "test.lib", "1.0.0", "Export-Package", "test.lib;version=\"1.0.0\"");
		shared = install("TestShared", "test.shared", "2.1.0", "Export-Package", "test.shared;version=\"2.1.0\"");
		// Nothing registers these two services; the Services check below expects both names, which
		// only this header supplies.
		app = install("TestApp", "test.app", "1.0.0", "Import-Package", "test.lib;version=\"[1.0,2.0)\",test.shared",
				"Export-Service", "test.app.Greeter, test.app.Farewell");
		other = install("TestOther", "test.other", "3.0.0", "Import-Package", "test.shared;version=\"2.0\"");
		// A null version leaves out Version, Vendor and Description, so the inventory test expects
		// empty values for this bundle.
		bare = install("TestBare", "test.bare", null);
		// Starting TestApp and TestOther resolves TestLib and TestShared, which stay RESOLVED;
		// TestBare is never resolved and stays INSTALLED.
		app.start();
		other.start();
	}

	/**
	 * Builds a bundle jar (manifest and one resource per exported package) and installs it. A null
	 * version leaves Bundle-Version, Bundle-Vendor and Bundle-Description out; headers are pairs.
	 */
	Bundle install(String name, String bsn, String version, String... headers) throws Exception {
		Manifest mf = new Manifest();
		Attributes a = mf.getMainAttributes();
		a.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		a.putValue("Bundle-ManifestVersion", "2");
		a.putValue("Bundle-SymbolicName", bsn);
		a.putValue("Bundle-Name", name);
		if (version != null) {
			a.putValue("Bundle-Version", version);
			a.putValue("Bundle-Vendor", "Acme Labs");
			a.putValue("Bundle-Description", name + " for the inventory tests");
		}
		List<String> packages = new ArrayList<String>();
		// headers must have even length, as name and value pairs.
		for (int i = 0; i < headers.length; i += 2) {
			a.putValue(headers[i], headers[i + 1]);
			if (headers[i].equals("Export-Package")) {
				// Each exported package name is the text before its first ";", e.g.
				// "test.lib;version=\"1.0.0\"" gives "test.lib"; splitting on "," would break a
				// quoted version range, but no export here has one.
				for (String p : headers[i + 1].split(",")) {
					packages.add(p.split(";")[0].trim());
				}
			}
		}
		// The file is named from bundle name and version, so two builds with the same pair
		// overwrite one another.
		File jar = new File(jars, name + "-" + (version == null ? "0" : version) + ".jar");
		JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), mf);
		for (String p : packages) {
			// One resource per exported package puts that package's folder into the jar.
			out.putNextEntry(new JarEntry(p.replace('.', '/') + "/package.txt"));
			out.write(("package " + p).getBytes("UTF-8"));
			out.closeEntry();
		}
		out.close();
		// Installed only; the caller decides whether to start or resolve it.
		return fw.context.installBundle(jar.toURI().toString());
	}

	/** The value of the Results returned in the last session for uri; fails when none came. */
	String result(String uri) {
		// Scans the whole log and returns the first match; the value is everything after the
		// format token, e.g. "RESULTS <uri> chr " gives rest "chr ", a space at 3 and the value
		// "".
		for (String l : server.getLog()) {
			if (l.startsWith("RESULTS " + uri + " ")) {
				String rest = l.substring(("RESULTS " + uri + " ").length());
				int sp = rest.indexOf(' ');
				return sp < 0 ? "" : rest.substring(sp + 1);
			}
		}
		throw new AssertionError("no Results for " + uri + " in " + server.getLog());
	}

	/** The status code the agent returned in the last session for a command on uri. */
	String status(String cmd, String uri) {
		// Returns everything after the URI, e.g. "404" from "STATUS Get <uri> 404".
		for (String l : server.getLog()) {
			if (l.startsWith("STATUS " + cmd + " " + uri + " ")) {
				return l.substring(("STATUS " + cmd + " " + uri + " ").length());
			}
		}
		throw new AssertionError("no Status for " + cmd + " " + uri + " in " + server.getLog());
	}

	static Set<String> names(String interiorValue) {
		// An interior node's value lists its children separated by "/"; a set ignores their order,
		// and an empty value gives the set holding "".
		return new HashSet<String>(Arrays.asList(interiorValue.split("/")));
	}

	/** Refreshes the wiring (of the given bundles, else of the removal-pending ones) and waits until the framework is done. */
	void refresh(Bundle... bundles) throws Exception {
		// The listener sets the flag under the lock, and the flag is checked before each wait, so
		// a notify that comes before the wait is not lost.
		final Object done = new Object();
		final boolean[] flag = { false };
		// A null list asks the framework to refresh the bundles whose removal is pending.
		fw.context.getBundle(0).adapt(FrameworkWiring.class).refreshBundles(bundles.length == 0 ? null : Arrays.asList(bundles), new FrameworkListener() {
			public void frameworkEvent(FrameworkEvent event) {
				synchronized (done) {
					flag[0] = true;
					done.notifyAll();
				}
			}
		});
		synchronized (done) {
			long end = System.currentTimeMillis() + 20000;
			while (!flag[0] && System.currentTimeMillis() < end) {
				// Waits in 500 ms slices for at most 20 seconds.
				done.wait(500);
			}
		}
		assertTrue("refresh done", flag[0]);
	}

	// ---------------------------------------------------------------------------------------------
	// J24

	@Test
	public void bundleInventoryListsEveryBundleWithHeadersAndState() throws Exception {
		// Its import can never be satisfied, so it stays INSTALLED.
		Bundle broken = install("TestBroken", "test.broken", "0.1.0", "Import-Package", "test.missing");
		// A LinkedHashMap keeps the script and the asserts in insertion order.
		Map<Bundle, String> states = new LinkedHashMap<Bundle, String>();
		states.put(lib, "RESOLVED");
		states.put(shared, "RESOLVED");
		states.put(app, "ACTIVE");
		states.put(other, "ACTIVE");
		states.put(bare, "INSTALLED");
		states.put(broken, "INSTALLED");
		List<String> script = new ArrayList<String>();
		script.add("Get " + OSGI_BUNDLES);
		for (Bundle b : states.keySet()) {
			// The empty leaf Gets the bundle's own node, whose value lists its five leaves.
			for (String leaf : new String[] { "", "/Name", "/Version", "/Desc", "/Vendor", "/State" }) {
				script.add("Get " + OSGI_BUNDLES + "/" + b.getBundleId() + leaf);
			}
		}
		session(script.toArray(new String[0]));

		Set<String> ids = names(result(OSGI_BUNDLES));
		// The list must hold one node per framework bundle, the framework's own bundle and the
		// agent's included.
		assertEquals("one node per bundle: " + ids, fw.context.getBundles().length, ids.size());
		for (Bundle b : fw.context.getBundles()) {
			assertTrue(b + " in " + ids, ids.contains(String.valueOf(b.getBundleId())));
		}
		for (Map.Entry<Bundle, String> e : states.entrySet()) {
			String uri = OSGI_BUNDLES + "/" + e.getKey().getBundleId();
			String name = e.getKey().getHeaders().get("Bundle-Name");
			assertEquals(new HashSet<String>(Arrays.asList("Name", "Version", "Desc", "Vendor", "State")), names(result(uri)));
			assertEquals(name, result(uri + "/Name"));
			assertEquals(e.getValue() + " for " + name, e.getValue(), result(uri + "/State"));
		}
		String uri = OSGI_BUNDLES + "/" + app.getBundleId();
		assertEquals("1.0.0", result(uri + "/Version"));
		assertEquals("TestApp for the inventory tests", result(uri + "/Desc"));
		assertEquals("Acme Labs", result(uri + "/Vendor"));
		uri = OSGI_BUNDLES + "/" + bare.getBundleId();
		assertEquals("absent headers are empty", "", result(uri + "/Version"));
		assertEquals("", result(uri + "/Desc"));
		assertEquals("", result(uri + "/Vendor"));
		// An absent header is still returned, as a chr with an empty value, and is not left out.
		assertTrue(server.getLog().toString(), server.getLog().contains("RESULTS " + OSGI_BUNDLES + "/" + bare.getBundleId() + "/Vendor chr "));

		// The list follows the framework: a stopped bundle, an uninstalled one
		app.stop();
		broken.uninstall();
		session("Get " + OSGI_BUNDLES, "Get " + OSGI_BUNDLES + "/" + app.getBundleId() + "/State",
				"Get " + OSGI_BUNDLES + "/" + broken.getBundleId() + "/State");
		ids = names(result(OSGI_BUNDLES));
		assertFalse(ids.contains(String.valueOf(broken.getBundleId())));
		assertEquals(fw.context.getBundles().length, ids.size());
		assertEquals("RESOLVED", result(OSGI_BUNDLES + "/" + app.getBundleId() + "/State"));
		// The uninstalled bundle's leaves are gone too, so a Get of one answers 404.
		assertEquals("404", status("Get", OSGI_BUNDLES + "/" + broken.getBundleId() + "/State"));

		// Not persisted: after a restart of the agent the list is rebuilt from the framework
		fw.restartAgent();
		// After the restart the list still matches the framework, including the bundles installed
		// while the agent ran before.
		session("Get " + OSGI_BUNDLES, "Get " + OSGI_BUNDLES + "/" + lib.getBundleId() + "/Name");
		assertEquals(fw.context.getBundles().length, names(result(OSGI_BUNDLES)).size());
		assertEquals("TestLib", result(OSGI_BUNDLES + "/" + lib.getBundleId() + "/Name"));
	}

	@Test
	public void replacedBundleLeafTakesTheGivenFormat() throws Exception {
		String uri = OSGI_BUNDLES + "/" + lib.getBundleId() + "/Version";
		// Replacing a leaf with format int must be echoed by the next Get as "int 2".
		session("Get " + OSGI_BUNDLES, "Replace " + uri + " int 2", "Get " + uri);
		assertTrue(server.getLog().toString(), server.getLog().contains("RESULTS " + uri + " int 2"));
	}

	// ---------------------------------------------------------------------------------------------
	// J25

	@Test
	public void servicesPackagesAndResourcesAreListedAndRefreshed() throws Exception {
		session("Get " + HAS, "Get " + HAS + "/Services", "Get " + HAS + "/Packages", "Get " + HAS + "/Packages/test.lib/Version",
				"Get " + HAS + "/Packages/test.shared/Version", "Get " + HAS + "/Services/com.ibm.pvc.osgiagent.core.OSGiAgentService",
				"Get " + HAS + "/Resources", "Get " + HAS + "/Resources/RAM/Value");
		// Has has exactly three children.
		assertEquals(new HashSet<String>(Arrays.asList("Services", "Packages", "Resources")), names(result(HAS)));

		Set<String> services = names(result(HAS + "/Services"));
		for (String s : new String[] { "com.ibm.pvc.osgiagent.core.OSGiAgentService", "com.ibm.osg.service.osgiagent.OSGiAgentService",
				"org.osgi.service.cm.ConfigurationAdmin", "com.ibm.pvc.osgiagent.core.DeviceService", "org.osgi.service.log.LogService",
				"test.app.Greeter", "test.app.Farewell" }) {
			assertTrue(s + " in " + services, services.contains(s));
		}
		for (String s : services) {
			// Each listed service must be a bare dotted name, matching word characters, dots and $
			// only, with no extra text.
			assertTrue("a plain interface name: " + s, s.matches("[\\w.$]+"));
		}
		// A service leaf has an empty value.
		assertEquals("", result(HAS + "/Services/com.ibm.pvc.osgiagent.core.OSGiAgentService"));

		Set<String> packages = names(result(HAS + "/Packages"));
		for (String p : new String[] { "test.lib", "test.shared", "org.osgi.framework", "com.ibm.pvc.osgiagent.core" }) {
			assertTrue(p + " in " + packages, packages.contains(p));
		}
		assertEquals("1.0.0", result(HAS + "/Packages/test.lib/Version"));
		assertEquals("2.1.0", result(HAS + "/Packages/test.shared/Version"));

		Set<String> resources = new HashSet<String>(Arrays.asList("NewSpaceSize", "OldSpaceSize", "BundleStorage", "Quota", "RAM",
				"TotalRAM", "Threads", "OpenFiles", "Sockets", "Files"));
		assertEquals(resources, names(result(HAS + "/Resources")));
		// 2147483647 is Integer.MAX_VALUE, the value expected for RAM here and for every resource
		// after the update below.
		assertEquals("2147483647", result(HAS + "/Resources/RAM/Value"));

		// A new exporter and a new service: the leaves appear after UpdateResourceInformation
		Bundle extra = install("TestExtra", "test.extra", "3.0.0", "Export-Package", "test.extra;version=\"3.0.0\"");
		// Resolving makes test.extra exported; the call returns true only when the bundle
		// resolved.
		assertTrue(fw.context.getBundle(0).adapt(FrameworkWiring.class).resolveBundles(Arrays.asList(extra)));
		// A ServiceFactory lets a service be registered under a class name that nothing defines,
		// as the framework checks the class only when the service is fetched.
		fw.context.registerService("test.dynamic.Thing", new ServiceFactory<Object>() {
			public Object getService(Bundle bundle, ServiceRegistration<Object> registration) {
				return new Object();
			}

			public void ungetService(Bundle bundle, ServiceRegistration<Object> registration, Object service) {
			}
		}, null);
		// The first two Gets must answer 404 because the lists are not rebuilt on their own; the
		// Replace of UpdateResourceInformation rebuilds them, and the repeated Gets must then
		// answer 200.
		List<String> script = new ArrayList<String>(Arrays.asList("Get " + HAS + "/Packages/test.extra/Version",
				"Get " + HAS + "/Services/test.dynamic.Thing", "Replace ./OSGi/SWDist/UpdateResourceInformation chr now"));
		for (String r : resources) {
			script.add("Get " + HAS + "/Resources/" + r + "/Value");
		}
		script.addAll(Arrays.asList("Get " + HAS + "/Packages/test.extra/Version", "Get " + HAS + "/Services/test.dynamic.Thing",
				"Get ./OSGi/SWDist/UpdateResourceInformation"));
		session(script.toArray(new String[0]));
		List<String> log = server.getLog();
		// Both URIs are read twice in the one session, so the log holds a 404 and a 200 status for
		// each.
		assertTrue(log.toString(), log.contains("STATUS Get " + HAS + "/Packages/test.extra/Version 404"));
		assertTrue(log.toString(), log.contains("STATUS Get " + HAS + "/Services/test.dynamic.Thing 404"));
		assertEquals("200", status("Replace", "./OSGi/SWDist/UpdateResourceInformation"));
		assertTrue(log.toString(), log.contains("STATUS Get " + HAS + "/Packages/test.extra/Version 200"));
		assertEquals("3.0.0", result(HAS + "/Packages/test.extra/Version"));
		assertTrue(log.toString(), log.contains("STATUS Get " + HAS + "/Services/test.dynamic.Thing 200"));
		for (String r : resources) {
			assertEquals(r, "2147483647", result(HAS + "/Resources/" + r + "/Value"));
		}
		// A Get of UpdateResourceInformation returns a fixed text.
		assertEquals("Update resource information return value", result("./OSGi/SWDist/UpdateResourceInformation"));

		// An exporter that is gone leaves the list at the next refresh
		extra.uninstall();
		// Without a refresh an uninstalled exporter's package can stay exported; with no
		// arguments, refresh() takes the bundles whose removal is pending.
		refresh();
		session("Replace ./OSGi/SWDist/UpdateResourceInformation chr now", "Get " + HAS + "/Packages/test.extra/Version",
				"Get " + HAS + "/Packages/test.shared/Version");
		assertEquals("404", status("Get", HAS + "/Packages/test.extra/Version"));
		assertEquals("2.1.0", result(HAS + "/Packages/test.shared/Version"));

		// After a restart the restored nodes still refresh
		fw.restartAgent();
		// After the restart the stored Has nodes must still refresh and answer.
		session("Replace ./OSGi/SWDist/UpdateResourceInformation chr now", "Get " + HAS + "/Packages/test.lib/Version",
				"Get " + HAS + "/Resources/Quota/Value", "Get " + HAS + "/Services/test.app.Greeter");
		assertEquals("1.0.0", result(HAS + "/Packages/test.lib/Version"));
		assertEquals("2147483647", result(HAS + "/Resources/Quota/Value"));
		assertEquals("200", status("Get", HAS + "/Services/test.app.Greeter"));
	}

	// ---------------------------------------------------------------------------------------------
	// J21

	/** The commands of one BundleControl step: the node, Action first, then one leaf per bundle. */
	static List<String> step(int n, String action, String... bundleNames) {
		// Each step is a node with an Action leaf and one leaf per bundle named after it, its
		// value a dummy "x"; e.g. step(2, "stop", "TestOther") gives "Add .../Step/2 node", "Add
		// .../Step/2/Action chr stop" and "Add .../Step/2/TestOther chr x".
		List<String> l = new ArrayList<String>();
		l.add("Add " + STEP + "/" + n + " node");
		l.add("Add " + STEP + "/" + n + "/Action chr " + action);
		for (String b : bundleNames) {
			l.add("Add " + STEP + "/" + n + "/" + b + " chr x");
		}
		return l;
	}

	/** Runs the steps, reads Code and Message, and deletes the steps; returns "code message". */
	String control(List<String>... steps) throws Exception {
		// Steps, the reads of Code and Message, and the deletes all go in one session.
		List<String> script = new ArrayList<String>();
		for (List<String> s : steps) {
			script.addAll(s);
		}
		script.add("Get " + CODE);
		script.add("Get " + MESSAGE);
		// Deletes Step/1 to Step/n, so the caller's steps must be numbered 1 to n; the tree then
		// holds no steps for the next control().
		for (int i = 1; i <= steps.length; i++) {
			script.add("Delete " + STEP + "/" + i);
		}
		session(script.toArray(new String[0]));
		for (String l : server.getLog()) {
			// Any command status other than 200, besides those for SyncHdr, fails the test, so a
			// failing step must show only through Code and Message.
			if (l.startsWith("STATUS ") && !l.startsWith("STATUS SyncHdr ") && !l.endsWith(" 200")) {
				throw new AssertionError(l + " in " + server.getLog());
			}
		}
		// Returns e.g. "1 OSGi_SUCCESS".
		return result(CODE) + " " + result(MESSAGE);
	}

	@Test
	public void bundleControlStartsStopsAndUninstalls() throws Exception {
		// One stop step takes both bundles back to RESOLVED.
		assertEquals("1 OSGi_SUCCESS", control(step(1, "stop", "TestApp", "TestOther")));
		assertEquals(Bundle.RESOLVED, app.getState());
		assertEquals(Bundle.RESOLVED, other.getState());

		// Action and names are case-insensitive; steps run in order
		assertEquals("1 OSGi_SUCCESS", control(step(1, "START", "testapp"), step(2, "Start", "TESTOTHER"), step(3, "stop", "TestOther")));
		assertEquals(Bundle.ACTIVE, app.getState());
		assertEquals(Bundle.RESOLVED, other.getState());

		// An unknown name
		assertEquals("4 OSGi_BUNDLE_NOT_FOUND", control(step(1, "start", "NoSuchBundle")));
		// A bundle that cannot start: the BundleException text
		Bundle broken = install("TestBroken", "test.broken", "0.1.0", "Import-Package", "test.missing");
		String r = control(step(1, "start", "TestBroken"));
		// The message carries the framework's BundleException text, which names the missing
		// package.
		assertTrue(r, r.startsWith("4 org.osgi.framework.BundleException"));
		assertTrue(r, r.contains("test.missing"));
		assertEquals(Bundle.INSTALLED, broken.getState());

		// Status that a Replace of Code sets; the steps are gone, so a Get runs nothing
		session("Replace " + CODE + " chr 1", "Get " + CODE, "Get " + MESSAGE);
		assertEquals("1", result(CODE));
		assertEquals("OSGi_SUCCESS", result(MESSAGE));

		// uninstall
		assertEquals("1 OSGi_SUCCESS", control(step(1, "uninstall", "TestOther", "TestBroken")));
		assertEquals(Bundle.UNINSTALLED, other.getState());
		assertEquals(Bundle.UNINSTALLED, broken.getState());
		// A name that is already uninstalled counts as not found, and TestApp is left running.
		assertEquals("4 OSGi_BUNDLE_NOT_FOUND", control(step(1, "uninstall", "TestOther")));
		assertEquals(Bundle.ACTIVE, app.getState());
	}

	@Test
	public void uninstallDeepTakesTheExportersOnlyItNeedsAndItsFragments() throws Exception {
		// TestApp imports test.lib (only it) and test.shared (TestOther too), and has a fragment
		Bundle fragment = install("TestAppFragment", "test.app.fragment", "1.0.0", "Fragment-Host", "test.app");
		refresh(app);
		app.start();
		assertEquals("1 OSGi_SUCCESS", control(step(1, "uninstalldeep", "TestApp")));
		assertEquals(Bundle.UNINSTALLED, app.getState());
		assertEquals("its fragment", Bundle.UNINSTALLED, fragment.getState());
		assertEquals("its exporter that nobody else needs", Bundle.UNINSTALLED, lib.getState());
		assertEquals("still imported by TestOther", Bundle.RESOLVED, shared.getState());
		assertEquals(Bundle.ACTIVE, other.getState());
		// The deep uninstall must not take the agent's own bundle or its service.
		assertNotNull(fw.context.getServiceReference(AgentFramework.SERVICE));
		assertEquals("4 OSGi_BUNDLE_NOT_FOUND", control(step(1, "uninstalldeep", "TestApp")));
	}

	@Test
	public void uninstallDeepKeepsEachExporterThatOthersStillNeed() throws Exception {
		// both exporters of TestApp are imported by another bundle too
		Bundle user = install("TestUser", "test.user", "1.0.0", "Import-Package", "test.lib");
		user.start();
		assertEquals("1 OSGi_SUCCESS", control(step(1, "uninstalldeep", "TestApp")));
		assertEquals(Bundle.UNINSTALLED, app.getState());
		assertEquals("still imported by TestUser", Bundle.RESOLVED, lib.getState());
		assertEquals("still imported by TestOther", Bundle.RESOLVED, shared.getState());
	}

	@Test
	public void uninstallDeepAfterAnUninstallWhoseExportsAreStillWired() throws Exception {
		// TestShared is uninstalled while TestApp and TestOther import it: its package stays wired
		// until a refresh, and uninstalldeep leaves the uninstalled exporter alone
		assertEquals("1 OSGi_SUCCESS", control(step(1, "uninstall", "TestShared"), step(2, "uninstalldeep", "TestApp")));
		assertEquals(Bundle.UNINSTALLED, shared.getState());
		assertEquals(Bundle.UNINSTALLED, app.getState());
		assertEquals(Bundle.UNINSTALLED, lib.getState());
		assertNotNull(fw.context.getServiceReference(AgentFramework.SERVICE));
	}

	// ---------------------------------------------------------------------------------------------
	// J22

	@Test
	public void bundleInfoCmdGivesVersionsAndStates() throws Exception {
		// A second bundle with the same symbolic name, installed but not started, so it is
		// INSTALLED while the first TestLib is RESOLVED.
		Bundle lib2 = install("TestLib", "test.lib", "2.0.0", "Export-Package", "test.lib;version=\"2.0.0\"");
		// A Get of Args returns a fixed text; the Replace sets a comma-separated list of symbolic
		// names.
		session("Get ./OSGi/SWDist/BundleInfoCmd/Args", "Replace ./OSGi/SWDist/BundleInfoCmd/Args chr test.app,no.such,test.other,test.bare",
				"Get ./OSGi/SWDist/BundleInfoCmd/Results");
		assertEquals("Bundle Info Cmd Args", result("./OSGi/SWDist/BundleInfoCmd/Args"));
		assertEquals("test.app[1.0.0;A],test.other[3.0.0;A],test.bare[0.0.0;I]", result("./OSGi/SWDist/BundleInfoCmd/Results"));

		// Two versions of one symbolic name; the Args stay for later Gets
		session("Replace ./OSGi/SWDist/BundleInfoCmd/Args chr test.lib", "Get ./OSGi/SWDist/BundleInfoCmd/Results");
		String r = result("./OSGi/SWDist/BundleInfoCmd/Results");
		// Versions of one name come in no fixed order, so either order passes.
		assertTrue(r, r.equals("test.lib[1.0.0;R,2.0.0;I]") || r.equals("test.lib[2.0.0;I,1.0.0;R]"));
		lib2.uninstall();
		app.stop();
		// The Args from the earlier session still apply, and the Results follow the framework's
		// current state.
		session("Get ./OSGi/SWDist/BundleInfoCmd/Results");
		assertEquals("test.lib[1.0.0;R]", result("./OSGi/SWDist/BundleInfoCmd/Results"));
		session("Replace ./OSGi/SWDist/BundleInfoCmd/Args chr nothing.here", "Get ./OSGi/SWDist/BundleInfoCmd/Results");
		// Args that match no bundle give an empty value.
		assertEquals("", result("./OSGi/SWDist/BundleInfoCmd/Results"));
	}

	// ---------------------------------------------------------------------------------------------
	// J23

	String testAssert(String query) throws Exception {
		// The query is conditions joined by "^"; the Replace must succeed before the Results are
		// read.
		session("Replace ./OSGi/Inv/SW/TestAssertCmd/Args chr " + query, "Get ./OSGi/Inv/SW/TestAssertCmd/Results");
		assertEquals("200", status("Replace", "./OSGi/Inv/SW/TestAssertCmd/Args"));
		return result("./OSGi/Inv/SW/TestAssertCmd/Results");
	}

	@Test
	public void testAssertCmdMatchesBundles() throws Exception {
		// Every header condition matches TestApp, so the answer is "true".
		assertEquals("true", testAssert("NAME=TestApp^VERSION=1.0.0^BUNDLE_STATE=ACTIVE^VENDOR=Acme Labs^DESCRIPTION=TestApp for the inventory tests"));
		// Versions compare by order: 1.0.0 is above 0.9 and below 1.1; != must differ from the
		// vendor.
		assertEquals("true", testAssert("NAME=TestLib^BUNDLE_STATE=RESOLVED^VERSION>0.9^VERSION<1.1^VENDOR!=Other"));
		assertEquals("false", testAssert("NAME=TestApp^BUNDLE_STATE=RESOLVED"));
		// A name no bundle has gives "false", not an error.
		assertEquals("false", testAssert("NAME=Nobody"));

		// No NAME: the Get gets an error status, no Results
		session("Get ./OSGi/Inv/SW/TestAssertCmd/Args", "Replace ./OSGi/Inv/SW/TestAssertCmd/Args chr VERSION=1.0.0",
				"Get ./OSGi/Inv/SW/TestAssertCmd/Results");
		assertEquals("TestAssert Cmd Args", result("./OSGi/Inv/SW/TestAssertCmd/Args"));
		// A query without NAME makes the Get of Results answer 412.
		assertEquals("412", status("Get", "./OSGi/Inv/SW/TestAssertCmd/Results"));
		assertFalse(server.getLog().toString().contains("RESULTS ./OSGi/Inv/SW/TestAssertCmd/Results"));
	}
}
