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

public class CMInterior extends AbstractInterior
{
	public final static String copyrightString ="\n\nLicensed Materials - Property of IBM\n5724-B07, 5724-D48\nPackage: com.ibm.pvc.osgiagent.core\n(C) Copyright IBM Corp. 2003,2004. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n\n";
	
    /**
     * Needed for instantiation of objects
     */
    public CMInterior() 
    {
    	super();
    	log.log(LogTracker.DEBUG, "");
    }

    /**
     * Construct a CMInterior instance. 
     * <p>
     * Since CMInterior extends AbstractInterior, the parent, acl, property, name, title, and type parameters are 
     * passed along directly to its super's constructor.
     * <p>
     * <b>Note</b>: The node's name is required to be the same as its last fully qualified URI element. The value
     * passed as aName should reflect that fact.
     * @param aParent
     * 		  parent of this node. May be specified as null.
     * @param aACL
     * 		  access control list for this node. Passed along to the super.
     * @param aProperty
     * 		  dictates whether this node 'can' have children (is an interior node) or not (is a leaf).
     * @param aName
     * 		  this is the node's name. The format of this name should be the same as the last fully
     * 		  qualified URI element of the node itself.
     * @param aTitle
     * 		  Human readable title of this node. Passed along to the super.
     * @param aType
     * 		  MIME type for this node.
     * @param aServerID
     * 		  server that owns this node.
     */
    public CMInterior(AbstractInterior aParent, AccessControlList aACL, DFProperty aProperty, 
			   String aName, String aTitle, String aType, Tree.ServerID aServerID) 
    {
        super(aParent, aACL, aProperty, aName, aTitle, aType, aServerID);
        log.log(LogTracker.DEBUG, "aName: " + aName);
    }
    
    /**
     * Returns children.
     */
    public Enumeration children() 
    {
		return fChildren.elements(); 
    }

    /**
     * Returns whether or not this Interior node has any children.
     */
    public synchronized boolean hasChildren() 
    {
		return (fChildren.size() > 0);
    }

	protected synchronized void addChild(Node aChild) 
	{
		int i = fChildren.size();
		while(i-- > 0)
			if(aChild.toString().equals(fChildren.elementAt(i).toString()))
			{
				// a child with the same name already exists
				throw SyncMLException.makeSyncMLException(19, 418, aChild, null);
			}

		fChildren.addElement(aChild);
	}

    /**
     * Returns a String array filled with the names of the children. If there are
     * no children, an empty array is returned.
     */
    public synchronized String[] childrenNames() 
    {
		String[] rslt;
	
		if (this.fChildren.size() < 1) 
		{
		    rslt = new String[] {};
		} 
		else 
		{
		    rslt = new String[this.fChildren.size()];
		    for (int i = 0; i < this.fChildren.size(); i++) 
		    {
			rslt[i] = ((Node)this.fChildren.elementAt(i)).toString();
		    }
		}
		return rslt;
    }

    protected synchronized Memento deleteChild(boolean aRemember, Node aChild) 
    {
		this.fChildren.removeElement(aChild);
		return aRemember ?
	    	new Node.NodeMemento(this, 12, aChild) : null;
    }

    /**
     * Create a child node for this Interior.
     * @param aRemember
     * 		  if true, a memento will be returned that, if undone,
     * 		  will delete the new child again.
     * @param aType
     * 		  type of child to be created. 7 creates an interior node, anything
     * 		  else a leaf of that format.
     * @param aURIName
     * 		  passed to the new child as its type.
     * @param aName
     *	 	  passed to the new child as its name.
     * @param aValueBytes
     * 		  value of a new leaf child.
     * @param aServerID
     * 		  remote ServerID of the server on which the recipient of this call is running.
     * 		  Since Interior cannot ascertain this information from its parent or its own
     * 		  position in the tree, it must be supplied by the caller. 
     * @return	a memento that, if it receives a <code>undo</code> call at commit-time, 
     *          will cause the new child to be deleted, or null.
     */
    public synchronized Memento addChild(boolean aRemember, int aType, 
					 String aURIName, String aName,
					 byte[] aValueBytes,
					 Tree.ServerID aServerID) 
    {
        Node aChild = null;
	
	// type 7 is an interior node
	if ( aType == 7 ) 
  	    aChild = new CMInterior(this, null, null, aName, null, aURIName, aServerID);
        else 
  	    aChild = new CMLeaf(this, null, null, aName, null, aURIName, aType, aValueBytes, aServerID);

	return (aRemember) ? 
		new Node.NodeMemento(this, 11, aChild) : null;
    }
    
    /**
     * Returns a <code>Node</code> in this <code>CMInterior</code> with the given name.
     * @param aName
     * 		  name of the node for which the caller is looking. This name does not 
     * 		  need to be fully qualified.
     * @return the <code>Node</code> contained by this <code>CMInterior</code> with the given name,
     *         or null if there is none.
     */
    public synchronized Node childNamed(String aName) 
    {
		for (int i = this.fChildren.size(); i-- > 0;) 
		{
		    Node rslt = (Node)this.fChildren.elementAt(i);
		    if (rslt.toString().equals(aName)){ 
			log.log(LogTracker.DEBUG, "value: " + rslt.getValue(null));
			return rslt;
		    }
		}
		return null;
    }

    protected void reset(Node.NodeMemento m) 
    {
		switch (m.key) 
		{
			case 11: {
				/* Undo an add: delete the child. */
				this.deleteChild(false, (Node)m.value);
				break;
			}
	
			case 12: {
				/* Undo a delete: restore the child. */
				this.addChild((Node)m.value);
				break;
			}
	
			default: {
				/* Ignore the bad Memento. */
				break;
			}
		}
    }

    // Persistence methods

    /**
     * Reconstructs this CMInterior tree from the given StorableInput.
     * @param aSource
     * 		  StorableInput from which this method will read the node's contents.
     * @see #write
     */
    public void read(StorableInput aSource) throws IOException 
    {
		super.read(aSource);
    }

    /**
     * Stores the content of this CMInterior tree in a StorableOutput.
     * @param aSink
     * 		  StorableOutput to which this node's state will be stored.
     * @see #read
     */
    public void write(StorableOutput aSink) throws IOException 
    {
		super.write(aSink);
    }

    /**
     * A Vector of Node objects.
     */
    protected Vector	fChildren = new Vector();

  	protected LogTracker		log = OSGiAgentBundleActivator.log;
} // end public class CMInterior extends AbstractInterior
