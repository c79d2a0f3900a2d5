/*
 * Builds the OSGi management subtree under the root of the shared device-management tree: bundle
 * control, software distribution, inventory, correlater and client command status nodes. Create an
 * instance after the shared tree exists, call setModel, then call subTree. Leaf fields built from
 * the model pair each node with an OSGiAgentConstants key. The custom interior and leaf classes
 * (AgentInterior, ServicesInterior, PackagesInterior, OSGiBundlesInterior, AgentInterior2,
 * CorrelaterLeaf) get null ACL and property arguments. The plain nodes share the one ACL and
 * DFProperty created in subTree.
 */
package com.ibm.osg.service.osgiagentimpl;

import com.ibm.syncml4j.dm.AccessControlList;
import com.ibm.syncml4j.dm.DFProperty;
import com.ibm.syncml4j.dm.Interior;
import com.ibm.syncml4j.dm.Leaf;
import com.ibm.syncml4j.dm.Tree;
import com.ibm.syncml4j.dm.custom.LeafField;

import java.util.Random;

public class OSGi {
	/**
	 * Every node that subTree creates hangs from this tree's root, so all of them are added to the
	 * shared tree rather than to a private copy.
	 */
	private Tree fTree = null;
	/**
	 * Handed to each LeafField as it is built, so it must be set before subTree runs. If setModel
	 * is never called, every LeafField is built with a null model.
	 */
	private OSGiModel osgiModel = null;
    private LogTracker log = OSGiAgentBundleActivator.log;

	public OSGi() {
		// Reads the static tree reference once, at construction time. If
		// OSGiAgentServiceImpl.fTree is still null at that moment, the later call fTree.getRoot()
		// in subTree throws NullPointerException.
		fTree = OSGiAgentServiceImpl.fTree;
	}

	/**
	 * Replacing the model after subTree has run does not affect leaves that were already built,
	 * because each leaf received the earlier reference.
	 */
	public void setModel(OSGiModel model){
		osgiModel=model;
	}

