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

/**
 * This is a CM interior node.
 */
public class CMInterior extends AbstractInterior {

	protected LogTracker log =
		OSGiAgentBundleActivator.log;

	/** Children nodes, (Nodes)
         */
        protected Vector fChildren;

	public CMInterior(){
		super();
		fChildren = new Vector();
	}

	public CMInterior(AbstractInterior aParent, 
			 AccessControlList anACL, 
			 DFProperty aProperty, 
			 String aName, 
			 String aTitle, 
			 String aType, 
			 Tree.ServerID aServerID){
		super(aParent, anACL, aProperty, aName, aTitle, aType, aServerID);
		log.log(log.DEBUG, "aName: "+ aName);
		// Children live in this node's own Vector, set up in both constructors.
		fChildren = new Vector();

	}

	/**
         * Return an enumeration of all the child nodes of this node. Each
         * element of enumeration is a {@link Node}.
         */
        public Enumeration children() {
                // The enumeration reads the live Vector, so changes made while iterating show
                // through.
                return fChildren.elements();
        }

	/*
         * Add the given child, throwing a SyncMLException (418) when trying
         * to create a node whose name is already in use.
         */
        protected synchronized void addChild(Node aNode) {
                // Names are compared by toString; a duplicate throws 418 before anything is
                // stored.
                int i = fChildren.size();
                while(i-- > 0) {
                        if(aNode.toString().equals(fChildren.elementAt(i).toString())){
                                throw new SyncMLException(
					  418);
                        }
                }

                fChildren.addElement(aNode);
        }


	   /**
         * Return an array of child node names.
         */
        public synchronized String[] childrenNames() {
                if(fChildren.size() < 1) {
                        // An empty node gives a zero-length array, never null.
                        return new String[0];
                } else {
                        String[] ret = new String[fChildren.size()];
                        for(int i = 0; i < fChildren.size(); i++){
                                ret[i] = ((Node)(fChildren.elementAt(i))).toString();
                        }

                        return ret;
                }
        }

	protected synchronized Memento deleteChild(boolean takeSnapshot,
						   Node aNode) {
		// Removes by equals; a node not present leaves the list unchanged, but a memento is still
		// made.
		fChildren.removeElement(aNode);

		return (takeSnapshot)
			? new Node.NodeMemento(this, 12, aNode)
			: null;
	}


	/** Add a child node to me.
	 */
	public synchronized Memento addChild(boolean takeSnapshot,
			     int format,
			     String type,
			     String aName,
			     String value,
			     Tree.ServerID serverID){
		
		Node child = null;
		// format 7 denotes an interior node
		if(format == 7) {
		  // An interior child and a leaf child both get this node as their parent, which the
		  // memento names.
		  child = new CMInterior(this, null, null, aName, null, type, serverID);
                } else {
		  child = new CMLeaf(this, null, null, aName, null, type, format, value, serverID);
		}
		
		return (takeSnapshot)
			? new Node.NodeMemento(this, 11, child)
			: null;
	}

	/**
         * Return the child Node with the given name.
         *
         * @param  aName
         */
        public synchronized Node childNamed(String aName) {
                Node ret;
                int i = fChildren.size();
                while(i-- > 0) {
                        // Searches newest first; addChild keeps names unique, so at most one child
                        // matches.
                        if((ret = (Node) fChildren.elementAt(i)).
			   toString().equals(aName)) {
                                return ret;
                        }
                }

                // else, no match:
                return null;
        }

	 /*
         * Reverts the change recorded in the given memento.
         */
        protected void reset(Node.NodeMemento aMemento) {
                // Undoes key 11 (add) by deleting without a snapshot, and key 12 (delete) by
                // re-adding, which throws 418 if the name was taken meanwhile.
                switch(aMemento.key) {
                case 11: {
                        deleteChild(false, (Node)aMemento.value);
                        break;
                }
                case 12: {
                        addChild((Node)aMemento.value);
                        break;
                }
                default: {
                        // do nothing
                }
            }
	}

        public void read(StorableInput aReader)
                throws   IOException
        {
                super.read(aReader);
        }


        public void write(StorableOutput aWriter)
                throws IOException
        {
                super.write(aWriter);
        }
}
