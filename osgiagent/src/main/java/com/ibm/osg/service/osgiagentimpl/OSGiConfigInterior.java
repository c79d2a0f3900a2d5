/*
 * Holds configuration entries as an interior node of a device management tree, keeping child nodes
 * in a Vector in the order they were added. Unlike the bundles node it never rebuilds itself from
 * the framework: children change only through the add, delete and reset methods. Mementos keyed 11
 * for an add and 12 for a delete let a change be rolled back through reset().
 */
package com.ibm.osg.service.osgiagentimpl;

import com.ibm.syncml4j.Memento;
import com.ibm.syncml4j.SyncMLException;
import com.ibm.syncml4j.dm.AbstractInterior;
import com.ibm.syncml4j.dm.AccessControlList;
import com.ibm.syncml4j.dm.DFProperty;
import com.ibm.syncml4j.dm.Node;
import com.ibm.syncml4j.dm.Tree;
import com.ibm.syncml4j.util.StorableInput;
import com.ibm.syncml4j.util.StorableOutput;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public class OSGiConfigInterior extends AbstractInterior {
	protected LogTracker	log = OSGiAgentBundleActivator.log;

	/**
	 * Child nodes; addChild(Node) keeps their names unique.
	 */
	protected	Vector		fChildren= new Vector();
	
	public OSGiConfigInterior() {
 	}

	public OSGiConfigInterior(AbstractInterior parent, AccessControlList acl,
							DFProperty property, String aName,
							String displayName, String type, Tree.ServerID aServerID) {
		super(parent, acl, property, aName, displayName, type, aServerID);
	}

	public Enumeration	children() {
		return fChildren.elements();
	}
	
	/**
	 * Rejects a name already present, compared by toString(), with SyncMLException 418.
	 */
	protected synchronized void	addChild(Node aChild) {
		for (int i = fChildren.size() - 1; i >= 0; i--)
			if (aChild.toString().equals(fChildren.elementAt(i).toString()))
				throw new SyncMLException(418);
		fChildren.addElement(aChild);
	}
		
	/**
	 * Returns a new array on each call, an empty one when there are no children.
	 */
	public synchronized String []	childrenNames() {
		if (fChildren.size() < 1)
			return new String[0];
		String[] result = new String[fChildren.size()];
		for (int i = 0; i < fChildren.size(); i++)
			result[i] = fChildren.elementAt(i).toString();
		return result;
	}
	
	protected synchronized Memento	deleteChild(boolean aMemento, Node aChild) {
		fChildren.removeElement(aChild);
		return aMemento ? new Node.NodeMemento(this, 12, aChild)
						: null;
	}
	
	/**
	 * Format 7 creates a configuration interior node and any other format creates a configuration
	 * leaf. The memento key 11 marks an add for reset().
	 */
	public synchronized Memento	addChild(boolean aMemento, int aFormat,
                                        String aType, String aName,
                                        String aValue, Tree.ServerID aServerID) {
		// The child is created with this node as parent; this method itself does not add it to
		// fChildren.
		Node	child = null;
		if (aFormat == 7)
			child = new CMInterior(this, null, null, aName, null, aType,
											aServerID);
		else
			child = new CMLeaf(this, null, null, aName, null, aType, 
											aFormat, aValue, aServerID);
		return aMemento ? new Node.NodeMemento(this, 11, child) : null;
	}
	
	/**
	 * Returns the child whose name equals aName, or null when none matches.
	 */
	public synchronized Node	childNamed(String aName)	{
		for (int i = fChildren.size() - 1; i >= 0; i--)
			if (((Node)fChildren.elementAt(i)).toString().equals(aName))
				return (Node) fChildren.elementAt(i);
		return null;
	}
	
	/**
	 * Key 11 removes the added node, key 12 re-adds the deleted one, and other keys do nothing.
	 */
	protected void		reset(Node.NodeMemento aMemento) {
		switch (aMemento.key) {
			case 11:			
				deleteChild(false, (Node) aMemento.value);
				break;
			case 12:
				addChild((Node) aMemento.value);
				break;
		}
	}

	public void	read(StorableInput aInput) throws IOException {
		super.read(aInput);
	}
	public void	write(StorableOutput aOutput) throws IOException {
		super.write(aOutput);
	}
    
}
