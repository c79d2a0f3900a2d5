/*
 * Boots an OSGi framework in a folder of its own, installs four bundles from the bundles directory
 * and gives tests a reflective handle on the agent and a record of its events. start() points the
 * agent at the folder through system properties before anything runs. It installs every bundle
 * before starting any, registers one proxy listener per EventService flavour, then polls until the
 * agent's service appears. call() and invoke() pick a public method by name, argument count and
 * argument types. The events and eventObjects lists are filled together and cleared together,
 * always under the events lock, so their entries stay paired by index.
 */
package osgiagent.it;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.felix.framework.FrameworkFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;

/**
 * Starts the agent bundle as a device does: a Felix framework with Configuration Admin, Felix Log,
 * the stand-in platform bundle and the agent, in a folder of its own that holds the tree file and
 * OSGiAgent.properties. The agent's service is called by reflection, since its classes live in the
 * bundle's class loader; listeners of both EventService interfaces record every event.
 */
public class AgentFramework {
	/**
	 * Looked up by name, because the interface class lives in the agent bundle's loader and not in
	 * the test's.
	 */
	static final String SERVICE = "com.ibm.pvc.osgiagent.core.OSGiAgentService";
	/**
	 * Taken from the bundles.dir system property, else target/bundles relative to the working
	 * directory; start() expects "<name>.jar" files here.
	 */
	static final File BUNDLES = new File(System.getProperty("bundles.dir", "target/bundles"));

	final File dir;
	/**
	 * Framework launch properties; start() copies the map, so a test may change entries before
	 * start() but not after; the tests expect DevId from here in getDeviceInfo.
	 */
	final Map<String, String> config = new HashMap<String, String>();
	Framework framework;
	BundleContext context;
	Bundle agent, platform;
	/**
	 * One string per callback, prefixed with "deprecated " for the older interface; eventObjects
	 * holds the event objects at the same indexes.
	 */
	final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	final List<Object> eventObjects = Collections.synchronizedList(new ArrayList<Object>());

	AgentFramework(File dir) {
		this.dir = dir;
		config.put("device.DevId", "IMEI:4711");
		config.put("device.Man", "Acme");
		config.put("device.Mod", "Model-7");
		config.put("device.DevTyp", "gateway");
		config.put("device.Lang", "en");
	}

	AgentFramework start() throws Exception {
		// Set before the framework starts so the agent finds its tree file and properties file in
		// dir; these are JVM-wide, so the last start() wins.
		System.setProperty("com.ibm.pvc.osgiagent.core.TreeBinPath", dir.getPath());
		System.setProperty("com.ibm.pvc.osgiagent.core.propertiesfileloc", dir.getPath());
		Map<String, String> c = new HashMap<String, String>(config);
		c.put("org.osgi.framework.storage", new File(dir, "felix-cache").getPath());
		// onFirstInit wipes the cache folder when the framework first initialises, so no bundle
		// state from an earlier run is reused.
		c.put("org.osgi.framework.storage.clean", "onFirstInit");
		framework = new FrameworkFactory().newFramework(c);
		framework.start();
		context = framework.getBundleContext();
		List<Bundle> all = new ArrayList<Bundle>();
		// The order fixes the indexes used below: 2 is the platform bundle, 3 the agent; all four
		// are installed before any starts, so each can resolve against the others.
		for (String name : new String[] { "org.apache.felix.configadmin", "org.apache.felix.log", "platform-stub", "osgiagent" }) {
			all.add(context.installBundle(new File(BUNDLES, name + ".jar").toURI().toString()));
		}
		platform = all.get(2);
		agent = all.get(3);
		for (Bundle b : all) {
			b.start();
		}
		// Listeners are registered only after the agent has started, since their types are loaded
		// from its bundle; events sent before this point are not recorded.
		listen("com.ibm.pvc.osgiagent.core.EventService");
		listen("com.ibm.osg.service.osgiagent.EventService");
		waitForService();
		return this;
	}

