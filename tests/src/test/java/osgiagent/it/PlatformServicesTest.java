/*
 * Integration tests that start the agent in an OSGi framework, register proxies for the services
 * it consumes, and run server sessions against its management tree. Each test calls agent(...) and
 * starts it before anything else. Results are read back from the server log or checked directly on
 * the framework. The gets/value/get helpers turn a list of URIs into one session's Get commands
 * and pick out only those that succeeded. register and api go through the agent bundle's class
 * loader, so proxies and reflective calls use the same interface classes the agent resolves.
 * waitFor covers work the agent or Configuration Admin does on its own threads.
 */
package osgiagent.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;


/** Platform and OSGi services the agent consumes, log settings, PollingEnabled and Execute (J3, J5-J9, J27, J31, J35). */
public class PlatformServicesTest extends ServerTestBase {
	/**
	 * Interface names of Configuration Admin, used with api() and service() instead of
	 * compile-time types.
	 */
	static final String CM = "org.osgi.service.cm.ConfigurationAdmin", CONFIG = "org.osgi.service.cm.Configuration";
	/**
	 * Tree prefixes ending in "/", so a node name is simply appended.
	 */
	static final String CONF = "./OSGi/BundleConfiguration/test.pid/", ECUS = "./OSGi/Inv/HW/ECUs/", EXEC = "./OSGi/Execute/";
	/** Runs one session of server Gets of the uris; value(uri) then gives each one's result. */
	void gets(String... uris) throws Exception {
		// One "Get <uri>" line per uri, in the same order, all run in one session.
		String[] script = new String[uris.length];
		for (int i = 0; i < uris.length; i++) {
			script[i] = "Get " + uris[i];
		}
		session(script);
	}

	/** The result of the last session's Get of uri; null when that Get failed. */
	String value(String uri) {
		// A result counts only when the log holds exactly "STATUS Get <uri> 200". Any other status
		// gives null, even if a result was recorded.
		return server.getLog().contains("STATUS Get " + uri + " 200") ? server.getResult(uri) : null;
	}

	/**
	 * Runs a fresh single-Get session each time it is called.
	 */
	String get(String uri) throws Exception {
		gets(uri);
		return value(uri);
	}

	/** Registers, through the framework's context, a proxy of the interface as the agent sees it. */
	ServiceRegistration<?> register(final String type, Hashtable<String, Object> props, final InvocationHandler h) throws Exception {
		// Loaded through the agent bundle, so the proxy implements the same Class object the agent
		// looks up in the registry.
		Class<?> c = fw.agent.loadClass(type);
		Object p = Proxy.newProxyInstance(c.getClassLoader(), new Class[] { c }, new InvocationHandler() {
			public Object invoke(Object proxy, Method m, Object[] a) throws Throwable {
				String n = m.getName();
				// equals, hashCode and toString are answered here by identity and type name; every
				// other method goes to h.
				return n.equals("equals") ? proxy == a[0] : n.equals("hashCode") ? System.identityHashCode(proxy) : n.equals("toString") ? type : h.invoke(proxy, m, a);
			}
		});
		// Registered under the type name string; the returned registration is used later for
		// setProperties and unregister.
		return fw.context.registerService(type, p, props);
	}

