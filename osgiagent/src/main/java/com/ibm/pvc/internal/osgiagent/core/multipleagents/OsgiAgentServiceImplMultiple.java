/*
 * Runs the agent in scalability mode alongside a set of simulated devices. start reads its
 * settings from the scalability file, then creates and starts one DefaultDataMultiple per device.
 * It then starts the parent agent, and after that gives each device tree an OSGi subtree if it is
 * missing, an AgentMultiple and a polling thread. The static instances list lets getTree(i) reach
 * device data by position from elsewhere. stop undoes all of this in reverse: it halts the
 * threads, detaches and stops each device's data, and then stops the parent.
 */
package com.ibm.pvc.internal.osgiagent.core.multipleagents;

import com.ibm.osg.service.osgiagentimpl.OSGiAgentServiceImpl;
import com.ibm.pvc.internal.osgiagent.core.impl.OSGiAgentBundleActivator;
import com.ibm.pvc.internal.osgiagent.core.impl.OSGiAgentConstants;
import com.ibm.pvc.osgiagent.core.impl.LogTracker;
import com.ibm.syncml4j.dm.Tree;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.Vector;

/**
 * The agent of the scalability test mode, chosen by the activator when the scalability file
 * named by the system property exists. Besides the agent itself it runs numdevices simulated
 * devices, each with its own DefaultDataMultiple (tree file and DevId suffixed with its index),
 * AgentMultiple and polling thread.
 */
public class OsgiAgentServiceImplMultiple extends OSGiAgentServiceImpl {

	/**
	 * Static, so every instance and every caller of getTree shares it; position i holds device i
	 * counted from 0, not the startIndex-based name.
	 */
	protected static Vector instances = new Vector();
	private Vector pollingThreads = new Vector();
	private LogTracker log = OSGiAgentBundleActivator.log;

	public static boolean isThisScalibilityTest() {
		String loc = System.getProperty(OSGiAgentConstants.SCALIBILITYFILE_LOC);
		return loc != null && new File(loc).exists();
	}

	/**
	 * The index is the list position, so the first device is 0 whatever startIndex was; a position
	 * past the end makes Vector.elementAt throw.
	 */
	public static DefaultDataMultiple getTree(int instanceNumber) {
		return (DefaultDataMultiple) instances.elementAt(instanceNumber);
	}

	/**
	 * The devices read their trees first: the first run of each imports the properties file,
	 * which the agent's own start then deletes.
	 */
	public void start() {
		log.log(LogTracker.DEBUG, "ENTRY");
		// If the file cannot be read, settings stays empty and every value below takes its
		// default: interval 0, one device, start index 0, no stagger and agentLoops -1.
		Properties settings = new Properties();
		try {
			FileInputStream in = new FileInputStream(System.getProperty(OSGiAgentConstants.SCALIBILITYFILE_LOC));
			settings.load(in);
			in.close();
		} catch (IOException e) {
			log.log(LogTracker.ERROR, "Cannot read the scalability file: " + e);
		}
		log.log(LogTracker.INFO, "Scalability settings: " + settings);
		// A value that is not a number makes parseInt throw, which ends start before any device
		// has been created.
		int interval = Integer.parseInt(settings.getProperty(OSGiAgentConstants.keyScalibilityInterval, "0").trim());
		int numDevices = Integer.parseInt(settings.getProperty(OSGiAgentConstants.keyScalibilityNumdevices, "1").trim());
		int startIndex = Integer.parseInt(settings.getProperty(OSGiAgentConstants.keyScalibilityStartIndex, "0").trim());
		int staggerStartup = Integer.parseInt(settings.getProperty(OSGiAgentConstants.keyScalibilityStaggerStartup, "0").trim());
		int agentLoops = Integer.parseInt(settings.getProperty(OSGiAgentConstants.keyScalibilityAgentLoops, "-1").trim());

		for (int i = 0; i < numDevices; i++) {
			// Devices are named from startIndex upward; with startIndex 100 and 3 devices the
			// names are "100", "101" and "102", at list positions 0, 1 and 2.
			DefaultDataMultiple ddm = new DefaultDataMultiple(this, String.valueOf(startIndex + i));
			ddm.start();
			instances.addElement(ddm);
		}
		super.start();
		for (int i = 0; i < numDevices; i++) {
			DefaultDataMultiple ddm = getTree(i);
			Tree tree = ddm.getTree();
			// The subtree is built only when the node is absent, so a tree restored from an
			// earlier run keeps its existing OSGi nodes.
			if (tree.getNode(OSGiAgentConstants.syncml_OSGI_nodename) == null) {
				OSGiForMultiple osgi = new OSGiForMultiple(tree);
				osgi.setModel(new OSGiModelMultiple(i));
				osgi.subTree();
			}
			AgentMultiple agent = new AgentMultiple(tree, i);
			agent.setAccountID(ddm.getDefaultAccountID());
			OSGiAgentPollingThreadMultiple thread = new OSGiAgentPollingThreadMultiple(agent, interval, this, staggerStartup, agentLoops);
			thread.start();
			pollingThreads.addElement(thread);
			// The tree is attached only after its polling thread is running.
			tree.attach(ddm);
		}
		log.log(LogTracker.DEBUG, "EXIT");
	}

	public void stop() {
		log.log(LogTracker.DEBUG, "ENTRY");
		// Threads are stopped before the trees are detached, so no poll runs against a tree that
		// is being torn down.
		for (int i = 0; i < pollingThreads.size(); i++) {
			((OSGiAgentPollingThreadMultiple) pollingThreads.elementAt(i)).stopit();
		}
		pollingThreads.removeAllElements();
		for (int i = 0; i < instances.size(); i++) {
			DefaultDataMultiple ddm = getTree(i);
			ddm.getTree().detach(ddm);
			ddm.stop();
		}
		// Emptying the shared list lets a later start begin again at position 0.
		instances.removeAllElements();
		super.stop();
		log.log(LogTracker.DEBUG, "EXIT");
	}
}
