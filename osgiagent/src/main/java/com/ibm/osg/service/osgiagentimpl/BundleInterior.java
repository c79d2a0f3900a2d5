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
 * This is an interior node of a bundle.
 */
public class BundleInterior extends AbstractInterior {

	protected LogTracker log =
		OSGiAgentBundleActivator.log;

	 /** Child nodes.
         */
        protected Vector fChildren;

	/**
	 * Children live in this node's own Vector, set up in both constructors.
	 */
	public BundleInterior(){
		super();
		fChildren = new Vector();
	}

	public BundleInterior(AbstractInterior aParent, 
			 AccessControlList anACL, 
			 DFProperty aProperty, 
			 String aName, 
			 String aTitle, 
			 String aType, 
			 Tree.ServerID aServerID){
		super(aParent, anACL, aProperty, aName, aTitle, aType, aServerID);
		fChildren = new Vector();

	}

	/**
         * Return an enumeration of all the child nodes of this node. Each
         * element of enumeration is a {@link Node}.
         */
        public Enumeration children() {
                // Live Vector enumeration; children added or removed while iterating show through.
                return fChildren.elements();
        }

	/*
         * Add the given child, throwing a SyncMLException (418) when trying
         * to create a node whose name is already in use.
         */
        protected synchronized void addChild(Node aNode) {
                // Duplicate names, compared by toString, throw 418 and leave the list unchanged.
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
                        // Zero-length array when empty, never null.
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
		// A node not present leaves the list unchanged; the key 12 memento is still returned when
		// asked for.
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
		
		Node child;
		// format 7 denotes an interior node
		if(format == 7) {
		  // Subtrees stay BundleInterior and values become BundleLeaf at every depth.
		  child = new BundleInterior(this, null, null, aName, null, type, serverID);
                } else {
		  child = new BundleLeaf(this, null, null, aName, null, type, format, value, serverID);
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
                // Newest first; at most one child can match, since addChild rejects duplicate
                // names.
                while(i-- > 0) {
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
                // Undo: an add (11) is removed without a new snapshot; a delete (12) is re-added
                // and can throw 418.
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

        /**
         * Empty, so neither this node nor its children are read from or written to the store.
         */
        public void read(StorableInput aReader)
                throws   IOException
        {
        }


        public void write(StorableOutput aWriter)
                throws IOException
        {
        }
}
