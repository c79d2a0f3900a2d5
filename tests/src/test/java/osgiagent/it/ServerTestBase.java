package osgiagent.it;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import dmserver.DMServer;

/** An agent in Felix whose account dm names a stand-in DM server on 127.0.0.1, and its sessions. */
public abstract class ServerTestBase {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	DMServer server;
	AgentFramework fw;

	@Before
	public void startServer() throws Exception {
		server = new DMServer(0, null);
		server.setScript(Arrays.asList(new String[0]));
		server.start();
	}

	@After
	public void stopAll() throws Exception {
		if (fw != null) {
			fw.stop();
		}
		server.stop();
	}

	/** The agent, not yet started, with first-run settings for the account dm and the given ones. */
	AgentFramework agent(String settings) throws Exception {
		AgentStartTest.write(new File(tmp.getRoot(), "OSGiAgent.properties"), "AccountID=dm\nAddr=" + server.getURL()
				+ "\nUserName=dev\nClientPW=pw\nPollingEnabled=false\nPollOnStartup=false\n" + settings);
		return fw = new AgentFramework(tmp.getRoot());
	}

	/** Runs one session of the given script through connectToManagementServer() and waits for its end. */
	void session(String... script) throws Exception {
		server.clearLog();
		server.queueScript(Arrays.asList(script));
		fw.clearEvents();
		fw.call("connectToManagementServer");
		assertTrue(fw.events.toString(), fw.waitEvent("SESSION_COMPLETE", 20000));
	}

	boolean logged(String line) {
		return server.getLog().contains(line);
	}
}
