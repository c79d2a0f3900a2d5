/*
 * Runs DM sessions against the DMServer from ServerTestBase and checks their effects from two
 * sides. Each test queues a command script, opens a session through connectToManagementServer or
 * an alert-sending call, waits for an event, and then reads the server log and the agent's
 * recorded events. Server log lines take the forms "STATUS command path code" and "RESULTS path
 * format value". The tests cover tree commands with Atomic rollback, persistence of the tree file,
 * refused credentials, an unreachable or untrusted server, required device data, correlated
 * software requests, restarts and automatic sessions.
 */
package osgiagent.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.junit.Test;
import org.osgi.framework.BundleException;


/** DM sessions with the stand-in server (J7, J12-J15, J26-J28). */
public class SessionTest extends ServerTestBase {
	@Test
	public void serverCommandsReachTheTreeAndAreSavedAfterTheSession() throws Exception {
		agent("").start();
		session("Get ./DevInfo/Mod", "Replace ./OSGiAgent/PollingStart chr 3:15", "Add ./SyncML/DMAcc/dm/Extra node",
				"Add ./SyncML/DMAcc/dm/Extra/Note chr hello", "Get ./SyncML/DMAcc/dm/Extra", "Delete ./SyncML/DMAcc/dm/AuthPref",
				"Get ./SyncML/DMAcc/dm/AuthPref", "Exec ./DevInfo/Mod", "Atomic", "Replace ./OSGiAgent/PollingEnd chr 5:00",
				"Add ./DevInfo/Mod chr again", "End", "---", "Get ./OSGiAgent/PollingStart", "Get ./OSGiAgent/PollingEnd");
		assertTrue(logged("RESULTS ./DevInfo/Mod chr Model-7"));
		assertTrue(logged("STATUS Replace ./OSGiAgent/PollingStart 200"));
		assertTrue(logged("STATUS Add ./SyncML/DMAcc/dm/Extra/Note 200"));
		assertTrue(server.getLog().toString(), logged("RESULTS ./SyncML/DMAcc/dm/Extra node Note"));
		assertTrue(logged("STATUS Delete ./SyncML/DMAcc/dm/AuthPref 200"));
		assertTrue(logged("STATUS Get ./SyncML/DMAcc/dm/AuthPref 404"));
		assertTrue("no ACL grants Exec", logged("STATUS Exec ./DevInfo/Mod 425"));
		assertTrue(logged("RESULTS ./OSGiAgent/PollingStart chr 3:15"));
		// Inside the Atomic, the Add of the existing node fails with 418, so the Replace before it
		// is rolled back with 216 and PollingEnd still reads its earlier 02:00.
		assertTrue("a failed Atomic is undone", logged("STATUS Add ./DevInfo/Mod 418") && logged("STATUS Replace ./OSGiAgent/PollingEnd 216")
				&& logged("RESULTS ./OSGiAgent/PollingEnd chr 02:00"));
		List<String> events = fw.events;
		for (String e : new String[] { "SESSION_STARTED", "PACKAGE_SENT", "PACKAGE_RECV", "Add/Delete/Replace", "SESSION_COMPLETE",
				"deprecated SESSION_STARTED", "deprecated SESSION_COMPLETE" }) {
			assertTrue(e + " in " + events, events.contains(e));
		}
		// The value set by the server is also visible through the agent's API.
		assertEquals("3:15", fw.call("getPollingStartTime"));

		// The tree file written after the session, read by another agent
		File copy = tmp.newFolder("copy");
		// The copy folder holds only the tree file and no OSGiAgent.properties, so the new agent
		// can only get 3:15 from the saved tree.
		Files.copy(new File(tmp.getRoot(), "OSGiAgentTree.bin").toPath(), new File(copy, "OSGiAgentTree.bin").toPath());
		// The old framework is stopped before the new one starts; fw then points at the new one,
		// so stopAll stops it.
		fw.stop();
		fw = new AgentFramework(copy).start();
		assertEquals("3:15", fw.call("getPollingStartTime"));
	}

