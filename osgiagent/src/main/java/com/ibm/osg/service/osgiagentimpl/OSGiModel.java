package com.ibm.osg.service.osgiagentimpl;

import com.ibm.syncml4j.Memento;
import com.ibm.syncml4j.SyncMLException;
import com.ibm.syncml4j.dm.AbstractInterior;
import com.ibm.syncml4j.dm.AccessControlList;
import com.ibm.syncml4j.dm.DFProperty;
import com.ibm.syncml4j.dm.Interior;
import com.ibm.syncml4j.dm.custom.Model;
import com.ibm.syncml4j.util.StorableInput;
import com.ibm.syncml4j.util.StorableOutput;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.packageadmin.ExportedPackage;
import org.osgi.service.packageadmin.PackageAdmin;

/**
 * This class represents the core OSGiAgent's model data.
 *
 */
public class OSGiModel implements Model {

    protected int statusCode = OSGiAgentConstants.STATUS_REJECTED;
    protected String statusMessage = "";

    private static OSGiAgentServiceImpl parent = null;
    private static BundleContext bc = OSGiAgentBundleActivator.bc;

    private static int URLCount = 0;
    private static int xferCount = 0;
    private static int installCount = 0;
    private static long startTimeStamp = 0;
    private static long stopTimeStamp = 0;
    private UrlCopy urlCopy = null;
    private boolean autoStartBundles = false;
    private Vector uninstallDeepBundleList = null;
    private LogTracker log = OSGiAgentBundleActivator.log;

    private String sentEndOfSoftwareListEvent = "0";

    public static int getURLCount() {
	return URLCount;
    }

    public static int getInstallCount() {
	return installCount;
    }

    public static int getXferCount() {
	try {
	    xferCount = UrlCopy.getXferCount();
	}
	catch (NullPointerException npe) {
	    xferCount = 0;
	}
	return xferCount;
    }

    public static long getXferByteCount() {
	long xferByteCount = 0;
	try {
	    xferByteCount = UrlCopy.getXferByteCount();
	}
	catch (NullPointerException npe) {
	    xferByteCount = 0;
	}
	return xferByteCount;
    }

    public static long getStartTimeStamp() {
	return startTimeStamp;
    }

    public static long getStopTimeStamp() {
	return stopTimeStamp;
    }

    /**
     * This method sets up model's reference to its parent OSGiAgentServiceImpl.
     * @param _parent OSGiAgentServiceImpl
     */
    public static void setCoreAgentServiceImpl(OSGiAgentServiceImpl _parent) {
	parent = _parent;
    }

    /**
     * Reads nothing; only traces entry and exit.
     * @param input Input stream.
     * @exception IOException
     */
    public void read(StorableInput input) throws IOException {
	log.log(log.DEBUG, "ENTRY");
	log.log(log.DEBUG, "EXIT");
    }

    /**
     * Writes nothing; only traces entry and exit.
     * @param output Output stream.
     * @exception IOException
     */
    public void write(StorableOutput output) throws IOException {
	log.log(log.DEBUG, "ENTRY");
	log.log(log.DEBUG, "EXIT");
    }

