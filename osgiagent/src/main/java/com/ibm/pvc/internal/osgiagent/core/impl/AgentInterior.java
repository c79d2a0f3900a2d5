package com.ibm.pvc.internal.osgiagent.core.impl;

import com.ibm.pvc.osgiagent.core.impl.LogTracker;
import com.ibm.syncml4j.dm.AbstractInterior;
import com.ibm.syncml4j.dm.AccessControlList;
import com.ibm.syncml4j.dm.DFProperty;
import com.ibm.syncml4j.dm.Interior;
import com.ibm.syncml4j.dm.Leaf;
import com.ibm.syncml4j.dm.Memento;
import com.ibm.syncml4j.dm.Node;
import com.ibm.syncml4j.dm.Tree;

/**
 * An interior node whose format-7 children are AgentInterior2 nodes and whose other children are
 * Leaf nodes.
 */
public class AgentInterior extends Interior {
	public static final String copyrightString = "\n\nLicensed Materials - Property of Example Corp\n5724-B07, 5724-D48\nPackage: com.ibm.pvc.osgiagent.core\n(C) Copyright Example Corp. 2003,2004. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";

	/**
	 * Copied from the activator at construction, so that log must already be set.
	 */
	protected LogTracker log = OSGiAgentBundleActivator.log;

	/**
	 * Constructor
	 */
	public AgentInterior() {
		log.log(log.DEBUG,"");
	}

	/**
	 * Constructor
	 * @param parent The parent node
	 * @param p ACL
	 * @param dfp File property
	 * @param name Node name
	 * @param title Node title
	 * @param tree_uri Complete URI of parent
	 * @param serverId List of servers than can access the node
	 */
	public AgentInterior(
	 AbstractInterior parent,
	 AccessControlList p,
	 DFProperty dfp,
	 String name,
	 String title,
	 String tree_uri,
	 Tree.ServerID serverId)
	         {
		super(parent, p, dfp, name, title, tree_uri, serverId);
		log.log(log.DEBUG,"aName: "+name);
	}

	/**
	 * @param Replace
	 * @param Format
	 * @param URI
	 * @param Name
	 * @param Data
	 * @param serverId
	 * @return Memento
	 * Add a child to node.
	 */
	public synchronized Memento addChild(
	    boolean Replace,
	     int Format,
	     String URI,
	     String Name,
	     byte[] Data,
	     Tree.ServerID serverId) {
         Node pNode;

	     // format 7 is an interior node
	     if (Format == 7) {

	      // This node, the URI and serverId are passed to the child. ACL, property and title are
	      // left null.
	      pNode = new AgentInterior2(this, null, null, Name, null, URI, serverId);

	     } else {

	         pNode = new Leaf(this, null, null, Name, null, URI, Format, Data, serverId);
	     }

         // The memento uses key 11 and holds the new node. A false Replace returns null.
         return (Replace ? (Memento) new Node.NodeMemento(this, 11, pNode) : null);
	}
}