	@Test
	public void refusedCredentialsAndDeadServerAreReported() throws Exception {
		// The server now expects password "other", while the agent's settings send "pw".
		server.setCredentials("dev", "other");
		agent("").start();
		fw.call("connectToManagementServer", "dm");
		assertTrue(fw.events.toString(), fw.waitEvent("SESSION_ABORTED", 20000));
		assertTrue(fw.events.toString(), fw.events.toString().contains("Either the User ID or Password is incorrect."));
		// With the server stopped the second attempt fails on the connection itself, which gives a
		// different message.
		server.stop();
		// Clearing the events keeps the first SESSION_ABORTED from satisfying the next wait.
		fw.clearEvents();
		fw.call("connectToManagementServer", "dm");
		assertTrue(fw.events.toString(), fw.waitEvent("SESSION_ABORTED", 20000));
		assertTrue(fw.events.toString(), fw.events.toString().contains("The server may be down or the server address may be invalid."));
	}

	@Test
	public void sessionThatCannotBeOpenedEndsAborted() throws Exception {
		agent("").start();
		fw.call("updateAccount", "dm", "ConRef", "none");
		fw.clearEvents();
		fw.call("connectToManagementServer");
		assertTrue(fw.events.toString(), fw.waitEvent("SESSION_ABORTED", 20000));
		// Addr is set to the server's URL before an empty session; that session must report
		// nothing to do, not carry over the failed one.
		fw.call("updateAccount", "dm", "Addr", server.getURL());
		session();
		assertTrue("the failure is not counted as work of the next session", fw.events.contains("SESSION_COMPLETE_NOTHING_TO_DO"));
	}

	static File keyStore(File dir, String name) throws Exception {
		File ks = new File(dir, name + ".p12");
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", name, "-keyalg", "RSA",
				"-keystore", ks.getPath(), "-storetype", "PKCS12", "-storepass", "secret", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1")
				.inheritIO().start();
		// A nonzero exit code means the key store was not created.
		assertEquals(0, p.waitFor());
		return ks;
	}

	@Test
	public void httpsAccountTrustsTheServerOfItsKeyringOnly() throws Exception {
		File ks = keyStore(tmp.getRoot(), "server");
		// The server is restarted with the key store so that it serves over TLS with that key.
		server.stop();
		server.setKeyStore(ks, "secret");
		server.start();
		agent("KeyRing=" + ks + "\nKeyRingPassword=secret\n").start();
		session("Get ./DevInfo/Mod");
		assertTrue(server.getLog().toString(), logged("RESULTS ./DevInfo/Mod chr Model-7"));
		// A second, freshly generated key store holds a different key, so the handshake with the
		// server fails.
		fw.call("updateAccount", "dm", "KeyRing", keyStore(tmp.getRoot(), "other").getPath());
		fw.clearEvents();
		fw.call("connectToManagementServer");
		assertTrue(fw.events.toString(), fw.waitEvent("SESSION_ABORTED", 20000));
		assertTrue(fw.events.toString(), fw.events.toString().contains("The server may be down"));
	}

	@Test
	public void sessionNeedsDevIdAndMod() throws Exception {
		agent("");
		// DevId is emptied in the framework config before start, so the agent comes up without it.
		fw.config.put("device.DevId", "");
		fw.start();
		try {
			fw.call("connectToManagementServer");
			fail();
		} catch (BundleException e) {
			assertEquals("1201", e.getMessage());
		}
	}