    /**
     * Returns the attribute value represented by the specified key. 
     * @param aKey attribute key.
     * @return value attribute value.
     * @exception SyncMLException
     */
    public String get(int aKey) {
	log.log(log.DEBUG, "ENTRY");
	log.log(log.DEBUG, "aKey: " + aKey);
	String returnValue = "NOT SET";

	switch (aKey) {
	    case OSGiAgentConstants.STATUS_CODE:
		log.log(log.DEBUG, "STATUS_CODE");
		returnValue = Integer.toString(statusCode);
		break;
	    case OSGiAgentConstants.STATUS_MESSAGE:
		log.log(log.DEBUG, "STATUS_MESSAGE");
		returnValue = statusMessage;
		break;
	    case OSGiAgentConstants.END_OF_SOFTWARE_SELECTION_LIST: {
		log.log(log.DEBUG, "END_OF_SOFTWARE_SELECTION_LIST");
		returnValue = sentEndOfSoftwareListEvent;
	    }
		break;
	    case OSGiAgentConstants.LOAD_SOFTWARE_PACKAGE_URLS: {
		log.log(log.DEBUG, "LOAD_SOFTWARE_PACKAGE_URLS");
		returnValue = "Load software package urls return value";
	    }
		break;
	    case OSGiAgentConstants.UPDATE_RESOURCE_INFORMATION: {
		log.log(log.DEBUG, "UPDATE_RESOURCE_INFORMATION");
		returnValue = "Update resource information return value";
	    }
		break;
	    case OSGiAgentConstants.BUNDLE_CONTROL:
		log.log(log.DEBUG, "BUNDLE_CONTROL");
		bundleControlAction();
		updateResourceInformation();
		returnValue = Integer.toString(statusCode);
		break;
	    case OSGiAgentConstants.AUTO_START_BUNDLES:
		log.log(log.DEBUG, "AUTO_START_BUNDLES");
		returnValue = Integer.toString(statusCode);
		break;
	    case OSGiAgentConstants.LAST_COMMAND:
		log.log(log.DEBUG, "LAST_COMMAND");
		returnValue = "KLUDGE";
		break;
	    default:
		throw new SyncMLException(404);
	}
	log.log(log.DEBUG, "returnValue: " + returnValue);
	log.log(log.DEBUG, "EXIT");
	return returnValue;
    }

    /**
     * Undoes nothing; only traces the given memento.
     * @param theMemento memento to trace.
     */
    public void undo(Memento theMemento) {
	log.log(log.DEBUG, "ENTRY");
	log.log(log.DEBUG, "undo(" + theMemento + ")");
	log.log(log.DEBUG, "EXIT");
    }

    /**
     * Sets the attribute represented by the specified key to the new given attribute value.
     * @param isKeepingMemento 
     * @param aKey attribute key.
     * @param aLocale locale.
     * @param aValue attribute value.
     * @return always null; no memento is kept.
     * @exception SyncMLException
     */
    public Memento set(boolean isKeepingMemento,
	    int aKey,
	    int aLocale,
	    String aValue) {
	log.log(log.DEBUG, "ENTRY");
	log.log(log.DEBUG, "set(" + isKeepingMemento + ", " + aKey + ", " + aLocale + ", " + aValue + ")");
	set(aKey, aValue);
	log.log(log.DEBUG, "EXIT");
	return null;
    }

