/*
 * Keeps this interior's children in step with ResourceInformation by tearing them down and
 * rebuilding them inside childrenNames itself. The resource table comes from the activator's
 * bundle context. Each key becomes a child Interior holding a "Value" leaf with the value as text.
 */
package com.ibm.tivoli.agentext;

import com.ibm.pvc.internal.osgiagent.core.impl.OSGiAgentBundleActivator;
import com.ibm.pvc.internal.osgiagent.core.impl.OSGiAgentConstants;
import com.ibm.pvc.osgiagent.core.impl.LogTracker;
import com.ibm.syncml4j.dm.AbstractInterior;
import com.ibm.syncml4j.dm.AccessControlList;
import com.ibm.syncml4j.dm.DFProperty;
import com.ibm.syncml4j.dm.Interior;
import com.ibm.syncml4j.dm.Leaf;
import com.ibm.syncml4j.dm.Tree;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Device-management interior that lists the resources of ResourceInformation. Each child is an
 * Interior named after a resource, holding one "Value" leaf. The children are rebuilt on every
 * childrenNames call.
 */
public class ResourceTree
extends Interior {

    protected LogTracker log = OSGiAgentBundleActivator.log;

    public ResourceTree() {
    }

    public ResourceTree(AbstractInterior aParent,
            AccessControlList aACL,
            DFProperty aProperty,
            String aName,
            String aTitle,
            String aType,
            Tree.ServerID aServerID) {

        super(aParent, aACL, aProperty, aName, aTitle, aType, aServerID);
        log.log(LogTracker.DEBUG, "aName: " + aName);
    }

    /**
     * Synchronized so that two callers cannot interleave deleting and re-adding children.
     */
    public synchronized String[] childrenNames() {
        log.log(LogTracker.DEBUG, "ENTRY");

        // Old nodes are deleted, so none survives a refresh.
        String[] old = super.childrenNames();
        for (int i = 0; i < old.length; i++) {
            childNamed(old[i]).delete(false, null);
        }

        // A fresh ResourceInformation refills its table in init, so every value here is
        // 2147483647.
        Hashtable resources = new ResourceInformation(OSGiAgentBundleActivator.bc).getResources();
        for (Enumeration e = resources.keys(); e.hasMoreElements(); ) {
            String key = (String) e.nextElement();
            Interior resource = new Interior(this, null, null, key, "My " + key, OSGiAgentConstants.textplain, null);
            // String.valueOf turns the Long into text, for example "2147483647".
            new Leaf(resource, null, null, "Value", "My Value", OSGiAgentConstants.textplain, 0, String.valueOf(resources.get(key)), null);
        }
        log.log(LogTracker.DEBUG, "EXIT");
        // The names come from the superclass after the rebuild, so their order follows Interior,
        // not the Hashtable's key order.
        return super.childrenNames();
    }
}
