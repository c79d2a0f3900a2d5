/*
 * Keeps the configuration subtree's child nodes in a plain list and lets the management tree add,
 * find, list and remove them. Each add or delete returns a memento that reset replays in reverse.
 * It never builds its own children; OSGiConfiguration creates the PID nodes and property leaves
 * beneath it.
 */
package com.ibm.pvc.internal.osgiagent.core.impl;

import com.ibm.pvc.osgiagent.core.impl.LogTracker;
import com.ibm.syncml4j.SyncMLException;
import com.ibm.syncml4j.dm.AbstractInterior;
import com.ibm.syncml4j.dm.AccessControlList;
import com.ibm.syncml4j.dm.DFProperty;
import com.ibm.syncml4j.dm.Memento;
import com.ibm.syncml4j.dm.Node;
import com.ibm.syncml4j.dm.Tree;
import com.ibm.syncml4j.util.StorableInput;
import com.ibm.syncml4j.util.StorableOutput;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**<p>
The OSGiConfigInterior implements any behavior specific to the 
OSGiAgent OSGi Configuration node.
</p>
*/
public class OSGiConfigInterior extends AbstractInterior {
	public static final String copyrightString =
		"\n" +
		"\n" +
		"Licensed Materials - Property of Example Vendor\n" +
		"5724-B07, 5724-D48\n" +
		"Package: com.ibm.pvc.osgiagent.core\n" +
		"(C) Copyright Example Vendor 2003,2004. All Rights Reserved.\n" +
		"US Government Users Restricted Rights - Use, duplication or\n" +
		"disclosure restricted by GSA ADP Schedule Contract with Example Vendor.\n" +
		"\n";

	protected LogTracker log = OSGiAgentBundleActivator.log;

	protected Vector fChildren = new Vector();
	/**
	 * Construct the object
	 */
	public OSGiConfigInterior() {
		super();
		log.log(log.DEBUG,"");
	}

	/**
	 * Construct the object
	 */
	public OSGiConfigInterior(AbstractInterior aParent, AccessControlList aAcl,
		DFProperty aServerProp, String aName, String aDescription, String aContentType,
		Tree.ServerID aServerID) {
		super(aParent, aAcl, aServerProp, aName, aDescription, aContentType, aServerID);
		log.log(log.DEBUG,"aName: "+aName);
	}

	public Enumeration children() {
		return fChildren.elements();
	}

	public synchronized boolean hasChildren() {
		return fChildren.size() > 0;
	}

	/**
	 * Names must be unique: a toString match against any existing child raises the SyncML error
	 * with codes 19 and 418 and leaves the list unchanged.
	 */
	protected synchronized void addChild(Node aNode) {
		int lim = fChildren.size();

		// 19 / 418: node already exists
		while (lim-- > 0)
			if (aNode.toString().equals(fChildren.elementAt(lim).toString()))
				throw SyncMLException.makeSyncMLException(
					19,
					418,
					aNode,
					null);
		fChildren.addElement(aNode);
	}

	/**
	 * Returns a fresh array copied from the current list in insertion order, or a zero-length
	 * array when the list is empty.
	 */
	public synchronized String[] childrenNames() {
		if (fChildren.size() < 1)
			return new String[0];

		String[] nnames = new String[fChildren.size()];

		for (int i = 0; i < fChildren.size(); i += 1)
			nnames[i] = ((Node)fChildren.elementAt(i)).toString();
		return nnames;
	}

	protected synchronized Memento deleteChild(boolean needMemento, Node aNode) {
		fChildren.removeElement(aNode);
		return needMemento ? new Node.NodeMemento(this, 12, aNode) : null;
	}

	/**
	 * Creates a CMInterior for data type 7, otherwise a CMLeaf holding aValue, with this as
	 * parent; memento key 11 tells reset to delete it again.
	 */
	public synchronized Memento addChild(boolean needMemento, int aDataType,
			String aContentType, String aName, byte[] aValue, Tree.ServerID aAssignedID) {
		Node nchild = null;

		// data type 7 is an interior node
		if (aDataType == 7)
			nchild =
				new CMInterior(this,
					null,
					null,
					aName,
					null,
					aContentType,
					aAssignedID);
		else
			nchild =
				new CMLeaf(this,
					null,
					null,
					aName,
					null,
					aContentType,
					aDataType,
					aValue,
					aAssignedID);
		return needMemento ? new Node.NodeMemento(this, 11, nchild) : null;
	}

	/**
	 * Exact, case-sensitive name match scanning from the end; it returns null when absent, which
	 * modifyConfiguration takes as the signal to create the PID node.
	 */
	public synchronized Node childNamed(String aName) {
		int lim = fChildren.size();

		while (lim-- > 0) {
			Node n = (Node)fChildren.elementAt(lim);
			if (n.toString().equals(aName))
				return n;
		}
		return null;
	}

	/**
	 * Key 11 undoes an addChild by deleting the node, key 12 undoes a deleteChild by re-adding it,
	 * and any other key does nothing.
	 */
	protected void reset(Node.NodeMemento aMemento) {
		switch (aMemento.key) {
			case 11 :
				{
					deleteChild(false, (Node)aMemento.value);
					break;
				}
			case 12 :
				addChild((Node)aMemento.value);
				break;
		}
	}

	public void read(StorableInput aStream) throws IOException {
		super.read(aStream);
	}

	public void write(StorableOutput aStream) throws IOException {
		super.write(aStream);
	}

}