    /**
     * Sets the attribute represented by the specified key to the given new attribute value.
     * @param aKey attribute key.
     * @param aValue attribute value.
     * @exception SyncMLException
     */
    public void set(int aKey, String aValue) {
	switch (aKey) {
	    case OSGiAgentConstants.STATUS_CODE:
		log.log(log.DEBUG, "STATUS_CODE");
		statusCode = Integer.parseInt(aValue);
		break;
	    case OSGiAgentConstants.STATUS_MESSAGE:
		log.log(log.DEBUG, "STATUS_MESSAGE");
		statusMessage = aValue;
		break;

	    case OSGiAgentConstants.END_OF_SOFTWARE_SELECTION_LIST: {
		log.log(log.DEBUG, "END_OF_SOFTWARE_SELECTION_LIST");
		sentEndOfSoftwareListEvent = aValue;
	    }
		break;

	    case OSGiAgentConstants.LOAD_SOFTWARE_PACKAGE_URLS: {
		log.log(log.DEBUG, "LOAD_SOFTWARE_PACKAGE_URLS");

		// now get all URL of software packages childnames
		AgentInterior2 urls = (AgentInterior2) OSGiAgentServiceImpl.fTree.getNode("./OSGi/SWDist/URLOfSoftwarePackage");
		if (urls == null) {
		    log.log(log.DEBUG, "urlOfSoftwarePackage node does not exist");
		    return;
		}

		String[] nums = urls.childrenNames();
		int numberofURLs = nums.length;
		log.log(log.DEBUG, "numberOfURLs = " + numberofURLs);
		stopTimeStamp = 0;
		installCount = 0;
		startTimeStamp = new Date().getTime();
		URLCount = numberofURLs;
		urlCopy = new UrlCopy();

		String[] fileNames = null;
		try {
		    fileNames = urlCopy.urlCopyFile();
		}
		catch (Exception e) {
		    statusCode = OSGiAgentConstants.STATUS_FAILED_RETRY;
		    OSGiAgentServiceImpl.sendEvent(this, "COPY_FAILED_RETRY");
		    statusMessage = "Could not copy error = " + e.getMessage();
		    URLCount = 0;
		    installCount = 0;
		    xferCount = 0;
		    log.log(log.DEBUG, statusMessage);
		    break;
		}
		Bundle[] bundleList = new Bundle[fileNames.length];
		Bundle b = null;
		String fileName = null;
		for (int i = 0; i < fileNames.length; i++) {

		    fileName = fileNames[i];

		    String file = "file:" + fileName;
		    String installLocation = parent.getBundleInstallLocator().locateBundle(file);
		    log.log(log.DEBUG, "locateBundle returns: " + installLocation);

		    Properties manifestProps = getManifestFromJarFile(fileName);

		    if (manifestProps == null) {
			this.statusCode = OSGiAgentConstants.STATUS_NO_RETRY;
			this.statusMessage = fileName + " is an invalid file, it doesn't contain a META-INF/MANIFEST.MF";
			autoStartBundles = false;// dont bother starting nothing
			break;
		    }

		    String MetaName = manifestProps.getProperty("Bundle-Name", installLocation);
		    String MetaVersion = manifestProps.getProperty("Bundle-Version", "None");
		    log.log(log.DEBUG, "Bundle-Name: " + MetaName + " Bundle-Version: " + MetaVersion);

		    // we want to install a bundle into SMF
		    // At this point we have already copied all bundles specified in the URLOfSoftwarePackage
		    // list.. Now we want to see if they are installed already or not so we can either
		    // install or update
		    if (installLocation != null) {
			try {
			    b = getBundle(MetaName);
			    if (b == null) {
				log.log(log.DEBUG, "Installing bundle: " + installLocation);
				bundleList[i] = bc.installBundle(installLocation);
			    }
			    else {
				log.log(log.DEBUG, "Updating bundle: " + installLocation);
				java.io.InputStream is = null;
				is = new URL(installLocation).openStream();
				b.update(is);
				is.close();

				PackageAdmin pa = getPackageAdmin();
				pa.refreshPackages(null);
				bundleList[i] = null; // we don't need the bundle obj if we updated.
			    }
			    if (!installLocation.trim().startsWith("reference:")) {
				(new File(fileName)).delete();
			    }
			    this.statusCode = OSGiAgentConstants.STATUS_OK;
			    this.statusMessage = "status ok";
			    installCount++;
			    OSGiAgentServiceImpl.sendEvent(this, "INSTALLED_BUNDLE:" + installLocation + "\n" + MetaName + "\n" + MetaVersion);
			} //SecurityException, BundleException
			catch (Exception e) {
			    log.log(log.DEBUG, "Exception: " + e);
			    this.statusCode = OSGiAgentConstants.STATUS_NO_RETRY;
			    this.statusMessage = "Could not install " + installLocation + " Error = " + e.toString();

			    for (int j = i; j >= 0; j--) {
				if (bundleList[j] == null) {
				    continue; // not installed, or updated
				}
				try {
				    log.log(log.DEBUG, "Uninstalling bundle id: " + bundleList[j].getBundleId());
				    bundleList[j].uninstall();
				}
				catch (Exception ex) {
				    log.log(log.DEBUG, "Exception: " + ex);
				    this.statusMessage = "Could not uninstall " + bundleList[j].getLocation() + " Error = " + ex.toString();
				}
			    }
			    for (int k = i; k < fileNames.length; k++) {
				(new File(fileNames[k])).delete();
			    }
			    // need to break out of for loop now, fatal error
			    // the doStart in the next step should never execute later ..dont start bundles
			    autoStartBundles = false;
			    break;
			}
		    }
		    else {
			log.log(log.DEBUG, "Only copied bundle, not installed in SMF");
			bundleList[i] = null;

			OSGiAgentServiceImpl.sendEvent(this, "ONLY_COPIED_BUNDLES:" + fileName + "\n" + MetaName + "\n" + MetaVersion);
		    }
		}

		// only get here if we installed correctly
		if (autoStartBundles) {
		    Bundle aBundle = null;
		    for (int i = 0; i < fileNames.length; i++) {
			aBundle = bundleList[i];
			if (aBundle != null) {
			    try {
				log.log(log.DEBUG, "Starting bundle id: " + aBundle.getBundleId());
				aBundle.start(); //this may throw BundleException
			    }
			    catch (BundleException e) {
				this.statusCode = OSGiAgentConstants.STATUS_NO_RETRY;
				this.statusMessage = "Could not start " + aBundle.getBundleId() + " Error = " + e.toString();
				break;
			    }
			}
		    }
		}

		stopTimeStamp = new Date().getTime();
		autoStartBundles = false; // set it to default
		updateResourceInformation();
		URLCount = 0;
		installCount = 0;
		xferCount = 0;
	    }
		break;

	    case OSGiAgentConstants.UPDATE_RESOURCE_INFORMATION: {
		log.log(log.DEBUG, "UPDATE_RESOURCE_INFORMATION");
		updateResourceInformation();
	    }
		break;

	    case OSGiAgentConstants.BUNDLE_CONTROL:
		log.log(log.DEBUG, "BUNDLE_CONTROL");
		statusCode = OSGiAgentConstants.STATUS_OK;
		break;
	    case OSGiAgentConstants.AUTO_START_BUNDLES:
		log.log(log.DEBUG, "AUTO_START_BUNDLES");
		autoStartBundles = new Boolean(aValue).booleanValue();
		statusCode = OSGiAgentConstants.STATUS_OK;
		break;
	    case OSGiAgentConstants.LAST_COMMAND:
		log.log(log.DEBUG, "LAST_COMMAND");
		statusMessage = aValue;
		break;
	    default:
		throw new SyncMLException(404);
	}
    }

