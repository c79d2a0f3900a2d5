package com.ibm.pvc.internal.osgiagent.core.impl;

import com.ibm.pvc.osgiagent.core.impl.LogTracker;
import com.ibm.syncml4j.SyncMLException;
import com.ibm.syncml4j.dm.AbstractInterior;
import com.ibm.syncml4j.dm.AccessControlList;
import com.ibm.syncml4j.dm.DFProperty;
import com.ibm.syncml4j.dm.Interior;
import com.ibm.syncml4j.dm.Leaf;
import com.ibm.syncml4j.dm.Memento;
import com.ibm.syncml4j.dm.Node;
import com.ibm.syncml4j.dm.Tree;
import com.ibm.syncml4j.util.StorableInput;
import com.ibm.syncml4j.util.StorableOutput;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * An interior node that keeps its own child list, with child names unique by toString.
 */
public class AgentInterior2 extends AbstractInterior {

	public static final String copyrightString = "\n\nLicensed Materials - Property of Example Corp\n5724-B07, 5724-D48\nPackage: com.ibm.pvc.osgiagent.core\n(C) Copyright Example Corp. 2003,2004. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";

	protected LogTracker log = OSGiAgentBundleActivator.log;
	/**
	 * The single store for children. The add, delete, lookup and name methods all use it.
	 */
	protected Vector fChildren = new Vector();
	
	/**
	 * Constructor
	 */
	public AgentInterior2() {
		super();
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
     * @param id List of servers than can access the node
     */

	public AgentInterior2(
	 AbstractInterior parent,
	 AccessControlList p,
	 DFProperty dfp,
	 String name,
	 String title,
	 String tree_uri,
	 Tree.ServerID id )
	         {
		super(parent, p, dfp, name, title, tree_uri, id);
		log.log(log.DEBUG,"aName: "+name);
	}

   /**
    * @return Children
    * Retrieve a list of children from this node.
    */
   public Enumeration children( ) {
      // Not synchronized. The enumeration reads the live vector, not a snapshot.
      return fChildren.elements( );
   }

   /**
    * Returns true if there are any children for this node.
    */
   public synchronized boolean hasChildren( ) {
      return fChildren.size( ) > 0;
   }

    /**
     * @param child
     * Adds a child to this node.
     */
    protected synchronized void addChild( Node child ) {
       int size = fChildren.size( );

       // Scans from the end, comparing names by toString. A duplicate throws and leaves the list
       // unchanged.
       while (size-- > 0) {
         if (child.toString( ).equals( fChildren.elementAt( size ).toString( ) ) ) {
            throw SyncMLException.makeSyncMLException(19, 418, child, null);
         }
       }

       fChildren.addElement( child );
    }

   /**
    * Return a list of this nodes' children names as an array of String.
    */
   public synchronized String[] childrenNames( ) {
      // Names come back in insertion order. An empty list gives a zero-length array, never null.
      String name[] = new String[null == fChildren ? 0 : fChildren.size( ) ];
      for (int size = name.length; size-- > 0;) {
        name[size] = ( (Node) (fChildren.elementAt( size ))).toString( );
      }
      
	  return name;
   }

   /**
    * @param child
    * @return Memento
    * Remove a child from this node.
    * Returns a DM memento relative to removing the child
    * or null if the given Notify flag is false.
    */
   protected synchronized Memento deleteChild(boolean Notify, Node child ) {
	  // Removes the first equal element. An absent child is a no-op, yet a memento is still
	  // returned when Notify is true.
	  fChildren.removeElement( child );
      return ( Notify ? (Memento) new Node.NodeMemento( this, 12,
                          child ) : null );
   }

    /**
     * @param Replace
     * @param Format
     * @param URI
     * @param Name
     * @param Data
     * @param serverId
     * @return Memento
	 * Add a child to this node: an Interior node if Format is 7,
	 * otherwise a Leaf. Returns a DM memento relative to adding a child
	 * to this node or null if the given Replace flag is false.
     */

	public synchronized Memento addChild(
		boolean Replace,
		int Format,
		String URI,
		String Name,
		byte[] Data,
		Tree.ServerID serverId) {
                Node pNode=null;

		if (Format == 7) {

			// Unlike AgentInterior, format-7 children here are plain Interior nodes, not
			// AgentInterior2 nodes.
			pNode = new Interior(this, null, null, Name, null, URI, serverId);

		} else {

			pNode = new Leaf(this, null, null, Name, null, URI, Format, Data, serverId);
		}

		// Key 11 is the add memento that reset undoes by deleting the node.
		return (Replace ? (Memento) new Node.NodeMemento(this, 11, pNode) : null);
	}

   /**
    * @param name
    * @return Node
    * It is not an error to not have a child of the given name.
    */
   public synchronized Node childNamed( String name ) {
      // Because names are unique, search order does not affect the result. A missing name returns
      // null.
      for (int i = fChildren.size( ); i-- > 0;) {
         final Node node = (Node) fChildren.elementAt( i );
         if (node.toString( ).equals( name )) {
            return node;
         }
      }
      return null;
   }

   /**
    * Read children from the given storage.
    */
   public void read( StorableInput in ) throws IOException {
      super.read( in );
   }

   /**
    * Write children to the given storage.
    */
   public void write( StorableOutput out ) throws IOException {
      super.write( out );
   }

   /**
    * Convenience method to reset a previous operation.
    */
   protected void reset( Node.NodeMemento memento ) {
      switch (memento.key) {
         case 11 :
            // Undoing an add deletes silently, with no new memento.
            deleteChild( false, (Node) memento.value );
            break;
         case 12 :
            // Undoing a delete re-adds the node, which throws if a child with that name has since
            // been added.
            addChild( (Node) memento.value );
            break;
         // Keys other than 11 and 12 are ignored.
         default :
            break;
      }
   }
}