	/** Calls a method of an OSGi interface (as the agent sees it) on target, chosen by name and argument count. */
	Object api(String type, Object target, String name, Object... args) throws Exception {
		// The first method with a matching name and parameter count wins. Overloads with equal
		// counts are picked in getMethods order.
		for (Method m : fw.agent.loadClass(type).getMethods()) {
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
				return m.invoke(target, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	Object service(String type) {
		return fw.context.getService(fw.context.getServiceReference(type));
	}

	Dictionary<?, ?> configuration(String pid) throws Exception {
		// listConfigurations returns null when no pid matches the filter, so the pid must already
		// exist here.
		Object[] found = (Object[]) api(CM, service(CM), "listConfigurations", "(service.pid=" + pid + ")");
		return (Dictionary<?, ?>) api(CONFIG, found[0], "getProperties");
	}

	static boolean waitFor(Callable<Boolean> condition) throws Exception {
		// Polls up to 200 times, 50 ms apart, about 10 s. The final call alone decides the result,
		// so a condition that turns true at the end still passes.
		for (int i = 0; i < 200 && !condition.call(); i++) {
			Thread.sleep(50);
		}
		return condition.call();
	}

	@Test
	public void configurationsAreMirroredAndEveryServerReplaceReachesTheOwningService() throws Exception {
		agent("").start();
		// Synchronized because updated() arrives on a Configuration Admin thread while the test
		// thread reads the list.
		final List<Dictionary<?, ?>> updates = Collections.synchronizedList(new ArrayList<Dictionary<?, ?>>());
		Hashtable<String, Object> pid = new Hashtable<String, Object>();
		pid.put("service.pid", "test.pid");
		register("org.osgi.service.cm.ManagedService", pid, new InvocationHandler() {
			public Object invoke(Object proxy, Method m, Object[] a) {
				// A null dictionary means no configuration yet and is not recorded, so the list
				// holds only real property sets.
				if (a[0] != null) {
					updates.add((Dictionary<?, ?>) a[0]);
				}
				return null;
			}
		});
		Hashtable<String, Object> values = new Hashtable<String, Object>();
		values.put("name", "alpha");
		values.put("port", 8080);
		values.put("on", true);
		values.put("ratio", 1.5);
		api(CONFIG, api(CM, service(CM), "getConfiguration", "test.pid", null), "update", values);
		// The first delivery to the service must happen before the mirrored nodes are read.
		assertTrue(waitFor(() -> updates.size() > 0));
		gets(CONF + "name", CONF + "port", CONF + "on", CONF + "ratio");
		assertEquals("alpha", value(CONF + "name"));
		assertEquals("8080", value(CONF + "port"));
		assertEquals("true", value(CONF + "on"));
		// The Double 1.5 has no node, so its Get fails and value() yields null.
		assertNull("only String, Integer and Boolean are mirrored", value(CONF + "ratio"));

		// Port is replaced twice; the later 9091 is the one expected to reach the service.
		session("Replace " + CONF + "port int 9090", "---", "Replace " + CONF + "port int 9091", "Replace " + CONF + "name chr beta",
				"Replace " + CONF + "on bool false");
		// Intermediate dictionaries may carry partial changes, so only the last one is checked for
		// all three new values.
		assertTrue(updates.toString(), waitFor(() -> {
			Dictionary<?, ?> last = updates.get(updates.size() - 1);
			return Integer.valueOf(9091).equals(last.get("port")) && "beta".equals(last.get("name")) && Boolean.FALSE.equals(last.get("on"));
		}));

		// After a restart the node still reads 9091, so the replaced value was stored, not just
		// held by the running agent.
		fw.restartAgent();
		assertEquals("9091", get(CONF + "port"));
	}

	@Test
	public void badConfigurationReplaceIsRefusedAndChangesNothing() throws Exception {
		agent("").start();
		Hashtable<String, Object> values = new Hashtable<String, Object>();
		values.put("port", 8080);
		// No ManagedService is registered for bad.pid; only the stored configuration matters.
		api(CONFIG, api(CM, service(CM), "getConfiguration", "bad.pid", null), "update", values);
		fw.restartAgent();
		// "80x" is not an int, and the log is expected to show status 415 for this Replace.
		session("Replace ./OSGi/BundleConfiguration/bad.pid/port int 80x");
		assertTrue(server.getLog().toString(), server.getLog().contains("STATUS Replace ./OSGi/BundleConfiguration/bad.pid/port 415"));
		// The stored value stays the Integer 8080 and the tree still shows it.
		assertEquals(8080, configuration("bad.pid").get("port"));
		assertEquals("8080", get("./OSGi/BundleConfiguration/bad.pid/port"));
	}

	@Test
	public void serverAddsUnderAConfigurationAndAReplaceOfADeletedOneFails() throws Exception {
		agent("").start();
		Hashtable<String, Object> values = new Hashtable<String, Object>();
		values.put("name", "alpha");
		Object config = api(CM, service(CM), "getConfiguration", "add.pid", null);
		api(CONFIG, config, "update", values);
		fw.restartAgent();
		String pid = "./OSGi/BundleConfiguration/add.pid/";
		// "sub" is added as an interior node, "empty" as a leaf with a null value. Both are then
		// read back in the same session.
		session("Add " + pid + "sub node", "Add " + pid + "empty null", "Get " + pid + "sub", "Get " + pid + "empty");
		List<String> log = server.getLog();
		assertTrue("an interior child is added under its pid: " + log, log.contains("STATUS Get " + pid + "sub 200"));
		assertTrue("a leaf without value: " + log, log.contains("STATUS Add " + pid + "empty 200"));
		// A leaf added without a value reads back as the empty string.
		assertEquals("", value(pid + "empty"));
		Hashtable<String, Object> owner = new Hashtable<String, Object>();
		owner.put("service.pid", "add.pid");
		// An owning service now exists for add.pid; it ignores every call.
		register("org.osgi.service.cm.ManagedService", owner, (p, m, a) -> null);
		values.put("empty", "now");
		values.put("name", "gamma");
		api(CONFIG, config, "update", values);
		// Each poll runs a new Get session until the name node shows the updated value.
		assertTrue("a leaf without value does not stop the mirroring", waitFor(() -> "gamma".equals(get(pid + "name"))));

		// Once the configuration is deleted, replacing one of its nodes is expected to give status
		// 404.
		api(CONFIG, config, "delete");
		session("Replace " + pid + "name chr beta");
		assertTrue("nothing is stored: " + server.getLog(), server.getLog().contains("STATUS Replace " + pid + "name 404"));
	}

	@Test
	public void ecuPropertiesFollowTheEcuService() throws Exception {
		// A config entry "ecu.1.Serial" shows up as node ECUs/1/Serial.
		agent("").config.put("ecu.1.Serial", "S-100");
		fw.start();
		assertEquals("S-100", get(ECUS + "1/Serial"));
		final Hashtable<String, String> ecu = new Hashtable<String, String>();
		ecu.put("2/Version", "1.0");
		// Every call returns the same table, keyed "<ecu>/<property>", so changes to it are seen
		// on the next read.
		ServiceRegistration<?> reg = register("com.ibm.pvc.osgiagent.core.ECUService", null, new InvocationHandler() {
			public Object invoke(Object proxy, Method m, Object[] a) {
				return ecu;
			}
		});
		assertEquals("1.0", get(ECUS + "2/Version"));
		ecu.put("2/Version", "1.1");
		// Changing the table alone is not enough. The new value is expected after the
		// registration's properties change, which fires a modified event.
		reg.setProperties(new Hashtable<String, Object>());
		assertEquals("1.1", get(ECUS + "2/Version"));
		reg.unregister();
		// Unregistering drops ECU 2's nodes, so the Get fails and yields null.
		assertNull(get(ECUS + "2/Version"));
	}

	@Test
	public void inventoryServiceNodesAreInTheTree() throws Exception {
		agent("").start();
		// The node mirrors the Bundle-Name header of the platform bundle.
		assertEquals(fw.platform.getHeaders().get("Bundle-Name"), get("./Inventory/Platform/Name"));
	}

	@Test
	public void removedEventListenersOfBothKindsReceiveNoMoreEvents() throws Exception {
		agent("").start();
		final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
		// One handler for both interfaces records the event's class name and message. Both are
		// read reflectively because the event classes belong to the agent.
		InvocationHandler h = new InvocationHandler() {
			public Object invoke(Object proxy, Method m, Object[] a) throws Exception {
				heard.add(a[0].getClass().getName() + " " + a[0].getClass().getMethod("getMessage").invoke(a[0]));
				return null;
			}
		};
		ServiceRegistration<?> pvc = register("com.ibm.pvc.osgiagent.core.EventService", null, h);
		ServiceRegistration<?> deprecated = register("com.ibm.osg.service.osgiagent.EventService", null, h);
		// An empty session still delivers SESSION_STARTED to both listeners.
		session();
		assertTrue(heard.toString(), heard.contains("com.ibm.pvc.osgiagent.core.OSGiEventObject SESSION_STARTED")
				&& heard.contains("com.ibm.osg.service.osgiagent.OSGiEventObject SESSION_STARTED"));
		pvc.unregister();
		deprecated.unregister();
		heard.clear();
		session();
		assertFalse(heard.toString(), heard.toString().contains("SESSION_STARTED"));
	}

	@Test
	public void jdsServicesOfBothNamesAreHandedToTheAgent() throws Exception {
		agent("").start();
		// One reference comes from the platform bundle; the other is registered here under the
		// older interface name.
		ServiceReference<?> platformJds = fw.context.getServiceReference("com.ibm.pvc.osgiagent.core.JDSService");
		ServiceRegistration<?> deprecated = register("com.ibm.osg.service.osgiagent.JDSService", null, null);
		for (ServiceReference<?> ref : new ServiceReference<?>[] { platformJds, deprecated.getReference() }) {
			Bundle[] users = ref.getUsingBundles();
			// The agent bundle must appear among the users of each reference, meaning it fetched
			// both services.
			assertTrue(ref.toString(), users != null && Arrays.asList(users).contains(fw.agent));
		}
	}

	@Test
	public void agentRunsOnceWhileADeviceServiceIsThereAndStartsAgainWhenOneReturns() throws Exception {
		agent("").start();
		ServiceRegistration<?> second = register("com.ibm.pvc.osgiagent.core.DeviceService", null, null);
		// A second device service does not start a second agent; removing it leaves the first
		// agent running.
		assertEquals(1, fw.context.getServiceReferences(AgentFramework.SERVICE, null).length);
		second.unregister();
		assertEquals(1, fw.context.getServiceReferences(AgentFramework.SERVICE, null).length);
		// Stopping the platform bundle removes the remaining device service, and with it the agent
		// service.
		fw.platform.stop();
		assertNull("no device service, no agent", fw.context.getServiceReference(AgentFramework.SERVICE));
		fw.platform.start();
		assertEquals(1, fw.context.getServiceReferences(AgentFramework.SERVICE, null).length);
		assertEquals("Model-7", get("./DevInfo/Mod"));
	}

	@Test
	public void logServicesOfBothNamesLogThroughTheLogService() throws Exception {
		agent("").start();
		String[] names = { "com.ibm.pvc.osgiagent.core.OSGiLogService", "com.ibm.osg.service.osgiagent.OSGiLogService" };
		for (String n : names) {
			// Each log service is called at level 1 with a message naming itself.
			AgentFramework.invoke(service(n), "log", 1, "logged via " + n);
		}
		List<Object> messages = new ArrayList<Object>();
		// Log entries are read through the agent-visible LogReaderService and LogEntry interfaces.
		for (Enumeration<?> e = (Enumeration<?>) api("org.osgi.service.log.LogReaderService", service("org.osgi.service.log.LogReaderService"),
				"getLog"); e.hasMoreElements();) {
			messages.add(api("org.osgi.service.log.LogEntry", e.nextElement(), "getMessage"));
		}
		for (String n : names) {
			assertTrue(messages.toString(), messages.contains("logged via " + n));
		}
	}

	@Test
	public void logSettingsAreReadAndWrittenThroughConfigurationAdmin() throws Exception {
		agent("").start();
		String pid = "com.ibm.osg.service.log.Log";
		// The stored 200 wins over the passed default of 5.
		assertEquals("the new tree's import", 200, fw.call("getConfigPropertiesforLogging", "log.size", 5));
		fw.call("setConfigPropertiesforLogging", "log.size", 321);
		assertEquals(321, configuration(pid).get("log.size"));
		assertEquals(321, fw.call("getConfigPropertiesforLogging", "log.size", 5));
		// An absent key returns the default and also writes it into the configuration.
		assertEquals("an absent key gives the default", 7, fw.call("getConfigPropertiesforLogging", "log.file.level", 7));
		assertEquals("and stores it", 7, configuration(pid).get("log.file.level"));
		for (Bundle b : fw.context.getBundles()) {
			if ("org.apache.felix.log".equals(b.getSymbolicName())) {
				b.stop();
			}
		}
		// With the log bundle stopped, 0 comes back instead of the default 5.
		assertEquals("no LogService", 0, fw.call("getConfigPropertiesforLogging", "log.size", 5));
	}

	@Test
	public void serverReplaceOfPollingEnabledStartsAndStopsPolling() throws Exception {
		// A polling window two hours from now: the thread only sleeps.
		Calendar c = Calendar.getInstance();
		// Minutes since midnight, e.g. 14:30 gives 870.
		int now = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
		// The window runs from now+120 to now+180 minutes, so a started polling thread stays alive
		// but sleeps.
		agent("PollingStart=" + time(now + 120) + "\nPollingEnd=" + time(now + 180) + "\n").start();
		final Class<?> type = fw.agent.loadClass("com.ibm.pvc.internal.osgiagent.core.impl.OSGiAgentPollingThread");
		// A polling thread is found by its exact class among all live threads.
		Callable<Boolean> polling = () -> Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getClass() == type && t.isAlive());
		assertFalse(polling.call());
		session("Replace ./OSGiAgent/PollingEnabled chr true");
		assertEquals(Boolean.TRUE, fw.call("getPollingEnabled"));
		assertTrue(waitFor(polling));
		session("Replace ./OSGiAgent/PollingEnabled chr false");
		assertEquals(Boolean.FALSE, fw.call("getPollingEnabled"));
		assertTrue(waitFor(() -> !polling.call()));
	}

	static String time(int minutes) {
		// Hours wrap past midnight: 1510 minutes gives 1510/60=25, 25%24=1 and 1510%60=10, so
		// "1:10".
		return String.format("%d:%02d", minutes / 60 % 24, minutes % 60);
	}

	@Test
	public void execRunsTheCommandAndKeepsItsExitValueAndOutput() throws Exception {
		agent("").start();
		// echo writes "hello" and a newline to stdout, exits with 0 and leaves stderr empty.
		session("Exec " + EXEC + "exec echo hello", "Get " + EXEC + "exitValue", "Get " + EXEC + "stdout", "Get " + EXEC + "stderr");
		assertTrue(server.getLog().toString(), server.getLog().contains("STATUS Exec " + EXEC + "exec 200"));
		assertEquals("0", value(EXEC + "exitValue"));
		assertEquals("hello\n", value(EXEC + "stdout"));
		assertEquals("", value(EXEC + "stderr"));
	}

	@Test
	public void failingAndUnstartableCommands() throws Exception {
		agent("").start();
		session("Exec " + EXEC + "exec ls /no/such/dir", "---", "Get " + EXEC + "exitValue", "Get " + EXEC + "stdout", "Get " + EXEC + "stderr");
		// The failing command gives a non-zero exit value, empty stdout, and stderr naming the
		// missing path.
		assertFalse(value(EXEC + "exitValue").equals("0"));
		assertEquals("", value(EXEC + "stdout"));
		assertTrue(value(EXEC + "stderr").contains("/no/such/dir"));
		// A command that cannot be started fails the Exec itself, with status 500.
		session("Exec " + EXEC + "exec /no/such/command");
		assertTrue(server.getLog().toString(), server.getLog().contains("STATUS Exec " + EXEC + "exec 500"));
	}
}
