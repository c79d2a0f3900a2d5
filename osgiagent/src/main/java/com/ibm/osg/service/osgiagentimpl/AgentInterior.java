/*
 * Interior node of the device management tree whose addChild builds the child from the request.
 * Format 7 makes an AgentInterior2 and any other format a Leaf holding the given value. Both
 * children get this node as parent and no ACL, property or title. With takeSnapshot set, a memento
 * keyed 11 records this node and the new child; otherwise null is returned.
 */
package com.ibm.osg.service.osgiagentimpl;

import com.ibm.pvc.internal.osgiagent.core.impl.AgentInterior2;
import com.ibm.pvc.internal.osgiagent.core.impl.OSGiAgentBundleActivator;
import com.ibm.pvc.osgiagent.core.impl.LogTracker;
import com.ibm.syncml4j.dm.Memento;
import com.ibm.syncml4j.dm.AbstractInterior;
import com.ibm.syncml4j.dm.AccessControlList;
import com.ibm.syncml4j.dm.DFProperty;
import com.ibm.syncml4j.dm.Interior;
import com.ibm.syncml4j.dm.Leaf;
import com.ibm.syncml4j.dm.Node;
import com.ibm.syncml4j.dm.Tree;

/**
 * An interior node of the OSGi agent.
 */
public class AgentInterior extends Interior {

	protected LogTracker log =
		OSGiAgentBundleActivator.log;

	public AgentInterior(){
	}

	public AgentInterior(AbstractInterior aParent, 
			 AccessControlList anACL, 
			 DFProperty aProperty, 
			 String aName, 
			 String aTitle, 
			 String aType, 
			 Tree.ServerID aServerID){
		super(aParent, anACL, aProperty, aName, aTitle, aType, aServerID);

	}

	/** Add a child node to me.
	 */
	public synchronized Memento addChild(boolean takeSnapshot,
			     int format,
			     String type,
			     String aName,
			     String value,
			     Tree.ServerID serverID){
		
		Node child;
		// format 7 denotes an interior node
		if(format == 7) {
		  child = new AgentInterior2(this, null, null, aName, null, type, serverID);
                } else {
		  // The Leaf receives format and value unchanged, so checking and parsing them is left to
		  // the Leaf.
		  child = new Leaf(this, null, null, aName, null, type, format, value, serverID);
		}
		
		return (takeSnapshot)
			? new Node.NodeMemento(this, 11, child)
			: null;
	}
}
