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

/**
 * Same child rules as AgentInterior2, but children are BundleInterior or BundleLeaf nodes and
 * nothing is persisted.
 */
public class BundleInterior extends AbstractInterior {
    public static final String copyrightString = "\n\nLicensed Materials - Property of Example Corp\n5724-B07, 5724-D48\nPackage: com.ibm.pvc.osgiagent.core\n(C) Copyright Example Corp. 2003,2004. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";

    protected LogTracker log = OSGiAgentBundleActivator.log;
    /**
     * The local collection of children for the children( ) and addChild( ) methods.
     */
    protected Vector fChildren = new Vector();

    public BundleInterior() {
        super();
            log.log(log.DEBUG,"");
    }

    public BundleInterior(final AbstractInterior parent, final AccessControlList p,
        final DFProperty dfp, final String name, final String title,
        final String tree_uri, final Tree.ServerID id) {
        super(parent, p, dfp, name, title, tree_uri, id);
        log.log(log.DEBUG,"aName: "+name);
    }

    /**
     * Retrieve a list of children from this node.
     */
    public Enumeration children() {
        // Not synchronized. The enumeration reads the live vector, not a snapshot.
        return fChildren.elements();
    }

    /**
     * Returns true if there are any children for this node.
     */
    public synchronized boolean hasChildren() {
        return fChildren.size() > 0;
    }

    /**
     * Adds a child to this node.
     */
    protected synchronized void addChild(Node child) {
        int size = fChildren.size();

        // Scans from the end, comparing names by toString. A duplicate throws before anything is
        // added.
        while (size-- > 0) {
            if (child.toString().equals(
                fChildren.elementAt(size).toString())) {
                throw SyncMLException.makeSyncMLException(19, 418, child, null);
            }
        }

        fChildren.addElement(child);
    }

    /**
     * Return a list of this nodes' children names as an array of String.
     */
    public synchronized String[] childrenNames() {
        String[] name = null;
        // An empty list gives a zero-length array, never null.
        if (fChildren.size() < 1) {
            return new String[0];
        } else {
            name = new String[fChildren.size()];
        }
        // Names come back in insertion order.
        for (int i = 0; i < fChildren.size(); i++) {
            name[i] = ((Node) fChildren.elementAt(i)).toString();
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
    protected synchronized Memento deleteChild(boolean Notify, Node child) {
        // Removes the first equal element. An absent child is a no-op, yet a memento is still
        // returned when Notify is true.
        fChildren.removeElement(child);
        return (Notify ? (Memento) new Node.NodeMemento(this, 12,
            child) : null);
    }

    /**
     * @param Replace
     * @param Format
     * @param URI
     * @param Name
     * @param Data
     * @param serverId
     * @return Memento
     * Add a child to this node: a BundleInterior node if Format is 7,
     * otherwise a BundleLeaf. Returns a DM memento relative to adding a
     * child to this node or null if the given Replace flag is false.
     */
    public synchronized Memento addChild(boolean Replace, int Format, String URI,
        String Name, byte[] Data, Tree.ServerID serverId) {
        final Node pNode;

        if (Format == 7) {
            // Children of the same class are built, so the whole subtree uses these rules.
            pNode = new BundleInterior(this, null, null, Name, null, URI, serverId);
        } else {
            pNode = new BundleLeaf(this, null, null, Name, null, URI, Format, Data,
                serverId);
        }
        // Key 11 is the add memento that reset undoes by deleting the node.
        return (Replace ? (Memento) new Node.NodeMemento(this, 11,
            pNode) : null);
    }

    /**
     * It is not an error to not have a child of the given name.
     */
    public synchronized Node childNamed(String name) {
        // Because names are unique, search order does not affect the result.
        for (int i = fChildren.size(); i-- > 0;) {
            final Node node = (Node) fChildren.elementAt(i);
            if (node.toString().equals(name)) {
                return node;
            }
        }
        return null;
    }

    /**
     * Convenience method to reset a previous operation.
     */
    protected void reset(Node.NodeMemento memento) {
        switch (memento.key) {
            case 11 :
                // Undoing an add deletes silently, with no new memento.
                deleteChild(false, (Node) memento.value);
                break;
            case 12 :
                // Undoing a delete re-adds the node and throws if the name is now taken.
                addChild((Node) memento.value);
                break;
            // Keys other than 11 and 12 are ignored.
            default :
                break;
        }
    }

    /**
     * Nothing is read from storage.
     */
    public void read(StorableInput in) throws IOException {
    }

    /**
     * Nothing is written to storage.
     */
    public void write(StorableOutput out) throws IOException {
    }
}
