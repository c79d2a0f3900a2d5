package com.ibm.tivoli.agentext;

import com.ibm.pvc.internal.osgiagent.core.impl.OSGiAgentBundleActivator;
import com.ibm.pvc.internal.osgiagent.core.impl.OSGiAgentConstants;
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

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Device-management interior that lists the resources of ResourceInformation. Each child is an
 * Interior named after a resource, holding one "Value" leaf. The children are rebuilt on every
 * childrenNames call.
 */
public class ResourceTree
extends AbstractInterior {

    protected LogTracker log;
    protected Vector fChildren;

    public ResourceTree() {

        // Reads log from the OSGiAgentBundleActivator statics, so the activator must set it
        // before any instance is built.
        this.log = OSGiAgentBundleActivator.log;
        this.fChildren = new Vector();

        log.log(LogTracker.DEBUG, "");

    }

    public ResourceTree(AbstractInterior aParent,
            AccessControlList aACL,
            DFProperty aProperty,
            String aName,
            String aTitle,
            String aType,
            Tree.ServerID aServerID) {

        super(aParent,
                aACL,
                aProperty,
                aName,
                aTitle,
                aType,
                aServerID);

        this.log = OSGiAgentBundleActivator.log;
        this.fChildren = new Vector();

        log.log(LogTracker.DEBUG, "aName: " + aName);

    }

    public Enumeration children() {
        return fChildren.elements();
    }

    /**
     * A second child with an existing name is rejected with 418.
     */
    protected synchronized void addChild(Node aChild) {
        for (int i=fChildren.size(); i-->0; ) {
            if (aChild.toString().equals
                    (((Node)fChildren.elementAt(i)).toString()))
                throw SyncMLException.makeSyncMLException(19, 418, aChild, null);
        }
        fChildren.addElement(aChild);
    }

    public synchronized String[] childrenNames() {
        // Refreshes first, so the names returned match the resources now.
        initResources();

        String[] result = new String[fChildren.size()];
        for (int i=0; i<fChildren.size(); i++)
            result[i] = ((Node)fChildren.elementAt(i)).toString();

        return result;
    }

    protected synchronized Memento deleteChild(boolean aSaved,
            Node aChild) {
        fChildren.removeElement(aChild);
        return (aSaved)
        ? new Node.NodeMemento(this, 12, aChild)
        : null;
    }

    /**
     * Makes the Interior aName with its "Value" leaf holding aValue.
     */
    public synchronized Memento addChild(boolean aSaved,
            int aScope,
            String aType,
            String aName,
            byte[] aValue,
            Tree.ServerID aServerID) {

        AbstractInterior interior = new Interior(this,
                null,
                null,
                aName,
                "My " + aName,
                aType,
                aServerID);

        new Leaf(interior,
                null,
                null,
                "Value",
                "My Value",
                OSGiAgentConstants.textplain,
                0,
                aValue,
                null);

        return (aSaved)
        ? new Node.NodeMemento(this, 11, interior)
        : null;
    }

    private void initResources() {
        log.log(LogTracker.DEBUG, "ENTRY");

        // Old nodes are deleted, so none survives a refresh.
        for(int i=fChildren.size(); i-->0; ) {
            ((Node)fChildren.elementAt(i)).delete(false, null);
        }

        Hashtable resources = new ResourceInformation(OSGiAgentBundleActivator.bc).getResources();

        for(Enumeration e = resources.keys(); e.hasMoreElements(); ) {
            String key = (String)e.nextElement();
            addChild(false, 0, OSGiAgentConstants.textplain, key, String.valueOf(resources.get(key)), null);
        }
        log.log(LogTracker.DEBUG, "EXIT");
    }
}