	/** Registers a listener of the given EventService interface that records each message. */
	Object listen(String eventService) throws Exception {
		// Loading through the agent bundle makes the proxy implement the same Class object the
		// agent looks up.
		Class<?> type = agent.loadClass(eventService);
		final String flavour = eventService.startsWith("com.ibm.pvc") ? "" : "deprecated ";
		Object listener = Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type }, new InvocationHandler() {
			public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
				if (m.getName().equals("eventCallBack")) {
					synchronized (events) {
						eventObjects.add(args[0]);
						// The message is read reflectively, as the event's class is not visible to
						// the test; the lock keeps both lists paired.
						events.add(flavour + args[0].getClass().getMethod("getMessage").invoke(args[0]));
					}
					return null;
				}
				// The proxy answers hashCode and equals by identity and returns a fixed string for
				// every other call, such as toString.
				return m.getName().equals("hashCode") ? System.identityHashCode(proxy) : m.getName().equals("equals") ? proxy == args[0] : "listener";
			}
		});
		context.registerService(eventService, listener, null);
		return listener;
	}

	Object waitForService() throws Exception {
		// 200 tries of 50 ms give the agent about ten seconds to register its service.
		for (int i = 0; i < 200; i++) {
			ServiceReference<?> ref = context.getServiceReference(SERVICE);
			if (ref != null) {
				return context.getService(ref);
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no " + SERVICE);
	}

	Object service() throws Exception {
		ServiceReference<?> ref = context.getServiceReference(SERVICE);
		// Null while the agent is stopped; call() needs the service registered.
		return ref == null ? null : context.getService(ref);
	}

	/** Calls a public method of the agent's service, chosen by name and argument count. */
	Object call(String name, Object... args) throws Exception {
		return invoke(service(), name, args);
	}

	static Object invoke(Object target, String name, Object... args) throws Exception {
		for (Method m : target.getClass().getMethods()) {
			// The first public method whose name, argument count and argument types all fit is
			// called.
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length && fits(m.getParameterTypes(), args)) {
				try {
					return m.invoke(target, args);
				} catch (java.lang.reflect.InvocationTargetException e) {
					// Unwraps the reflective wrapper so the test sees the agent's own exception.
					throw (Exception) e.getCause();
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	private static boolean fits(Class<?>[] types, Object[] args) {
		for (int i = 0; i < types.length; i++) {
			// Primitive parameters are checked against a wrapper: int as Integer, boolean as
			// Boolean, any other primitive as Long; for example setConnectionTimeout(42) passes an
			// Integer that fits an int parameter. A null argument fits any type.
			Class<?> t = types[i].isPrimitive() ? (types[i] == int.class ? Integer.class : types[i] == boolean.class ? Boolean.class : Long.class) : types[i];
			if (args[i] != null && !t.isInstance(args[i])) {
				return false;
			}
		}
		return true;
	}

	/** Stops and starts the agent bundle, as a device update or restart does. */
	void restartAgent() throws Exception {
		// Only the agent bundle is cycled; the framework and its other bundles keep running, and
		// the method returns once the service is registered again.
		agent.stop();
		agent.start();
		waitForService();
	}

	void clearEvents() {
		synchronized (events) {
			events.clear();
			eventObjects.clear();
		}
	}

	/**
	 * Polls every 50 ms until a recorded event starts with prefix or millis have passed; the list
	 * is scanned at least once even for a zero timeout, and older-interface events need the
	 * "deprecated " prefix.
	 */
	boolean waitEvent(String prefix, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		do {
			synchronized (events) {
				for (String e : events) {
					if (e.startsWith(prefix)) {
						return true;
					}
				}
			}
			Thread.sleep(50);
		} while (System.currentTimeMillis() < end);
		return false;
	}

	void stop() throws Exception {
		// Framework is null when start() failed before creating it; the stop waits at most ten
		// seconds.
		if (framework != null) {
			framework.stop();
			framework.waitForStop(10000);
		}
	}
}
