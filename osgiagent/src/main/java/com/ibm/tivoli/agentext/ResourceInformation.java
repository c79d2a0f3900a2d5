/*
 * Collects facts about the local OSGi framework for callers in this package. It provides service
 * interface names, exported packages with versions, and a fixed resource table. The constructor
 * stores the bundle context and fills the resource table once. getServices and getPackages query
 * the framework again on every call and return a new table each time.
 */
package com.ibm.tivoli.agentext;

import com.ibm.pvc.internal.osgiagent.core.impl.OSGiAgentBundleActivator;
import com.ibm.pvc.osgiagent.core.impl.LogTracker;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.StringTokenizer;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.packageadmin.ExportedPackage;
import org.osgi.service.packageadmin.PackageAdmin;

public class ResourceInformation {

    /**
     * Every framework query goes through this context.
     */
    private BundleContext bc = null;
    private LogTracker log = OSGiAgentBundleActivator.log;

    /**
     * Holds Integer.MAX_VALUE, which is 2147483647, boxed as a Long. init stores this one instance
     * under every resource key.
     */
    private static final Long UNKNOWN_SO_MAKE_REALLY_BIG = new Long(Integer.MAX_VALUE);

    // HashTable containing resources (RM Object) informations
    protected Hashtable results;
	
    /**
     * Package-private constructor. It fills results straight away, so getResources never returns
     * null after construction.
     */
    ResourceInformation(BundleContext bc) {
        this.bc = bc;
        init();
    }

    /**
     * Merges two sources of names: the interface list parsed from each service reference's text,
     * and each bundle's Export-Service header. A name found in both appears once.
     */
    public Hashtable getServices() {
        log.log(log.DEBUG, "ENTRY");
        Hashtable services = new Hashtable();
	
        try {
            ServiceReference[] refs = bc.getServiceReferences((String) null, null);
            for(ServiceReference ref : refs) {
                // Takes the text before the first brace and splits it on commas. For "{a.B,
                // c.D}={service.id=5}", the first token is "a.B, c.D", which yields "a.B" and
                // "c.D".
                String interface_group = new StringTokenizer(ref.toString(),"{}").nextToken().trim();
                StringTokenizer interfaces = new StringTokenizer(interface_group, ",");
                int interfaces_count = interfaces.countTokens();

                for(int j=0; j < interfaces_count; j++) {
                    services.put(interfaces.nextToken().trim(), "");
                }
            }
        } catch(Exception e) {
            // If getServiceReferences returns null or parsing throws, the error is logged and the
            // table keeps only what was added before the failure.
            log.log(log.DEBUG, "Exception", e);
        }
        log.log(log.DEBUG, "Number of services found (Reference): " + services.size());

        // Exported services
        Bundle [] bundles = bc.getBundles();

        for(int i = 0; i < bundles.length; i++) {
            Dictionary headers = bundles[i].getHeaders();

            String exportedServices = (String)headers.get("Export-Service");

            // Bundles without the header are skipped. The header names are trimmed and merged into
            // the same table.
            if (exportedServices!=null) {
                StringTokenizer interfaces = new StringTokenizer(exportedServices, ",");
                int interfaces_count = interfaces.countTokens();
                for(int j=0; j < interfaces_count; j++) {
                    services.put(interfaces.nextToken().trim(), "");
                }
            }
        }
        log.log(log.DEBUG, "Number of services found (Export): " + services.size());
        log.log(log.DEBUG, "EXIT");
        return services;
    }

    /**
     * Applies the same filter as the packages subtree: a package is kept only if it has an
     * exporting bundle and is not pending removal. A missing version becomes an empty string.
     */
    public Hashtable getPackages() {
        log.log(log.DEBUG, "ENTRY");
        Hashtable packages = new Hashtable();

        ServiceReference packageAdminReference = bc.getServiceReference("org.osgi.service.packageadmin.PackageAdmin");
        PackageAdmin packageAdmin = (PackageAdmin)bc.getService(packageAdminReference);
        ExportedPackage[] packagesArray = packageAdmin.getExportedPackages((Bundle) null);
        bc.ungetService(packageAdminReference);

        int numPackages = packagesArray.length;
        log.log(log.DEBUG, "Number of packages found: " + numPackages);

        for(int i=0; i < numPackages; i++) {
            String packageName = packagesArray[i].getName();
            String packageVersion = packagesArray[i].getSpecificationVersion();
            if (packageVersion == null) packageVersion = "";
            try {
                if (packagesArray[i].getExportingBundle() != null &&
                        packagesArray[i].isRemovalPending() == false) {
                    packages.put(packageName, packageVersion);
                    log.log(log.DEBUG, "Found packageName: " + packageName + ", packageVersion: " + packageVersion);
                }
            } catch(Exception e) {
                // A failure on one package is logged and that package is skipped.
                log.log(log.DEBUG, "Exception", e);
            }
        }
        log.log(log.DEBUG, "EXIT");
        return packages;
    }

    public Hashtable getResources() {
        // Returns the table itself, so changes a caller makes are seen by later callers.
        return results;
    }	
	
    /**
     * Replaces any earlier table with a new one holding ten fixed keys, all mapped to the same
     * Long.
     */
    private void init() {
        log.log(log.DEBUG, "ENTRY");
        results = new Hashtable();

        Long value = UNKNOWN_SO_MAKE_REALLY_BIG;

	results.put("NewSpaceSize", value);
	results.put("OldSpaceSize", value);
	results.put("BundleStorage", value);
	results.put("Quota", value);
	results.put("RAM", value);
	results.put("TotalRAM", value);
	results.put("Threads", value);
	results.put("OpenFiles", value);
	results.put("Sockets", value);
	results.put("Files", value);
	log.log(log.DEBUG, "EXIT");
    }

}
