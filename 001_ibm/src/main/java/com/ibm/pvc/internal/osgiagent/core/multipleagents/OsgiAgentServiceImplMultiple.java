package com.ibm.pvc.internal.osgiagent.core.multipleagents;

import com.ibm.osg.service.osgiagentimpl.OSGiAgentServiceImpl;
import com.ibm.pvc.internal.osgiagent.core.impl.OSGiAgentConstants;

import java.io.File;
import java.util.Vector;

/**
 * The agent of the scalability test mode, chosen by the activator when the scalability file
 * named by the system property exists. Each simulated device keeps its own DefaultDataMultiple.
 */
public class OsgiAgentServiceImplMultiple extends OSGiAgentServiceImpl {

	protected static Vector instances = new Vector();

	public static boolean isThisScalibilityTest() {
		String loc = System.getProperty(OSGiAgentConstants.SCALIBILITYFILE_LOC);
		return loc != null && new File(loc).exists();
	}

	public static DefaultDataMultiple getTree(int instanceNumber) {
		return (DefaultDataMultiple) instances.elementAt(instanceNumber);
	}
}