	public void subTree() {
		log.log(log.DEBUG, "ENTRY");
		Interior interior;
        // A single ACL with allowAll applied for each of 0 through 4 (called in the order 0, 3, 4,
        // 1, 2). The plain Interior and LeafField nodes share this ACL. The custom node classes
        // and the ClientCommandStatus nodes receive null instead.
        AccessControlList acl = new AccessControlList();
        acl.allowAll(0);
        acl.allowAll(3);
        acl.allowAll(4);
        acl.allowAll(1);
        acl.allowAll(2);

		// One property object is shared by every node that is given a non-null property, rather
		// than each node getting its own.
		DFProperty dfProperty = new DFProperty();

		//OSGi Node
		Interior osgi = new Interior(fTree.getRoot(), acl, dfProperty, "OSGi", "My OSGi", OSGiAgentConstants.textplain, null);

		//OSGi.BundleControl Node
		Interior bundleControl = new Interior(osgi, acl, dfProperty, "BundleControl", "My BundleControl", OSGiAgentConstants.textplain, null);

		//OSGi.BundleControl.Step Node
		new Interior(bundleControl, acl, dfProperty, "Step", "My Step", OSGiAgentConstants.textplain, null);

		//OSGi.BundleControl.Results Node
		interior = new Interior(bundleControl, acl, dfProperty, "Results", "My OSGi BundleControl Results", OSGiAgentConstants.textplain, null);

		//OSGi.BundleControl.Results.Status Node
		interior = new Interior(interior, acl, dfProperty, "Status", "My OSGi BundleControl Results Status", OSGiAgentConstants.textplain, null);

		//OSGi.BundleControl.Results.Status.Code Node
		new LeafField(interior, acl, dfProperty, "Code", "My Code", OSGiAgentConstants.textplain, 0, "0", osgiModel, OSGiAgentConstants.BUNDLE_CONTROL, null);
		//OSGi.BundleControl.Results.Status.Message Node
		new LeafField(interior, acl, dfProperty, "Message", "My Message", OSGiAgentConstants.textplain, 0, "0", osgiModel, OSGiAgentConstants.STATUS_MESSAGE, null);

		//OSGi.SWDist (Software Distribution) Node
		AgentInterior agentInterior = new AgentInterior(osgi, null, null, "SWDist", "My SWDist", OSGiAgentConstants.textplain, null);

		//OSGi.SWDist (Software Distribution).Has Node
		Interior interiorHas = new Interior(agentInterior, acl, dfProperty, "Has", "My Has", OSGiAgentConstants.textplain, null);

		//OSGi.SWDist (Software Distribution).Has.Services Node
		new ServicesInterior(interiorHas, null, null, "Services", "My Services", OSGiAgentConstants.textplain, null);

		//OSGi.SWDist (Software Distribution).Has.Packages Node
		new PackagesInterior(interiorHas, null, null, "Packages", "My Packages", OSGiAgentConstants.textplain, null);

		//OSGi.SWDist (Software Distribution).Has.Resources Node
		new Interior(interiorHas, acl, dfProperty, "Resources", "My Resources", OSGiAgentConstants.textplain, null);

		//OSGi.SWDist (Software Distribution).Results Node
		Interior interiorResults = new Interior(agentInterior, acl, dfProperty, "Results", "My Results", OSGiAgentConstants.textplain, null);

		//OSGi.SWDist (Software Distribution).Results.Status Node
		Interior interiorStatus = new Interior(interiorResults, acl, dfProperty, "Status", "My Status", OSGiAgentConstants.textplain, null);

		//OSGi.Inv Node
		Interior interiorInv = new Interior(osgi, acl, dfProperty, "Inv", "My Inv", OSGiAgentConstants.textplain, null);

		//OSGi.Inv.SW Node
		Interior interiorSoftware = new Interior(interiorInv, acl, dfProperty, "SW", "My SW", OSGiAgentConstants.textplain, null);

		//OSGi.Inv.SW.OsgiBundles Node
		new OSGiBundlesInterior(interiorSoftware, null, null, "OsgiBundles", "My OsgiBundles", OSGiAgentConstants.textplain, null);

		//OSGi.Inv.HW Node
		Interior interiorHW = new Interior(interiorInv, acl, dfProperty, "HW", "My HW", OSGiAgentConstants.textplain, null);

		//OSGi.Inv.HW.ECUs Node
		new Interior(interiorHW, acl, dfProperty, "ECUs", "My ECUs", OSGiAgentConstants.textplain, null);

		//OSGi.SW Dist AvailableForLoad Node
		new AgentInterior2(agentInterior, null, null, "AvailableForLoad", "My AvailableForLoad", OSGiAgentConstants.textplain, null);

		//OSGi.SW Dist UpdateResourceInformation Node
		//Leaf Field
		new LeafField(agentInterior, acl, dfProperty, "UpdateResourceInformation", "My Update Resource Information", OSGiAgentConstants.textplain, 0, "0", osgiModel, OSGiAgentConstants.UPDATE_RESOURCE_INFORMATION, null);

		//OSGi.SW Dist EndOfSoftwareList Node
		//Leaf Field
		new LeafField(agentInterior, acl, dfProperty, "EndOfSoftwareList", "My EndOfSoftwareList", OSGiAgentConstants.textplain, 0, "0", osgiModel, OSGiAgentConstants.END_OF_SOFTWARE_SELECTION_LIST, null);
		//OSGi.SW Dist LoadSoftwarePackageURLs Node
		//Leaf Field
		new LeafField(agentInterior, acl, dfProperty, "LoadSoftwarePackageURLs", "My Load Software Package URLs", OSGiAgentConstants.textplain, 0, "0", osgiModel, OSGiAgentConstants.LOAD_SOFTWARE_PACKAGE_URLS, null);

		//OSGi.SW Dist StartSoftware Node
		//Leaf Field
		new LeafField(agentInterior, acl, dfProperty, "StartSoftware", "My Start Software", OSGiAgentConstants.textplain, 0, "0", osgiModel, OSGiAgentConstants.AUTO_START_BUNDLES, null);

		//OSGi.SWDist (Software Distribution).Results.Status.Code Node
		new LeafField(interiorStatus, acl, dfProperty, "Code", "My Code", OSGiAgentConstants.textplain, 0, "0", osgiModel, OSGiAgentConstants.STATUS_CODE, null);
		//OSGi.SWDist (Software Distribution).Results.Status.Message Node
		new LeafField(interiorStatus, acl, dfProperty, "Message", "My Message", OSGiAgentConstants.textplain, 0, "0", osgiModel, OSGiAgentConstants.STATUS_MESSAGE, null);
		//OSGi.SWDist (Software Distribution).Results.Status.LAST_COMMAND Node
		new LeafField(interiorStatus, acl, dfProperty, "LAST_COMMAND", "My LAST_COMMAND", OSGiAgentConstants.textplain, 0, "0", osgiModel, OSGiAgentConstants.LAST_COMMAND, null);

		//Correlater
		new CorrelaterLeaf(osgi, null, null, "Correlater", "My Correlater", OSGiAgentConstants.textplain, 0, "0", null);

		//NextCorrelater 
		new Leaf(osgi, null, null, "NextCorrelater", "My NextCorrelater", OSGiAgentConstants.textplain, 0, new Long(rand()).toString(), null);

		//ClientCommandStatus
		Interior interiorClientCommandStatus = new Interior(osgi, null, null, "ClientCommandStatus", "My ClientCommandStatus", OSGiAgentConstants.textplain, null);

		//ClientCommandStatus.Code 
		new Leaf(interiorClientCommandStatus, null, null, "Code", "My Code", OSGiAgentConstants.textplain, 0, "0", null);
		//ClientCommandStatus.Message
		new Leaf(interiorClientCommandStatus, null, null, "Message", "My Message", OSGiAgentConstants.textplain, 0, "0", null);
		// This point is reached only if every node constructor above returns without throwing.
		log.log(log.DEBUG, "EXIT");
	}	
	
	/**
	 * Produces the initial NextCorrelater value, which can be any long, negative included; for
	 * example -42 would be stored as the text "-42". Each call creates a fresh generator.
	 */
	private long rand(){
		Random rand = new Random();
		// Seeding with the current millisecond means two calls in the same millisecond produce the
		// same value. Without an explicit seed, Random would pick its own.
		rand.setSeed(System.currentTimeMillis());
		return rand.nextLong();
	}
}
