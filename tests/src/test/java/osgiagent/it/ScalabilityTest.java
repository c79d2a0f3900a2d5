/*
 * Runs the agent in its multiple-device mode, which is switched on by pointing the MODE system
 * property at a properties file giving the interval, device count, start index and loop count. The
 * first test expects a DevId result from each of two devices, a tree file for each index, polling
 * threads that end after their one loop, and a device tree that still holds its account after a
 * restart. The second test expects the poller to sleep, not spin, outside the polling window.
 * leaveMode clears the property after each test, so later tests start the agent in its normal
 * mode.
 */
package osgiagent.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/** The multiple-agents scalability test mode (J38). */
public class ScalabilityTest extends ServerTestBase {
	static final String MODE = "com.ibm.pvc.osgiagent.core.scalibilityfileloc";

	@After
	public void leaveMode() {
		System.clearProperty(MODE);
	}

	@Test
	public void eachDevicePollsAsItselfOnItsOwnTreeThenStops() throws Exception {
		File settings = new File(tmp.getRoot(), "scalability.properties");
		// Two devices from index 1 give the tree files suffixed _1 and _2 checked below;
		// agent_loops=1 lets the polling threads end.
		AgentStartTest.write(settings, "interval=5\nnumdevices=2\nstartindex=1\nagent_loops=1\n");
		System.setProperty(MODE, settings.getPath());
		server.setScript(Arrays.asList("Get ./DevInfo/DevId"));
		agent("").start();
		assertTrue(server.waitFor("RESULTS ./DevInfo/DevId chr IMEI:47111", 70000));
		assertTrue(server.waitFor("RESULTS ./DevInfo/DevId chr IMEI:47112", 70000));
		assertTrue(new File(tmp.getRoot(), "OSGiAgentTree.bininst_1").exists() && new File(tmp.getRoot(), "OSGiAgentTree.bininst_2").exists());
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// The thread class lives in the agent's class loader, so it is matched by the end of
			// its name.
			if (t.getClass().getName().endsWith("PollingThreadMultiple")) {
				t.join(5000);
				assertFalse(t.isAlive());
			}
		}
		// after a restart each device reads its own tree file again, account included
		fw.restartAgent();
		// Reflection is needed because the class is only reachable through the agent's loader;
		// getTree is static, so invoke takes null as its target.
		Object device = fw.agent.loadClass("com.ibm.pvc.internal.osgiagent.core.multipleagents.OsgiAgentServiceImplMultiple")
				.getMethod("getTree", int.class).invoke(null, 1);
		assertEquals(new Vector(Arrays.asList("dm")), fw.invoke(device, "getAccounts"));
	}

	@Test
	public void intervalUnderAMinuteOutsideTheWindowSleeps() throws Exception {
		File settings = new File(tmp.getRoot(), "scalability.properties");
		AgentStartTest.write(settings, "interval=5\nnumdevices=1\nstartindex=1\n");
		System.setProperty(MODE, settings.getPath());
		Calendar c = Calendar.getInstance();
		int now = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
		// The window opens 120 and closes 180 minutes after the current minute, so the agent
		// starts outside it.
		agent("PollingStart=" + PlatformServicesTest.time(now + 120) + "\nPollingEnd=" + PlatformServicesTest.time(now + 180) + "\n").start();
		ThreadMXBean bean = ManagementFactory.getThreadMXBean();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getClass().getName().endsWith("PollingThreadMultiple")) {
				long cpu = bean.getThreadCpuTime(t.getId());
				Thread.sleep(2000);
				// CPU time is in nanoseconds: 200000000 is 0.2 s of CPU during 2 s of sleep, under
				// a tenth of one core.
				assertTrue("the poller spins", bean.getThreadCpuTime(t.getId()) - cpu < 200000000L);
				// Only the first polling thread found is measured.
				return;
			}
		}
		throw new AssertionError("no polling thread");
	}
}