	@Test
	public void softwareListRequestAndCorrelatedCompletion() throws Exception {
		agent("").start();
		// With NextCorrelater at 100 the next request gets 101 and the installBundle call after it
		// gets 102.
		session("Replace ./OSGi/NextCorrelater chr 100");
		// Queued ahead of time, this script is served to the session that requestSoftwareList
		// opens.
		server.queueScript(Arrays.asList("Add ./OSGi/SWDist/AvailableForLoad/app1 node", "Add ./OSGi/SWDist/AvailableForLoad/app1/Name chr App One",
				"Add ./OSGi/SWDist/AvailableForLoad/app1/Version chr 1.0", "Add ./OSGi/SWDist/AvailableForLoad/app1/Description chr First app",
				"Get ./OSGi/SWDist/EndOfSoftwareList", "Replace ./OSGi/ClientCommandStatus/Code chr 1",
				"Replace ./OSGi/ClientCommandStatus/Message chr list sent", "Replace ./OSGi/Correlater chr 101"));
		fw.clearEvents();
		assertEquals("101", fw.call("requestSoftwareList", "dm"));
		assertTrue(fw.events.toString(), fw.waitEvent("SESSION_COMPLETE", 20000));
		assertTrue(server.getLog().toString(), logged("ALERT 1224 RequestSoftwareList") && logged("ALERT 1224 101"));
		assertTrue(fw.events.contains("END_OF_SOFTWARE_SELECTION_LIST"));
		Hashtable list = (Hashtable) fw.call("getSoftwareList");
		assertEquals("App One:1.0 - First app", list.get("app1"));
		// The current and deprecated CORRELATER events must each carry the same correlater, code
		// and message.
		int pvc = fw.events.indexOf("CORRELATER"), deprecated = fw.events.indexOf("deprecated CORRELATER");
		assertTrue(fw.events.toString(), pvc >= 0 && deprecated >= 0);
		for (int i : new int[] { pvc, deprecated }) {
			Object e = fw.eventObjects.get(i);
			assertEquals("101", AgentFramework.invoke(e, "getCorrelater"));
			assertEquals("1", AgentFramework.invoke(e, "getStatusCode"));
			assertEquals("list sent", AgentFramework.invoke(e, "getStatusMessage"));
		}

		server.clearLog();
		fw.clearEvents();
		assertEquals("102", fw.call("installBundle", "dm", "Tool Bundle"));
		assertTrue(fw.waitEvent("SESSION_COMPLETE", 20000));
		fw.clearEvents();
		fw.call("requestEdgeletApplicationList", "dm");
		assertTrue(fw.waitEvent("SESSION_COMPLETE", 20000));
		List<String> alerts = new java.util.ArrayList<String>();
		for (String l : server.getLog()) {
			if (l.startsWith("ALERT 1224")) {
				// "ALERT 1224 " is 11 characters (5 + 1 + 4 + 1), so substring(11) keeps only the
				// alert's data.
				alerts.add(l.substring(11));
			}
		}
		// installBundle sends the bundle name and its correlater 102 as separate entries; the
		// edgelet list request carries no correlater.
		assertEquals(Arrays.asList("RequestSoftware", "Tool Bundle", "102", "RequestEdgeletApplicationList"), alerts);
	}

	@Test
	public void correlaterAfterRestartStillRaisesItsEvent() throws Exception {
		agent("").start();
		// The restart comes before the session, so the correlater event must come from the
		// restarted agent.
		fw.restartAgent();
		session("Replace ./OSGi/ClientCommandStatus/Code chr 4", "Replace ./OSGi/Correlater chr 77", "Replace ./OSGi/Correlater int x7");
		assertTrue(fw.events.toString(), fw.events.contains("CORRELATER"));
		assertTrue("a non-integer int value is refused", logged("STATUS Replace ./OSGi/Correlater 415"));
	}

	@Test
	public void pollOnStartupRunsOneSession() throws Exception {
		agent("PollOnStartup=true\n").start();
		assertTrue(fw.events.toString(), fw.waitEvent("SESSION_COMPLETE", 20000));
	}

	@Test
	public void pollingEnabledStartsSessionsByItself() throws Exception {
		agent("PollingEnabled=true\nPollingInterval=00:01\nPollingStart=00:00\nPollingEnd=00:00\n").start();
		// The wait of 90 s leaves room for at least one full one-minute polling interval.
		assertTrue(fw.events.toString(), fw.waitEvent("SESSION_COMPLETE", 90000));
	}
}
