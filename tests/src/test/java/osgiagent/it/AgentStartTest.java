/*
 * Checks the agent's life cycle and the settings it keeps, each test in a fresh temporary folder
 * that holds the tree file and the framework cache. Tests that need a first-run import write
 * OSGiAgent.properties before start(). Settings are changed through the service, the agent bundle
 * is restarted, and the same getters must then return the changed values read back from the stored
 * tree. showTree() captures the agent's tree dump from System.out so tests can search it; the
 * @After method stops the whole framework.
 */
package osgiagent.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The agent's start, stop, persistence and service settings (J1-J3, J10b, J11, J27, J29, J30, J32, J33, J37). */
public class AgentStartTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Assigned by each test, so a test fails in its own body if start() throws.
	 */
	AgentFramework fw;

	@After
	public void stop() throws Exception {
		fw.stop();
	}

	static void write(File f, String text) throws Exception {
		// Writes the text as UTF-8, replacing any file already there.
		Files.write(f.toPath(), text.getBytes("UTF-8"));
	}

	@Test
	public void startRegistersServicesAndStopUnregistersThem() throws Exception {
		fw = new AgentFramework(tmp.getRoot()).start();
		String[] names = { "com.ibm.pvc.osgiagent.core.OSGiAgentService", "com.ibm.osg.service.osgiagent.OSGiAgentService",
				"com.ibm.pvc.osgiagent.core.OSGiLogService", "com.ibm.osg.service.osgiagent.OSGiLogService" };
		for (String n : names) {
			// The service is registered under both the current and the older interface names, and
			// so is the log service.
			assertNotNull(n, fw.context.getServiceReference(n));
		}
		// The tree file is written at start even when no setting was made.
		assertTrue(new File(tmp.getRoot(), "OSGiAgentTree.bin").exists());
		// Stopping just the agent bundle must unregister all four names while the framework keeps
		// running.
		fw.agent.stop();
		for (String n : names) {
			assertNull(n, fw.context.getServiceReference(n));
		}
	}

	@Test
	public void firstRunImportAndServiceSettingsAreKeptAcrossRestart() throws Exception {
		File props = new File(tmp.getRoot(), "OSGiAgent.properties");
		// Keys read by the first-run import; PollingInterval uses the hh:mm form and
		// PollingEnabled=false is expected below as agent STATE "false".
		write(props, "AccountID=acct1\nAddr=http://127.0.0.1:9/dm\nUserName=dev\nClientPW=pw\nPollingInterval=01:30\n"
				+ "PollingEnabled=false\nPollOnStartup=false\nConnectionTimeout=20\n");
		fw = new AgentFramework(tmp.getRoot()).start();
		assertFalse("the import deletes the file", props.exists());
		assertEquals("acct1", fw.call("getDefaultAccountID"));
		assertEquals("http://127.0.0.1:9/dm", ((Hashtable) fw.call("getAccountInfo", "acct1")).get("Addr"));
		assertEquals("dev", ((Hashtable) fw.call("getAccountInfo", "acct1")).get("UserName"));
		assertEquals("01:30", fw.call("getPollingInterval"));
		assertEquals("IMEI:4711", ((Hashtable) fw.call("getDeviceInfo")).get("DevId"));
		assertEquals("false", ((Hashtable) fw.call("getAgentStatus")).get("STATE"));

		Hashtable acct = new Hashtable();
		acct.put("Addr", "http://127.0.0.1:10/");
		acct.put("UserName", "other");
		fw.call("addAccount", "acct2", acct);
		// updateAccount changes one key of an account already added.
		fw.call("updateAccount", "acct2", "ClientPW", "secret2");
		fw.call("setDefaultAccountID", "acct2");
		assertTrue((Boolean) fw.call("setPollingInterval", "02:15"));
		// A value under 60 seconds is refused, and the seconds value read back afterwards is "60".
		assertFalse("under 60 seconds is refused", (Boolean) fw.call("setPollingIntervalSeconds", "30"));
		assertEquals("60", fw.call("getPollingIntervalSeconds"));
		assertTrue((Boolean) fw.call("setPollingStartTime", "1:05"));
		// Times need an h:mm form with a colon: "1:05" with a one-digit hour is accepted, "2305"
		// is not.
		assertFalse("a badly formed time is refused", (Boolean) fw.call("setPollingEndTime", "2305"));
		assertTrue((Boolean) fw.call("setPollingEndTime", "23:05"));
		assertTrue((Boolean) fw.call("setPollOnStartup", Boolean.TRUE));
		fw.call("setPollingEnabled", Boolean.FALSE);
		File temp = new File(tmp.getRoot(), "downloads");
		// Setting the temporary folder creates the directory, as the next assert checks.
		assertTrue((Boolean) fw.call("setTempFileLoc", temp.getPath()));
		assertTrue(temp.isDirectory());
		// Passed as an Integer, which fits the int parameter through AgentFramework.fits.
		fw.call("setConnectionTimeout", 42);

		// Everything asserted after this is read back from the stored tree by the restarted agent.
		fw.restartAgent();
		Vector accounts = (Vector) fw.call("getAccounts");
		assertTrue(accounts.toString(), accounts.contains("acct1") && accounts.contains("acct2"));
		assertEquals("acct2", fw.call("getDefaultAccountID"));
		Hashtable info = (Hashtable) fw.call("getAccountInfo", "acct2");
		assertEquals("http://127.0.0.1:10/", info.get("Addr"));
		assertEquals("secret2", info.get("ClientPW"));
		assertEquals("02:15", fw.call("getPollingInterval"));
		assertEquals("1:05", fw.call("getPollingStartTime"));
		assertEquals("23:05", fw.call("getPollingEndTime"));
		assertEquals(Boolean.TRUE, fw.call("getPollOnStartup"));
		assertEquals(temp.getPath(), fw.call("getTempFileLoc"));
		// The timeout set through the service appears in the tree dump under ./DevDetail.
		assertTrue(showTree().contains("./DevDetail/ConnectionTimeout : 42"));

		fw.call("deleteAccount", "acct1");
		assertFalse(((Vector) fw.call("getAccounts")).contains("acct1"));
	}

	@Test
	public void zeroPollingIntervalFromPropertiesCanBeChangedLater() throws Exception {
		// A zero interval in the import must leave polling disabled, while both enabling and a
		// later interval are still accepted.
		write(new File(tmp.getRoot(), "OSGiAgent.properties"), "AccountID=acct1\nAddr=http://127.0.0.1:9/dm\nPollingInterval=0\n"
				+ "PollOnStartup=false\n");
		fw = new AgentFramework(tmp.getRoot()).start();
		assertEquals(Boolean.FALSE, fw.call("getPollingEnabled"));
		assertTrue((Boolean) fw.call("setPollingEnabled", Boolean.TRUE));
		assertEquals(Boolean.TRUE, fw.call("getPollingEnabled"));
		assertTrue((Boolean) fw.call("setPollingInterval", "01:00"));
		assertEquals("01:00", fw.call("getPollingInterval"));
	}

	@Test
	public void accountAddedWithoutAddressIsKeptWithLaterChanges() throws Exception {
		fw = new AgentFramework(tmp.getRoot()).start();
		Hashtable acct = new Hashtable();
		acct.put("Addr", "https://127.0.0.1:12/");
		// An https address gives the account ConRef ./OSGiAgent/HTTPSTransport; the second
		// addAccount for the same id carries only UserName, and both values must survive the
		// restart.
		fw.call("addAccount", "secure", acct);
		Hashtable names = new Hashtable();
		names.put("UserName", "dev2");
		fw.call("addAccount", "secure", names);
		// An account with no Addr at all can still be stored, made the default and read back after
		// a restart.
		fw.call("addAccount", "noaddr", names);
		fw.call("setDefaultAccountID", "noaddr");
		fw.restartAgent();
		assertEquals("noaddr", fw.call("getDefaultAccountID"));
		assertEquals("dev2", ((Hashtable) fw.call("getAccountInfo", "noaddr")).get("UserName"));
		Hashtable info = (Hashtable) fw.call("getAccountInfo", "secure");
		assertEquals("dev2", info.get("UserName"));
		assertEquals("./OSGiAgent/HTTPSTransport", info.get("ConRef"));
	}

	@Test
	public void damagedTreeFileFallsBackToBackup() throws Exception {
		fw = new AgentFramework(tmp.getRoot()).start();
		Hashtable acct = new Hashtable();
		acct.put("Addr", "http://127.0.0.1:11/");
		fw.call("addAccount", "kept", acct);
		// The agent is stopped before the tree file is overwritten with junk, so it cannot write
		// the file in between; after the start, the account added before must still be listed.
		fw.agent.stop();
		FileOutputStream out = new FileOutputStream(new File(tmp.getRoot(), "OSGiAgentTree.bin"));
		out.write("not a tree".getBytes());
		out.close();
		fw.agent.start();
		fw.waitForService();
		assertTrue(((Vector) fw.call("getAccounts")).contains("kept"));
	}

	@Test
	public void showTreePrintsEveryNode() throws Exception {
		fw = new AgentFramework(tmp.getRoot()).start();
		String tree = showTree();
		// The dump prints each node as "uri : value".
		assertTrue(tree, tree.contains("./DevInfo/DevId : IMEI:4711"));
		assertTrue(tree, tree.contains("./OSGiAgent/PollingEnabled"));
		assertTrue(tree, tree.contains("./OSGi/SWDist"));
	}

	String showTree() throws Exception {
		// System.out is swapped for the duration of the call and restored in finally even if the
		// call throws; as the stream is JVM-wide, output from other threads during the call is
		// captured too.
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			fw.call("showTree");
		} finally {
			System.setOut(old);
		}
		// Decoded with the platform default charset.
		return buf.toString();
	}
}
