/*
 * Presents the service interface names known to the running OSGi framework as a device-management
 * subtree of leaves, each holding an empty value. As in the packages subtree, childrenNames
 * triggers initOSGiServices, which deletes the current leaves and adds one leaf per name gathered
 * by getServices. getServices merges two sources: the objectClass of every registered service, and
 * the Export-Service manifest header of every installed bundle. A name found in both sources
 * appears once.
 */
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
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;

public class ServicesInterior
extends AbstractInterior {

    protected LogTracker log;
    protected BundleContext bc;
    /**
     * Unique-name child list; only the methods below change it, under the instance lock.
     */
    protected Vector fChildren;

    /**
     * The activator's static log and bc must be set before either constructor runs, because both
     * constructors log at once.
     */
    public ServicesInterior() {

        this.log = OSGiAgentBundleActivator.log;
        this.bc = OSGiAgentBundleActivator.bc;
        this.fChildren = new Vector();

        log.log(log.DEBUG, "");

    }

    public ServicesInterior(AbstractInterior aParent,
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
        this.bc = OSGiAgentBundleActivator.bc;
        this.fChildren = new Vector();

        log.log(log.DEBUG, "aName: " + aName);
    }

    public Enumeration children() {
        return fChildren.elements();
    }

    protected synchronized void addChild(Node aChild) {
        // 418: a child with this name already exists
        for (int i=fChildren.size(); i-->0; ) {
            // Names are matched by toString, so this check and childNamed agree on what counts as
            // the same child.
            if (aChild.toString().equals
                    (((Node)fChildren.elementAt(i)).toString()))
                throw SyncMLException.makeSyncMLException(19, 418, aChild, null);
        }
        fChildren.addElement(aChild);
    }
	
    public synchronized String[] childrenNames() {
        // initOSGiServices rebuilds the service nodes here, so the names reflect
        // the services present at this call.
        initOSGiServices();
        if (fChildren.size() < 1)
            return new String[0];

        String[] result = new String[fChildren.size()];
        for (int i=0; i<fChildren.size(); i++)
            result[i] = ((Node)fChildren.elementAt(i)).toString();

        return result;
    }

    protected synchronized Memento deleteChild(boolean aSaved,
            Node aChild) {
        // Removes the node whatever aSaved is. The memento, built with code 12, is returned only
        // when it is requested.
        fChildren.removeElement(aChild);
        return (aSaved)
        ? new Node.NodeMemento(this, 12, aChild)
        : null;
    }

    public synchronized Memento addChild(boolean aSaved,
            int aFormat,
            String aType,
            String aName,
            byte[] aValue,
            Tree.ServerID aServerID) {
        log.log(log.DEBUG, "ENTRY");
        log.log(log.DEBUG, "aName: " + aName + " aValue: " + new String(aValue));
        Leaf node = null;
		
        // Format 7 is rejected with 415 before any node is made.
        if (aFormat == 7) {
            throw SyncMLException.makeSyncMLException(26, 415, this, null);
        }
		
        // The leaf goes directly under this interior with the given format and server ID. The
        // refresh passes format 0 and a null server ID.
        node = new Leaf(this,
                null,
                null,
                aName,
                "My " + aName,
                aType,
                aFormat,
                aValue,
                aServerID);
        log.log(log.DEBUG, "EXIT");
        return (aSaved)
        ? new Node.NodeMemento(this, 11, node)
        : null;		
    }
	
    /**
     * Scans from the end of the list. A match is logged together with its value, read with a null
     * server ID, before it is returned. A miss returns null.
     */
    public synchronized Node childNamed(String aName) {
        log.log(log.DEBUG, "ENTRY");
        log.log(log.DEBUG, "aName: " + aName);
        for (int i=fChildren.size(); i-->0; ) {
            Node node = (Node)fChildren.elementAt(i);
            if (node.toString().equals(aName)) {
                log.log(log.DEBUG, "value: " + node.getValue(null));
                log.log(log.DEBUG, "EXIT");
                return node;
            }
        }
        log.log(log.DEBUG, "aName: " + aName + " was not found!");
        log.log(log.DEBUG, "EXIT");
        return null;
    }

    public void read(StorableInput aPayload) throws IOException {
        super.read(aPayload);
    }

    public void write(StorableOutput aPayload) throws IOException {
        super.write(aPayload);
    }

    protected void reset(Node.NodeMemento aState) {
        log.log(log.DEBUG, "ENTRY");
        log.log(log.DEBUG, "Not implemented!");
        log.log(log.DEBUG, "EXIT");
    }

    private void initOSGiServices() {
        log.log(log.DEBUG, "ENTRY");

        if(fChildren.size() > 0) {
            log.log(log.DEBUG, "removing previous service nodes...");
            for(int i=fChildren.size(); i-->0; ) {
                ((Node)fChildren.elementAt(i)).delete(false, null);
            }
            fChildren.clear();
        }

        Hashtable services = getServices();
        Enumeration pe = services.keys();

        Leaf leaf = null;
        Interior interior = null;

        // Each distinct interface name becomes one leaf whose value is the empty string taken from
        // the table.
        while(pe.hasMoreElements()) {
            String key = (String)pe.nextElement();
            String value = (String)services.get(key);
            addChild(false, 0, OSGiAgentConstants.textplain, key, value, null);
        }
        log.log(log.DEBUG, "EXIT");
    }

    private Hashtable getServices() {
        log.log(log.DEBUG, "ENTRY");
        Hashtable services = new Hashtable();

        try {
            // Null class and null filter request every registered service. If the framework
            // returns null, the for-each throws, the catch logs it at ERROR, and only the bundle
            // headers below contribute names.
            ServiceReference[] refs = bc.getServiceReferences((String) null, null);
            for(ServiceReference ref : refs) {
                // The interface names are the objectClass property; the text of ref.toString()
                // differs between frameworks ("{a.B, c.D}={service.id=5}", "[a.B, c.D]").
                String[] interfaces = (String[]) ref.getProperty(Constants.OBJECTCLASS);
                for(int j=0; j < interfaces.length; j++) {
                    // Trimming keeps a name with stray spaces from becoming a separate key.
                    services.put(interfaces[j].trim(), "");
                }
            }
        } catch(Exception e) {
            log.log(log.ERROR, "Exception", e);
        }
        log.log(log.DEBUG, "Number of services found (Reference): " + services.size());

        // Exported services
        Bundle [] bundles = bc.getBundles();

        for(int i = 0; i < bundles.length; i++) {
            // getHeaders returns the bundle's manifest headers as a Dictionary. Export-Service is
            // read from it as a comma-separated list.
            Dictionary headers = bundles[i].getHeaders();

            String exportedServices = (String)headers.get("Export-Service");

            if (exportedServices!=null) {
                // Example: the header "a.B, c.D" gives the tokens "a.B" and " c.D", which are
                // stored as "a.B" and "c.D".
                StringTokenizer interfaces = new StringTokenizer(exportedServices, ",");
                int interfaces_count = interfaces.countTokens();
                for(int j=0; j < interfaces_count; j++) {
                    services.put(interfaces.nextToken().trim(), "");
                }
            }
        }
        // This is the size after both sources are merged, so it counts distinct names, not
        // services.
        log.log(log.DEBUG, "Number of services found (Export): " + services.size());
        log.log(log.DEBUG, "EXIT");
        return services;
    }
}