    /**
     * Rebuilds the ./OSGi/SWDist/Has/Resources subtree from the parent's
     * resource table.
     */
    private void updateResourceInformation() {
	log.log(log.DEBUG, "ENTRY");
	ServicesInterior servicesNode = null;
	PackagesInterior packagesNode = null;

	// list the children of the Services and Packages nodes
	servicesNode = (ServicesInterior) OSGiAgentServiceImpl.fTree.getNode("./OSGi/SWDist/Has/Services");
	servicesNode.childrenNames();

	packagesNode = (PackagesInterior) OSGiAgentServiceImpl.fTree.getNode("./OSGi/SWDist/Has/Packages");
	packagesNode.childrenNames();

	// Initialize the ACL and DFProperty of the management object being created
	com.ibm.syncml4j.dm.AccessControlList aclTmp = new AccessControlList();
	aclTmp.allowAll(0);
	aclTmp.allowAll(3);
	aclTmp.allowAll(4);
	aclTmp.allowAll(1);
	aclTmp.allowAll(2);
	com.ibm.syncml4j.dm.DFProperty props = new DFProperty();

	try {
	    Hashtable resourceNodes = parent.getResources();

	    try {
		OSGiAgentServiceImpl.fTree.delete(false, "./OSGi/SWDist/Has/Resources", null);
	    }
	    catch (SyncMLException sme) {
	    }
	    Interior resourcesNode = new Interior((AbstractInterior) OSGiAgentServiceImpl.fTree.getNode("./OSGi/SWDist/Has"),
		    aclTmp,
		    props,
		    "Resources",
		    "My Resources",
		    OSGiAgentConstants.textplain,
		    null);
	    for (Enumeration e = resourceNodes.keys(); e.hasMoreElements();) {
		String currentResourceName = (String) e.nextElement();
		// Add the Interior node
		resourcesNode.addChild(false, 7,
			OSGiAgentConstants.textplain,
			currentResourceName,
			("My " + currentResourceName),
			null);
		// Add the child Leaf
		OSGiAgentServiceImpl.fTree.add(false,
			"./OSGi/SWDist/Has/Resources" + "/" + currentResourceName + "/" + "Value",
			0,
			OSGiAgentConstants.textplain,
			String.valueOf(resourceNodes.get(currentResourceName)),
			null);
	    }
	}
	catch (Exception e) {
	    log.log(log.DEBUG, "Exception : " + e);
	}
	log.log(log.DEBUG, "EXIT");
    }

