/*
 * Presents the framework's bundles as a management subtree. Each call to childrenNames discards
 * the current child nodes and rebuilds them from the framework: one interior node per bundle,
 * named by its bundle ID, with text leaves for name, version, description, vendor and state.
 * childNamed, children and hasChildren do not refresh, so they read the list as the last rebuild
 * or addChild left it. addChild and deleteChild return mementos that reset replays to undo the
 * change.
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
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**<p>
The OSGiBundlesInterior implements any behavior specific to the 
OSGiAgent OSGi Bundles node.
</p>
*/
public class OSGiBundlesInterior extends AbstractInterior {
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

	/**
	 * The constructors log at once and these copies are never refreshed, so the activator must
	 * have set its log and context before any instance is built.
	 */
	protected LogTracker log = OSGiAgentBundleActivator.log;
	protected BundleContext bc = OSGiAgentBundleActivator.bc;

	Tree fTree = OSGiAgentServiceImpl.fTree;
	/**
	 * Child nodes with unique names; every access goes through a synchronized method except
	 * children().
	 */
	protected Vector fChildren = new Vector();
	/**
	 * Construct the object
	 */
	public OSGiBundlesInterior() {
		super();
		log.log(log.DEBUG,"");
	}

	/**
	 * Construct the object
	 */
	public OSGiBundlesInterior(AbstractInterior aParent, AccessControlList aAcl,
		DFProperty aServerProp, String aName, String aDescription, String aContentType,
		Tree.ServerID aServerID) {
		super(aParent, aAcl, aServerProp, aName, aDescription, aContentType, aServerID);
		log.log(log.DEBUG,"aName: "+aName);
	}

	/**
	 * Enumerates the live vector rather than a snapshot, so a rebuild in childrenNames during
	 * enumeration changes what the caller sees.
	 */
	public Enumeration children() {
		return fChildren.elements();
	}

	public synchronized boolean hasChildren() {
		return fChildren.size() > 0;
	}

	/**
	 * A name match on toString against any existing child raises the SyncML error with codes 19
	 * and 418 before anything is added, leaving the list unchanged.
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
		log.log(log.DEBUG,"aNode name: "+aNode.toString());
		fChildren.addElement(aNode);
	}

	/**
	 * Rebuilds from the framework first, then copies the names left in fChildren; an empty list
	 * yields a new zero-length array, never null.
	 */
	public synchronized String[] childrenNames() {
		initOSGiBundleState();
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
	 * Builds the node with this as parent but does not add it to fChildren here; memento key 11
	 * lets reset delete it again.
	 */
	public synchronized Memento addChild(boolean needMemento, int aDataType,
			String aContentType, String aName, byte[] aValue, Tree.ServerID aAssignedID) {
		Node nchild = null;

		// data type 7 is an interior node
		if (aDataType == 7)
			nchild =
				new BundleInterior(this,
					null,
					null,
					aName,
					null,
					aContentType,
					aAssignedID);
		else
			nchild =
				new BundleLeaf(this,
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

	public synchronized Node childNamed(String aName) {
		int lim = fChildren.size();

		while (lim-- > 0) {
			Node n = (Node)fChildren.elementAt(lim);
			if (n.toString().equals(aName))
			{
				log.log(log.DEBUG,"found: "+aName);
				return n;
			}
		}
		log.log(log.DEBUG,"NOT found: "+aName);
		return null;
	}

	/**
	 * Key 11 (from addChild) deletes the node; key 12 (from deleteChild) re-adds it through
	 * addChild(Node), which throws if a node of that name was added in the meantime. Other keys do
	 * nothing.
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

	/**
	 * Each old child is deleted and the list is then cleared, so the vector is empty before any
	 * new bundle node is created, whatever delete did to it.
	 */
	private void initOSGiBundleState(){			
		if(fChildren.size()>0){
			log.log(log.DEBUG,"removing previous nodes...");
			for(int i = 0; i < fChildren.size(); i+=1)
			{
				((Node)fChildren.elementAt(i)).delete(false, null);
			}
			fChildren.clear();
		}
		Bundle[] bl = bc.getBundles();
		for(int i=0;i<bl.length;i++)
		{	
			processBundle(bl[i]);
		}
	}
	/**
	 * Bundles in the UNINSTALLED state are skipped, and missing manifest headers become empty
	 * strings. All five leaves use data type 0, e.g. bundle ID 12 without a Bundle-Vendor header
	 * yields node "12" with Vendor set to "".
	 */
	private void processBundle(Bundle b){
		if (b.getState() != Bundle.UNINSTALLED){
			Dictionary bundleHeaders = b.getHeaders();
			// use the bundleID as the node name...
			String bundleID = new Long(b.getBundleId()).toString();
			BundleInterior bundle = new BundleInterior(this,
				null, null, bundleID, "My bundle ID: "+bundleID, 
						OSGiAgentConstants.textplain, null);
			// get the other bundle properties...
			String bNName = (String)bundleHeaders.get("Bundle-Name");
			new BundleLeaf(bundle,
				null, null, "Name", "Bundle Name", 
					OSGiAgentConstants.textplain, 0, (bNName!=null) ? bNName : "", null);
			String bVname = (String)bundleHeaders.get("Bundle-Version");
			new BundleLeaf(bundle,
				null, null, "Version", "Bundle Version", 
					OSGiAgentConstants.textplain, 0, (bVname!=null) ? bVname : "", null);
			String bDesc = (String)bundleHeaders.get("Bundle-Description");
			new BundleLeaf(bundle,
				null, null, "Desc", "Bundle Description", 
					OSGiAgentConstants.textplain, 0, (bDesc!=null) ? bDesc : "", null);
			String bVend = (String)bundleHeaders.get("Bundle-Vendor");
			new BundleLeaf(bundle,
				null, null, "Vendor", "Bundle Vendor", 
					OSGiAgentConstants.textplain, 0, (bVend!=null) ? bVend : "", null);
			String state = "";
			switch(b.getState())
			{
				case Bundle.INSTALLED: state="INSTALLED"; break;
				case Bundle.RESOLVED: state="RESOLVED"; break;
				case Bundle.ACTIVE: state="ACTIVE"; break;
				case Bundle.UNINSTALLED: state="UNINSTALLED"; break;
				case Bundle.STARTING: state="STARTING"; break;
				case Bundle.STOPPING: state="STOPPING"; break;
				default: state="UNKNOWN";
			}
			new BundleLeaf(bundle,
				null, null, "State", "Bundle State", 
					OSGiAgentConstants.textplain, 0, state, null);
		}
	}
}
