/*
 * Presents the packages exported in the running OSGi framework as a device-management subtree,
 * with one interior node per package that holds a single Version leaf. The child list is rebuilt
 * from PackageAdmin on every childrenNames call, so children and childNamed see only the nodes
 * made by the latest such call. A refresh deletes the old nodes, reads a name-to-version table
 * from getPackages, and passes each pair to addChild. Every method that changes the child list is
 * synchronized on the instance.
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
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.packageadmin.ExportedPackage;
import org.osgi.service.packageadmin.PackageAdmin;

public class PackagesInterior
extends AbstractInterior {

    protected LogTracker log;
    protected BundleContext bc;
    /**
     * Backing list for children, childNamed and childrenNames. Names stay unique because
     * addChild(Node) rejects a duplicate.
     */
    protected Vector fChildren;

    /**
     * Both constructors copy the activator's static log and bc at construction, so the activator
     * must have set them first. The debug call right after would fail on a null log.
     */
    public PackagesInterior() {

        this.log = OSGiAgentBundleActivator.log;
        this.bc = OSGiAgentBundleActivator.bc;
        this.fChildren = new Vector();

        log.log(log.DEBUG, "");

    }

    public PackagesInterior(AbstractInterior aParent,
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
            // Names are compared through toString, the same text that childNamed and childrenNames
            // use. A node whose name equals an existing one throws before it is appended, so the
            // list is left unchanged.
            if (aChild.toString().equals
                    (((Node)fChildren.elementAt(i)).toString()))
                throw SyncMLException.makeSyncMLException(19, 418, aChild, null);
        }
        fChildren.addElement(aChild);
    }

    public synchronized String[] childrenNames() {
        // Because the list is rebuilt here, a package that is no longer exported drops out of the
        // names returned by this call.
        initOSGiPackages();
        if (fChildren.size() < 1)
            return new String[0];

        String[] result = new String[fChildren.size()];
        for (int i=0; i<fChildren.size(); i++)
            result[i] = ((Node)fChildren.elementAt(i)).toString();

        return result;
    }

    protected synchronized Memento deleteChild(boolean aSaved,
            Node aChild) {
        // The returned memento is built with code 12 and refers to the removed node. It is only
        // made when aSaved is true.
        fChildren.removeElement(aChild);
        return (aSaved)
        ? new Node.NodeMemento(this, 12, aChild)
        : null;
    }

    /**
     * Builds a two-level entry: an Interior named aName under this node, and under it a text/plain
     * Leaf named Version that holds aValue. For example, name "org.osgi.framework" with value
     * "1.3" yields <this>/org.osgi.framework/Version = "1.3".
     */
    public synchronized Memento addChild(boolean aSaved,
            int aFormat,
            String aType,
            String aName,
            byte[] aValue,
            Tree.ServerID aServerID) {

        log.log(log.DEBUG, "aName: " + aName + " aValue: " + new String(aValue));

        Leaf node = null;
        AbstractInterior interior = new Interior(this,
                null,
                null,
                aName,
                "My " + aName,
                aType,
                aServerID);

        node = new Leaf(interior,
                null,
                null,
                "Version",
                "My Version",
                OSGiAgentConstants.textplain,
                0,
                aValue,
                null);

        // The memento refers to the new interior, not to its Version leaf.
        return (aSaved)
        ? new Node.NodeMemento(this, 11, interior)
        : null;		
    }

    public synchronized Node childNamed(String aName) {
        // Linear, case-sensitive match on toString. It returns null when no child matches, and it
        // does not refresh the list.
        for (int i=fChildren.size(); i-->0; ) {
            Node node = (Node)fChildren.elementAt(i);
            if (node.toString().equals(aName)) {
                return node;
            }
        }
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

    private void initOSGiPackages() {
        log.log(log.DEBUG, "ENTRY");

        if(fChildren.size() > 0) {
            log.log(log.DEBUG, "removing previous package nodes...");
            // The loop walks backwards and deletes each node without saving a memento. clear()
            // then empties the list, whatever the delete calls left in it.
            for(int i=fChildren.size(); i-->0; ) {
                ((Node)fChildren.elementAt(i)).delete(false, null);
            }
            fChildren.clear();
        }

        Hashtable packages = getPackages();
        Enumeration pe = packages.keys();

        Leaf leaf = null;
        Interior interior = null;

        // Hashtable key order is unspecified, so the child order can differ from one refresh to
        // the next.
        while(pe.hasMoreElements()) {
            String key = (String)pe.nextElement();
            String value = (String)packages.get(key);
            addChild(false, 0, OSGiAgentConstants.textplain, key, value, null);
        }
        log.log(log.DEBUG, "EXIT");
    }

    private Hashtable getPackages() {
        log.log(log.DEBUG, "ENTRY");

        Hashtable packages = new Hashtable();

        ServiceReference packageAdminReference = bc.getServiceReference("org.osgi.service.packageadmin.PackageAdmin");
        PackageAdmin packageAdmin = (PackageAdmin)bc.getService(packageAdminReference);
        // A null bundle asks PackageAdmin for the packages exported by all bundles. The service is
        // released right after the array is obtained.
        ExportedPackage[] packagesArray = packageAdmin.getExportedPackages((Bundle) null);
        bc.ungetService(packageAdminReference);

        int numPackages = packagesArray.length;
        log.log(log.DEBUG, "Number of packages found: " + numPackages);

        for(int i=0; i < numPackages; i++) {
            String packageName = packagesArray[i].getName();
            String packageVersion = packagesArray[i].getSpecificationVersion();
            // Hashtable rejects null values, so a package with no specification version is stored
            // with an empty string.
            if (packageVersion == null) packageVersion = "";
            try {
                // Only packages that still have an exporting bundle and are not pending removal
                // are kept. When two entries share a name, the later one in the array overwrites
                // the earlier.
                if (packagesArray[i].getExportingBundle() != null &&
                        packagesArray[i].isRemovalPending() == false) {
                    packages.put(packageName, packageVersion);
                }
            } catch(Exception e) {
                // A failure on one package is logged and that package is skipped. The loop goes on
                // with the rest.
                log.log(log.DEBUG, "Exception", e);
            }
        }
        log.log(log.DEBUG, "EXIT");
        return packages;
    }
}