    private void bundleControlAction() {
	log.log(log.DEBUG, "ENTRY");

	// first get all the steps
	Interior steps = (Interior) OSGiAgentServiceImpl.fTree.getNode("./OSGi/BundleControl/Step");
	Enumeration stepC = steps.children();

	statusCode = OSGiAgentConstants.STATUS_OK;
	statusMessage = "";
	// we do one at a time.. but we don't update resource values or anything
	// until we've stepped thru the entire list then we update() after the list
	// has been walked.

	while (stepC.hasMoreElements()) {
	    Interior curStep = (Interior) stepC.nextElement();

	    String action = curStep.childNamed("Action").getValue(null);
	    String[] namerefs = curStep.childrenNames();
	    // [0] - contains action
	    // [i] for i from 1 to N contain each bundle name
	    Bundle current = null;
	    for (int i = 1; i < namerefs.length; i++) {
		String bundleName = namerefs[i];
		current = getBundle(bundleName);

		if (current == null) {
		    log.log(log.DEBUG, "Bundle: " + bundleName + " was not found, ignoring bundle action");
		    // don't do anything if bundle was not found
		}
		else {
		    try {
			if (action.equalsIgnoreCase("start")) {
			    current.start();
			}
			else if (action.equalsIgnoreCase("stop")) {
			    current.stop();
			}
			else if (action.equalsIgnoreCase("uninstall")) {
			    current.uninstall();
			}
			else if (action.equalsIgnoreCase("uninstalldeep")) {
			    uninstallDeepBundleList = new Vector();
			    uninstallDeepBundleList.clear();
			    buildBundleListToUninstallDeep(current);
			    uninstallDeep();
			    uninstallDeepBundleList = null;
			}
		    }
		    catch (BundleException e) {
			statusCode = OSGiAgentConstants.STATUS_NO_RETRY;
			statusMessage = e.getMessage();
		    }
		}
	    }
	}

	log.log(log.DEBUG, "EXIT");
    }

    private Bundle getBundle(String bundleName) {
	log.log(log.DEBUG, "ENTRY");
	Bundle[] list = bc.getBundles();
	String name = null;
	Dictionary headers = null;
	Bundle theBundle = null;

	for (int j = 0; j < list.length; j++) {
	    headers = list[j].getHeaders();
	    name = (String) headers.get("Bundle-Name");
	    log.log(log.DEBUG, "name: " + name);
	    if (name != null && name.equalsIgnoreCase(bundleName)) {
		log.log(log.DEBUG, "Found bundle named: " + bundleName);
		theBundle = list[j];
		break;
	    }
	}
	log.log(log.DEBUG, "EXIT");
	return theBundle;
    }

    private String[] getBundleImports(Bundle theBundle) {
	log.log(log.DEBUG, "ENTRY");
	String[] packageNames = null;

	Dictionary d = theBundle.getHeaders();
	if (d.size() > 0) {
	    String packages = null;

	    if ((packages = (String) d.get("Import-Package")) != null) {
		StringTokenizer st1 = new StringTokenizer(packages, ",");
		packageNames = new String[st1.countTokens()];
		// remember to parse out attributes and things AFTER the ;
		String packageName = null;
		int i = 0;

		while (st1.hasMoreTokens()) {
		    // carefully remove the stuff, don't know if there is white space
		    packageName = st1.nextToken().trim();
		    if (packageName.indexOf(";") > 0) {
			packageName = packageName.substring(0, packageName.indexOf(";"));
		    }
		    packageNames[i++] = packageName;
		}
	    }
	}
	log.log(log.DEBUG, "EXIT");
	return packageNames;
    }

