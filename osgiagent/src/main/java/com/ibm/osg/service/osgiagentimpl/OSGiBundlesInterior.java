/*
 * Exposes the bundles installed in the OSGi framework as an interior node of a device management
 * tree, with its children kept in a Vector. Each call to childrenNames() discards the current
 * children and rebuilds them from BundleContext.getBundles(), so the names reflect the framework
 * at that moment. Every bundle that is not uninstalled becomes an interior node named by its
 * bundle ID, with text leaves Name, Version, Desc, Vendor and State. The add, delete and reset
 * methods pair up through mementos so a change to the child list can be undone.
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
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;

public class OSGiBundlesInterior extends AbstractInterior {
	
	/**
	 * The log tracker, bundle context and tree are read from the activator's and service's static
	 * fields when an instance is constructed, so they have to be set before any instance is
	 * created; a null log makes both constructors fail.
	 */
	protected LogTracker	log = OSGiAgentBundleActivator.log;
	protected BundleContext bc = OSGiAgentBundleActivator.bc;
	Tree				fTree = OSGiAgentServiceImpl.fTree;

	/**
	 * Child nodes in the order they were added; the methods that change or scan it, except
	 * children(), are synchronized on this node.
	 */
	protected Vector		fChildren= new Vector();
	
	public OSGiBundlesInterior() {
		log.log(log.DEBUG, "");
	}

	public OSGiBundlesInterior(AbstractInterior parent, AccessControlList acl, DFProperty property, 
                            String aName, String displayName, String type, Tree.ServerID aServerID) {
		super(parent, acl, property, aName, displayName, type, aServerID);
		log.log(log.DEBUG,"ENTRY");
		
		log.log(log.DEBUG,"aName: " + aName);
		log.log(log.DEBUG,"EXIT");
	}

	/**
	 * Returns an enumeration over the Vector itself rather than a copy, and does not trigger the
	 * bundle refresh that childrenNames() performs.
	 */
	public Enumeration	children() {
		return fChildren.elements();
	}
	
	/**
	 * Names are compared through toString(); adding a child whose name is already present fails
	 * with SyncMLException 418 and leaves the list unchanged.
	 */
	protected synchronized void	addChild(Node aChild) {
		for (int i = fChildren.size() - 1; i >= 0; i--)
			if (aChild.toString().equals(fChildren.elementAt(i).toString()))
				throw new SyncMLException(418);
		fChildren.addElement(aChild);
	}
		
	/**
	 * Rebuilds the children from the framework first and then copies their names, so bundles with
	 * IDs 0, 3 and 7 that are not uninstalled give the names "0", "3" and "7".
	 */
	public synchronized String []	childrenNames() {
		initOSGiBundleState();
		if (fChildren.size() < 1) {
			return new String[0];
		}
		String[] result = new String[fChildren.size()];
		for (int i = 0; i < fChildren.size(); i++)
			result[i] = fChildren.elementAt(i).toString();
		return result;
	}
	
	/**
	 * Key 12 records the removed node so reset() can add it back.
	 */
	protected synchronized Memento	deleteChild(boolean aMemento, Node aChild) {
		fChildren.removeElement(aChild);
		return aMemento ? new Node.NodeMemento(this, 12, aChild) : null;
	}
	
	/**
	 * Format 7 creates an interior bundle node and any other format creates a leaf. A key 11 memento
	 * lets reset() delete the child again.
	 */
	public synchronized Memento	addChild(boolean aMemento, int aFormat,
                                        String aType, String aName,
                                        String aValue, Tree.ServerID aServerID) {
		// The new node gets this interior as its parent through its constructor; this method does
		// not put it into fChildren itself.
		Node	child = null;
		if (aFormat == 7)
			child = new BundleInterior(this, null, null, aName, null, aType, aServerID);
		else
			child = new BundleLeaf(this, null, null, aName, null, aType, 
					aFormat, aValue, aServerID);
		return aMemento ? new Node.NodeMemento(this, 11, child) : null;
	}
	
	/**
	 * Scans from the last child back; because addChild(Node) rejects duplicate names, the scan
	 * direction does not change which node is found.
	 */
	public synchronized Node	childNamed(String aName)	{
		for (int i = fChildren.size() - 1; i >= 0; i--)
			if (((Node)fChildren.elementAt(i)).toString().equals(aName))
				return (Node) fChildren.elementAt(i);
		return null;
	}
	
	/**
	 * Key 11 undoes an add by removing the node without a new memento, key 12 undoes a delete by
	 * re-adding through the duplicate check, and any other key is ignored.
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
	// Rebuilds the child nodes from the bundles currently known to the framework.
	private void initOSGiBundleState() {
		// Each existing child is deleted without a memento, then the Vector is cleared so the
		// rebuild starts from an empty list.
		if (fChildren.size()>0) {
			for (int i=0; i < fChildren.size(); i++) {
				((Node)fChildren.elementAt(i)).delete(false,null);
			}
			fChildren.clear();
		}
		Bundle[] bs = bc.getBundles();
		for (int i=0;i < bs.length; i++) {
			processBundle(bs[i]);
		}
	}
	private void processBundle(Bundle b) {
		if (b.getState() != Bundle.UNINSTALLED) {
			Dictionary bundleHeaders = b.getHeaders();
			// The numeric bundle ID becomes the node name, so ID 12 gives node "12" with display
			// name "My bundle ID: 12".
			String bundleID = new Long(b.getBundleId()).toString();
			BundleInterior idNode = new BundleInterior(this,null,null,bundleID,"My bundle ID: "+bundleID,
					OSGiAgentConstants.textplain,null);
			String bundleName = (String) bundleHeaders.get(Constants.BUNDLE_NAME);
			// A missing header is stored as an empty string, so every bundle node gets all four
			// header leaves, each with format 0.
			new BundleLeaf(idNode,null,null,"Name","Bundle Name",OSGiAgentConstants.textplain,0,(bundleName==null?"":bundleName),null); 
			String bundleVersion = (String) bundleHeaders.get(Constants.BUNDLE_VERSION);
			new BundleLeaf(idNode,null,null,"Version","Bundle Version",OSGiAgentConstants.textplain,0,(bundleVersion==null?"":bundleVersion),null);
			String bundleDesc = (String) bundleHeaders.get(Constants.BUNDLE_DESCRIPTION);
			new BundleLeaf(idNode,null,null,"Desc","Bundle Description",OSGiAgentConstants.textplain,0,(bundleDesc==null?"":bundleDesc),null);
			String bundleVendor = (String) bundleHeaders.get(Constants.BUNDLE_VENDOR);
			new BundleLeaf(idNode,null,null,"Vendor","Bundle Vendor",OSGiAgentConstants.textplain,0,(bundleVendor==null?"":bundleVendor),null);
			String state = null;
			// Maps the framework state constant to its name; any value not listed becomes UNKNOWN.
			switch(b.getState()) {
				case Bundle.UNINSTALLED:
					state = "UNINSTALLED";
					break;
				case Bundle.INSTALLED:
					state = "INSTALLED";
					break;
				case Bundle.RESOLVED:
					state = "RESOLVED";
					break;
				case Bundle.STARTING:
					state = "STARTING";
					break;
				case Bundle.STOPPING:
					state = "STOPPING";
					break;
				case Bundle.ACTIVE:
					state = "ACTIVE";
					break;
				default:
					state = "UNKNOWN";
			}
			new BundleLeaf(idNode,null,null,"State","Bundle State",OSGiAgentConstants.textplain,0,state,null);
		}
	}
}