    private void buildBundleListToUninstallDeep(Bundle theBundle) {
	log.log(log.DEBUG, "ENTRY");
	if (!(uninstallDeepBundleList.contains(theBundle))) {
	    if (theBundle.getBundleId() != 0) {
		uninstallDeepBundleList.add(theBundle);
	    }
	}

	PackageAdmin admin = getPackageAdmin();
	admin.refreshPackages(null);
	String[] imports = getBundleImports(theBundle);

	if (imports != null) {
	    for (int i = 0; i < imports.length; i++) {
		ExportedPackage exPkg = admin.getExportedPackage(imports[i]);
		if (exPkg == null) {
		    continue; // not exported: an optional import, or a piece of a version range
		}
		Bundle b = exPkg.getExportingBundle();
		if (!(uninstallDeepBundleList.contains(b))) {
		    if (b.getBundleId() != 0) {
			buildBundleListToUninstallDeep(b);
		    }
		}
	    }
	}
	log.log(log.DEBUG, "EXIT");
    }

    private void uninstallDeep() throws BundleException {
	log.log(log.DEBUG, "ENTRY");

	PackageAdmin admin = getPackageAdmin();
	admin.refreshPackages(null);
	for (Enumeration e = ((Vector) uninstallDeepBundleList.clone()).elements(); e.hasMoreElements();) {
	    Bundle a = (Bundle) e.nextElement();
	    ExportedPackage[] packages = null;

	    if (((packages = admin.getExportedPackages(a)) != null)) {
		for (int i = 0; i < packages.length; i++) {
		    String pname = packages[i].getName();
		    ExportedPackage exPkg = admin.getExportedPackage(pname);
		    Bundle imports[] = exPkg.getImportingBundles();
		    int count = 0;
		    for (int y = 0; y < imports.length; y++) {

			if (uninstallDeepBundleList.contains(imports[y])) {
			    ++count;
			}
		    }
		    if (count == (imports.length)) {
			log.log(log.DEBUG, "Uninstall deep bundle id: " + a.getBundleId());
		    }
		    else {
			uninstallDeepBundleList.remove(a);
		    }
		}
	    }
	    else {
		if (uninstallDeepBundleList.contains(a)) {
		    log.log(log.DEBUG, "Uninstall deep bundle id: " + a.getBundleId());
		}
	    }
	}

	for (Enumeration en = uninstallDeepBundleList.elements(); en.hasMoreElements();) {
	    Bundle a = (Bundle) en.nextElement();
	    try {
		a.stop();
	    }
	    catch (BundleException be) {
		log.log(log.DEBUG, "Bundle exception: " + be);
		throw be;
	    }
	}

	for (Enumeration en2 = uninstallDeepBundleList.elements(); en2.hasMoreElements();) {
	    Bundle a = (Bundle) en2.nextElement();
	    try {
		a.uninstall();
	    }
	    catch (BundleException be) {
		log.log(log.DEBUG, "Bundle exception: " + be);
		throw be;
	    }
	}
	log.log(log.DEBUG, "EXIT");
    }

    private PackageAdmin getPackageAdmin() {
	log.log(log.DEBUG, "ENTRY");
	ServiceReference sr = bc.getServiceReference(PackageAdmin.class.getName());
	PackageAdmin admin = (PackageAdmin) bc.getService(sr);
	log.log(log.DEBUG, "EXIT");
	return admin;
    }

    /**
     * Retrieves the manifest if it is found in the jarfile data
     *
     * Returns the manifest as properties, or null if it is missing or unreadable
     */
    private Properties getManifestFromJarFile(String filename) {
	Properties manifestProps = null;
	try {
	    ZipFile bundleJar = new ZipFile(new File(filename));
	    ZipEntry manifest = bundleJar.getEntry("META-INF/MANIFEST.MF");
	    if (manifest != null) {
		log.log(log.DEBUG, "Found a manifest!");

		InputStream is = bundleJar.getInputStream(manifest);

		manifestProps = new Properties();
		manifestProps.load(is);
		is.close();
	    }
	    else {
		log.log(log.DEBUG, filename + " is an invalid file, it doesn't contain a META-INF/MANIFEST.MF");
	    }
	    bundleJar.close();
	}
	catch (ZipException ze) {
	    log.log(log.DEBUG, "ZipException processing:" + filename + ":" + ze);
	} catch (IOException e) {
	    log.log(log.DEBUG, "IOException processing:" + filename + ":" + e);
	}
	return manifestProps;
    }
}
