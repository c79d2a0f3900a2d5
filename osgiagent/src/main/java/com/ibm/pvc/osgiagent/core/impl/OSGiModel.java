/*
 * Backs the OSGi nodes of a SyncML device management tree, turning get and set calls with integer
 * keys into actions. A software package load copies each URL, checks it against the server
 * checksum if one is given, installs it or updates it, optionally starts it, and writes status and
 * per-URL native results under ./OSGi/SWDist/Results. Other keys run bundle control steps (start,
 * stop, uninstall, uninstall deep), answer bundle info and test assert queries, or read and write
 * the status. Status code, message and progress counters are static and shared by every instance.
 * startBundles coordinates with native and Eclipse installers through waitLock. Subclasses
 * redirect the tree, copy, checksum, install and update by overriding the protected hooks.
 */
package com.ibm.pvc.osgiagent.core.impl;

import com.ibm.pvc.internal.osgiagent.core.impl.AgentInterior2;
import com.ibm.pvc.internal.osgiagent.core.impl.Checksum;
import com.ibm.pvc.internal.osgiagent.core.impl.OSGiAgentBundleActivator;
import com.ibm.pvc.internal.osgiagent.core.impl.OSGiAgentConstants;
import com.ibm.pvc.internal.osgiagent.core.impl.OSGiAgentServiceImpl;
import com.ibm.pvc.internal.osgiagent.core.impl.PackagesInterior;
import com.ibm.pvc.internal.osgiagent.core.impl.SWTestAssert;
import com.ibm.pvc.internal.osgiagent.core.impl.ServicesInterior;
import com.ibm.pvc.internal.osgiagent.core.impl.UrlCopy;
import com.ibm.pvc.osgiagent.core.NativeInstallResults;
import com.ibm.pvc.osgiagent.core.NativeResults;
import com.ibm.pvc.osgiagent.core.PlatformSpecificService;
import com.ibm.syncml4j.SyncMLException;
import com.ibm.syncml4j.dm.AbstractInterior;
import com.ibm.syncml4j.dm.Interior;
import com.ibm.syncml4j.dm.Memento;
import com.ibm.syncml4j.dm.Model;
import com.ibm.syncml4j.dm.Node;
import com.ibm.syncml4j.dm.Tree;
import com.ibm.syncml4j.util.StorableInput;
import com.ibm.syncml4j.util.StorableOutput;
import com.ibm.tivoli.agentext.ResourceTree;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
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
 * Certain ftree paths are populated with results from actions.
 */
public class OSGiModel implements Model {
    /**
     * While true, startBundles blocks after starting a bundle until
     * setWaitForNativeInstallToComplete(false) notifies waitLock; it is read and written under
     * that lock.
     */
    private static volatile boolean WaitForNativeInstallToComplete = false;
    /**
     * The single monitor for the native wait, the stored native results and the Eclipse handoff;
     * notify wakes only one waiting thread.
     */
    public static Object waitLock = new Object();// create a lock for synchronize native bundle and osgi bundle
    /**
     * Holds only the latest reported result, because each report replaces it; startBundles copies
     * it into the per-run table under the URL number of the bundle it was waiting on.
     */
    private static NativeInstallResults nativeInstallResults = null;//static NativeInstallResults
    /**
     * Rebuilt at the start of each startBundles run; keys are Integer URL positions and values are
     * NativeInstallResults.
     */
    private Hashtable nativeInstallResultsList = null; //list containing native bundle install results
    private BundleContext bc = OSGiAgentBundleActivator.bc; 
    
    public static final String copyrightString = "\n\nLicensed Materials - Property of Example Vendor\n5724-B07, 5724-D48\nPackage: com.ibm.pvc.osgiagent.core\n(C) Copyright Example Vendor 2003,2004. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Vendor.\n\n";

    private static final String PlatformSpecificServiceClass = "com.ibm.pvc.osgiagent.core.PlatformSpecificService";
    /**
     * Shared by every model in the JVM and reported by get; it starts as rejected until an action
     * sets it.
     */
    protected static volatile int statusCode = OSGiAgentConstants.STATUS_REJECTED;
    protected static volatile String statusMessage = "";
    protected StatusParms statusParms = null;
    /**
     * Taken from UrlCopy during a load; entry i is the URL that files[i] was copied from and the
     * URL number used in result paths.
     */
    private ArrayList urlStringList = null;
    private int updateOnlyCount;
    private int installSuccessCount;
    /**
     * Must be set through setCoreAgentServiceImpl before a load, because the load asks its bundle
     * install locator where each file goes.
     */
    private static OSGiAgentServiceImpl parent = null;
    
    /**
     * The progress counters and timestamps are static so they can be read through the getters
     * while a load runs; a load resets them at its end.
     */
    private static volatile int URLCount = 0;
    private static volatile int xferCount = 0; 
    private static volatile int installCount = 0;  
    private static volatile long startTimeStamp = 0;
    private static volatile long stopTimeStamp = 0;
    
    private UrlCopy urlCopy = null;
    
    /**set by auto_start_bundle node if true*/
    private boolean autoStartBundles = false; 
    
    /**for bundle uninstall deep, a list of bundles to uninstall deep*/
    private Vector uninstallDeepBundleList = null;
    
    /** This service is used to look up fragment bundles*/
    private PlatformSpecificService platformSpecificService = null; 

    private LogTracker log = OSGiAgentBundleActivator.log;

    public static final String MSGKEY_CANNOT_COPY = "OSGi_CANNOT_COPY";
    public static final String MSGKEY_CHECKSUM_ERROR = "OSGi_CHECKSUM_ERROR";
    public static final String MSGKEY_CHECKSUM_EXCEPTION = "OSGi_CHECKSUM_EXCEPTION";
    public static final String MSGKEY_MANIFAST_NOTFOUND = "OSGi_MANIFAST_NOTFOUND";
    public static final String MSGKEY_OK = "OSGi_SUCCESS";
    public static final String MSGKEY_SW_DIST_OK="OSGi_SW_DIST_OK";
    public static final String MSGKEY_CANNOT_INSTALL_URL="OSGi_CANNOT_INSTALL_URL";
    public static final String MSGKEY_CANNOT_START_URL_EXCEPTION = "OSGi_CANNOT_START_URL_EXCEPTION";
    public static final String MSGKEY_CANNOT_START_URL_BAD_RC = "OSGi_CANNOT_START_URL_BAD_RC";
    public static final String MSGKEY_CANNOT_BUILD_RESULT_TREE = "OSGi_CANNOT_BUILD_RESULT_TREE";
    public static final String MSGKEY_BUNDLE_NOT_FOUND = "OSGi_BUNDLE_NOT_FOUND";

    /**
     * The last value set for the bundle info arguments key; a later get of the results key builds
     * its answer from it, and it stays "none" until set.
     */
    private String bundleInfo = "none";
    private String testAssertInfo = "none";
    public static final String RESULTS_PATH = "./OSGi/SWDist/Results";
    public static final String NATIVE_RESULTS_PATH = "./OSGi/SWDist/Results/Native";
    public static final String STATUS_PARMS_PATH = "./OSGi/SWDist/Results/StatusParms";
    public static final String MSG_PARMS_RELATIVE_PATH = "/MsgParms";
    
    public static int getURLCount() { return URLCount; }
    public static int getInstallCount() { return installCount; }
    public static int getXferCount() {
    	try { 
    		// Any NullPointerException raised while reading the count gives 0 instead.
    		xferCount = UrlCopy.getXferCount();
    	} catch (NullPointerException noURLCopy) {
    		xferCount = 0;
    	}
        return xferCount; 
    }
    public static long getXferByteCount() {
    	long xferByteCount = 0;
    	try { 
    		xferByteCount = UrlCopy.getXferByteCount();
    	} catch (NullPointerException noURLCopy) {
    		xferByteCount = 0;
    	}
        return xferByteCount; 
    }
    public static long getStartTimeStamp() { return startTimeStamp; }
    public static long getStopTimeStamp() { return stopTimeStamp; }
    
    public static void setCoreAgentServiceImpl(OSGiAgentServiceImpl parent) {
        OSGiModel.parent = parent;
    }
    public static OSGiAgentServiceImpl getCoreAgentServiceImpl() {
        return parent;
    }

    // The tree, download, checksum, install and update of software distribution; a model of
    // another tree overrides them.
    protected Tree getTree() {
        return OSGiAgentServiceImpl.fTree;
    }
    protected UrlCopy getUrlCopy() {
        return new UrlCopy();
    }
    protected String getCheckSum(Checksum cs, String path, String expectedResults) throws Exception {
        return cs.getChecksum(path);
    }
    /**
     * The default ignores the bundle array and URL number; they are passed for overriding models.
     */
    protected Bundle installBundle(Bundle bundles[], int urlNumber, String location) throws BundleException {
        return bc.installBundle(location);
    }
    protected void updateBundle(Bundle bundle, InputStream in) throws BundleException {
        bundle.update(in);
    }
    public static void setWaitForNativeInstallToComplete(boolean aWaitForNativeInstallToComplete) {
    	synchronized(waitLock){
    		// Setting true drops the previous result so that an earlier bundle's result is not
    		// reused. Setting false wakes the thread blocked in startBundles, so results must be
    		// reported before the flag is cleared.
    		WaitForNativeInstallToComplete = aWaitForNativeInstallToComplete;
    		if (WaitForNativeInstallToComplete == true) { 
    			nativeInstallResults = null;
    		} else {
    			waitLock.notify(); //wake up the waiting  process if blocked
    		}
    	}
    }
    public static void setNativeInstallCompletionResults(Hashtable results) {
    	System.out.println("results: "+results);
    	synchronized(waitLock){ 
    		// Stored under the lock, so the thread woken by the later notify reads this result.
    		nativeInstallResults = new NativeInstallResults(results);
    	}
    }
    private void addNativeInstallResultsListTofTree(){
    	// On the first entry the Native node is deleted and recreated, then each URL gets
    	// Native/<n> with URL, BundleName, BundleVersion, an optional MsgKey with MsgParms, and
    	// PreInstall, Install and PostInstall each holding exitValue, stdout and stderr. An empty
    	// table leaves the tree untouched.
    	boolean isNativeInterior = true;
		NativeInstallResults nativeInstallResults;
		ArrayList msgParms = null;
	    Set keyset = nativeInstallResultsList.keySet() ;
	    Interior urlInterior = null;
		for (Iterator itr = keyset.iterator();itr.hasNext();) {
			Integer urlNumber = (Integer)itr.next();
			// The delete and recreate happen once per call, before the first URL, so results from
			// an earlier run never mix with these.
			if(isNativeInterior){
				//create the /OSGi/SWDist/Results/Native node
				//if this node already exists, deletes it
				try{
					getTree().delete(false, NATIVE_RESULTS_PATH, (Memento)null);
				}catch(Exception e){
					// node doesn't exist because of a previous delete; ignore
				}
				new Interior((AbstractInterior)
								getTree().getNode(RESULTS_PATH), null, null, "Native", "My Native", OSGiAgentConstants.textplain,
								null);
				isNativeInterior = false;
			}
			try{
				String urlResultPath = NATIVE_RESULTS_PATH + "/" +urlNumber;
				log.log(log.DEBUG,"Writing native results to ftree urlNumber="+urlNumber);
				// Hashtable keys come back in no fixed order, so URL nodes may be written in any
				// order.
				nativeInstallResults = (NativeInstallResults)nativeInstallResultsList.get(urlNumber);
				//create the /OSGi/SWDist/Results/Native/<urlNumber> node for this urlNumber
				urlInterior = new Interior((AbstractInterior)
						getTree().getNode(NATIVE_RESULTS_PATH), null, null, urlNumber.toString(), "My Url", OSGiAgentConstants.textplain,
						null);
				
				//put the url at /OSGi/SWDist/Results/Native/<urlNumber>/URL node
				getTree().add(false, urlResultPath + "/URL", 0, OSGiAgentConstants.textplain,
						((String)urlStringList.get(urlNumber.intValue())).getBytes(), null);
				//put the bundleName at /OSGi/SWDist/Results/Native/<urlNumber>/BundleName node
				getTree().add(false, urlResultPath + "/BundleName", 0, OSGiAgentConstants.textplain,
						nativeInstallResults.getBundleName().getBytes(), null);
				//put the version at /OSGi/SWDist/Results/Native/<urlNumber>/BundleVersion node
				getTree().add(false, urlResultPath + "/BundleVersion", 0, OSGiAgentConstants.textplain,
						nativeInstallResults.getBundleVersion().getBytes(), null);
				// MsgKey and MsgParms are written only when the key is non-null and not empty.
				if ((nativeInstallResults.getMsgKey() != null) && (!nativeInstallResults.getMsgKey().equals(""))){//if msgkey is present
					//put the msgKey at /OSGi/SWDist/Results/Native/<urlNumber>/MsgKey node
					getTree().add(false, urlResultPath + "/MsgKey", 0, OSGiAgentConstants.textplain,
							nativeInstallResults.getMsgKey().getBytes(), null);
					//create the MsgParms node of this native bundle
					msgParms = nativeInstallResults.getMsgParms();
					urlInterior.addChild(false, 7, OSGiAgentConstants.textplain, "MsgParms", "My My MsgParms", null);
					// Entry 0 of MsgParms holds the URL number itself, and the parameters follow
					// from 1; URL 2 with parameters "a" and "b" gives MsgParms/0 = "2", /1 = "a"
					// and /2 = "b".
					getTree().add(false, NATIVE_RESULTS_PATH +"/"+urlNumber+MSG_PARMS_RELATIVE_PATH+"/"+0, 0, OSGiAgentConstants.textplain, (urlNumber+ "").getBytes(), null);
					if (msgParms!= null && msgParms.size()>0){
						log.log(log.DEBUG,"bundle message parm list="+msgParms);
						//put the MsgParms at /OSGi/SWDist/Results/Native/<urlNumber>/MsgParms node
						for(int i=0; i<msgParms.size();i++){
							String parm = (String)msgParms.get(i);
							// The first null parameter ends the list, and later parameters are not
							// written.
							if (parm == null) break;
							getTree().add(false, NATIVE_RESULTS_PATH +"/"+urlNumber+MSG_PARMS_RELATIVE_PATH+ "/"+(i+1), 0, OSGiAgentConstants.textplain, parm.getBytes(), null);
						}
					}
				}
				
				// The three step interiors must exist before their exitValue, stdout and stderr
				// leaves are added below.
				urlInterior.addChild(false, 7, OSGiAgentConstants.textplain, "PreInstall", "My My PreInstall", null);
				urlInterior.addChild(false, 7, OSGiAgentConstants.textplain, "Install", "My My Install", null);
				urlInterior.addChild(false, 7, OSGiAgentConstants.textplain, "PostInstall", "My My PostInstall", null);
				
				NativeResults nativeResults = new NativeResults(nativeInstallResults.getPreInstall());
				getTree().add(false, urlResultPath + "/PreInstall/exitValue", 0, OSGiAgentConstants.textplain,
						String.valueOf(nativeResults.getReturnCodeInString()).getBytes(), null);
				getTree().add(false, urlResultPath + "/PreInstall/stdout", 0, OSGiAgentConstants.textplain,
						nativeResults.getStdoutString().getBytes(), null);
				getTree().add(false, urlResultPath + "/PreInstall/stderr", 0, OSGiAgentConstants.textplain,
						nativeResults.getStderrString().getBytes(), null);
				
				nativeResults = new NativeResults(nativeInstallResults.getInstall());
				getTree().add(false, urlResultPath + "/Install/exitValue", 0, OSGiAgentConstants.textplain,
						String.valueOf(nativeResults.getReturnCodeInString()).getBytes(), null);
				getTree().add(false, urlResultPath + "/Install/stdout", 0, OSGiAgentConstants.textplain,
						nativeResults.getStdoutString().getBytes(), null);
				getTree().add(false, urlResultPath + "/Install/stderr", 0, OSGiAgentConstants.textplain,
						nativeResults.getStderrString().getBytes(), null);
				
				nativeResults = new NativeResults(nativeInstallResults.getPostInstall());
				getTree().add(false, urlResultPath + "/PostInstall/exitValue", 0, OSGiAgentConstants.textplain,
						String.valueOf(nativeResults.getReturnCodeInString()).getBytes(), null);
				getTree().add(false, urlResultPath + "/PostInstall/stdout", 0, OSGiAgentConstants.textplain,
						nativeResults.getStdoutString().getBytes(), null);
				getTree().add(false, urlResultPath + "/PostInstall/stderr", 0, OSGiAgentConstants.textplain,
						nativeResults.getStderrString().getBytes(), null);
			}catch(Exception e){
				// A failure for one URL records a no-retry status and then moves on to the next
				// URL, so the rest of the results are still written.
				log.log(log.DEBUG,"Exception received in building status results ftree"+e.toString());
				e.printStackTrace(System.out);
				setErrorMessage(OSGiAgentConstants.STATUS_NO_RETRY, MSGKEY_CANNOT_BUILD_RESULT_TREE, e.toString());
			}	
		}
    }

    /**
     * read and write do nothing, because the tree stores and restores this node as part of the
     * whole tree.
     */
    public void read(final StorableInput i) throws IOException {
        log.log(log.DEBUG,"ENTRY");
        // The entire tree will be read in, including this node, so do nothing
        log.log(log.DEBUG,"EXIT");
    }
    public void write(final StorableOutput o) throws IOException {
        log.log(log.DEBUG,"ENTRY");
        // The entire tree will be written out, including this node, so do nothing
        log.log(log.DEBUG,"EXIT");
    }
    /**
     * Some keys run actions as they are read. BUNDLE_CONTROL runs the stored steps and refreshes
     * resource nodes, then returns the status code. The results keys compute their answer from the
     * arguments set earlier. Unknown keys throw a SyncMLException carrying 404 and the key.
     */
    public String get(int key) {
        log.log(log.DEBUG,"ENTRY get("+key+"."+keyToString(key)+")");
        String returnValue = "NOT SET";
        switch(key) {
		case OSGiAgentConstants.LOAD_SOFTWARE_PACKAGE_URLS: // load software package urls
			returnValue = "Load software package urls return value";
			break;
		case OSGiAgentConstants.UPDATE_RESOURCE_INFORMATION: // update resource information
			returnValue = "Update resource information return value";
			break;
        case OSGiAgentConstants.BUNDLE_CONTROL: // bundle control
        	bundleControlAction();
        	updateResourceInformation();
        	returnValue = Integer.toString(statusCode);
        	break;
        case OSGiAgentConstants.AUTO_START_BUNDLES: // auto start bundles
        	returnValue = Integer.toString(statusCode); 
        	break;
        case OSGiAgentConstants.BUNDLE_INFO_CMD_ARGS: // bundle info command arguments
            log.log(log.DEBUG,"get bundle info command. bundleInfo="+bundleInfo);
            returnValue="Bundle Info Cmd Args";
            break;
        case OSGiAgentConstants.BUNDLE_INFO_CMD_RESULTS: // bundle info command results
                log.log(log.DEBUG,"get bundle info command results. bundleInfo="+bundleInfo);
                returnValue= bundleInfoCmdAction(bundleInfo);
        	break;
        case OSGiAgentConstants.TEST_ASSERT_CMD_ARGS: // test assert command arguments
            log.log(log.DEBUG,"get test_assert_cmd_ARGs. testAssertInfo="+testAssertInfo);
            returnValue="TestAssert Cmd Args";
        	break;
        case OSGiAgentConstants.TEST_ASSERT_CMD_RESULTS: // test assert command results
          log.log(log.DEBUG,"get test_assert_cmd_results. testAssertInfo="+testAssertInfo);
          returnValue= testAssertCmdAction(testAssertInfo);
        	break;   
        case OSGiAgentConstants.STATUS_CODE:
        	returnValue = Integer.toString(statusCode); 
        	break;
        case OSGiAgentConstants.STATUS_MESSAGE:
        	returnValue = statusMessage;
        	break;
        case OSGiAgentConstants.LAST_COMMAND:
        	returnValue = "KLUDGE";
        	break;
        case OSGiAgentConstants.END_OF_SOFTWARE_SELECTION_LIST: //"end_of_software_selection_list"	
        		// Only sends the event; the value returned stays "NOT SET".
        		OSGiAgentServiceImpl.sendEvent(this,
    					"END_OF_SOFTWARE_SELECTION_LIST");
        		break;
        default:
            throw SyncMLException.makeSyncMLException(28,
                                                      404,
                                                      Integer.toString(key),
                                                      null);
        }
        log.log(log.DEBUG,"EXIT-returnValue"+returnValue);
        return returnValue;
    }
    /**
     * Called by SyncML4J Agent
     * 
     */
    public void undo(final Memento m) {
        // Only logs; nothing is reverted, and set always returns a null memento.
        log.log(log.DEBUG,"ENTRY undo("+m+")");
    }
    
    private void cleanupTempLoc(String tempURL, int urlNumber,Bundle[] bundles,String[] files){
    	// Used when URL urlNumber fails. It deletes that URL's local file, uninstalls the bundles
    	// installed for earlier URLs, deletes the copied files from urlNumber onward and removes
    	// the checksum node. A failure at URL 2 of 4 uninstalls bundles[1] and bundles[0] and
    	// deletes files[2] and files[3].
    	File f = new File(tempURL);
		f.delete();
		log.log(log.DEBUG,"urlNumber=" + urlNumber);
		// Entries for updated or copy-only URLs are null; the exception that follows is caught, so
		// those entries are skipped and their updates stay in place.
		for (int i = urlNumber - 1; i >= 0; i--) {
			//un-install bundle
			try{
				log.log(log.DEBUG,"cleanupTempLoc: Uninstalling bundle id: "+bundles[i].getBundleId());
				bundles[i].uninstall();
			}catch(Exception ee){
				log.log(log.DEBUG,"Exception received: "+ee);
			}
		}
		// Files before urlNumber are not touched here, because the install loop already deleted
		// each one after use unless its location was a reference.
		for (int i = urlNumber; i< files.length; i++){	
			f = new File(files[i]);
			f.delete();
		}
		//deletes the /OSGi/SWDist/ChecksumOfSoftwarePackage node
		try {
		// A SyncMLException, for example when the node is absent, is ignored.
		getTree().delete(false, "./OSGi/SWDist/ChecksumOfSoftwarePackage", (Memento)null);
		} catch (SyncMLException swallow) {}
		
    }

    /**
     * Called by SyncML4J Agent
     */
    public Memento set(boolean nextMessageOfCommand, int key, int numChanges, String aValue) {
        // nextMessageOfCommand and numChanges are only logged; the work is done by set(key,
        // value).
        log.log(log.DEBUG,"ENTRY set("+nextMessageOfCommand+", "+key+", "+numChanges+", "+aValue+")");
        set(key, aValue);
        log.log(log.DEBUG,"EXIT");
        return null;
    }
    
    private String keyToString(int key) {
        // Looked up only to label log lines; keys missing from the map show as "unknown".
        String returnValue = (String) keyToStringMap.get(new Integer(key));
        if (returnValue == null) {
            returnValue = "unknown";
        }
        return returnValue;
    }
    /**
     * The handoff with an Eclipse install. isEclipseBundle sets this to the bundle's controlBundle
     * header, and startBundles then waits on waitLock until another thread sets it back to null.
     */
    public static String eclipseControlBundle = null;
 
    
    private boolean isEclipseBundle(Bundle bundle){
    	// A bundle counts as an Eclipse install bundle only when it has a controlBundle header and
    	// a Bundle-Classpath ending in EclipseInstallBundle.jar; the check also stores the control
    	// bundle name.
    	Dictionary headers = bundle.getHeaders();
    	String bundleClasspath = (String)headers.get("Bundle-Classpath");
    	String controlBundle = (String)headers.get("controlBundle");
    	if((controlBundle != null) &&
    			(bundleClasspath != null) &&
    			(bundleClasspath.endsWith("EclipseInstallBundle.jar") )){
    		eclipseControlBundle = (String)headers.get("controlBundle");
    		return true;
    	}   		
		return false;
    }
    /**
     * Commas separate bundle names in the bundle info arguments and entries in its answer; the
     * semicolon separates version from state.
     */
    private final static String LIST_DELIMITER = ",";
    private final static String PARAMETER_DELIMITER = ";";
	 
    public void startBundles(Bundle[] bundles,String[] files){
		// Starts the installed bundles in URL order and skips null entries, which are update-only
		// or copy-only. After each start it waits on waitLock for any native or Eclipse installer
		// that the start triggered. Status is reset to OK first, and the first failure ends the
		// loop, leaving later bundles unstarted. The collected native results are then written to
		// the tree.
		log.log(log.DEBUG,"ENTRY");
		Bundle bundle = null;
		boolean eclipseBundleFlag = false;
            statusCode = OSGiAgentConstants.STATUS_OK;
            statusMessage = MSGKEY_SW_DIST_OK;
            statusParms = null;
            nativeInstallResultsList = new Hashtable();//reset the native bundle result list
			for (int i=0; i<files.length; i++) {
				bundle = bundles[i];
				if (bundle == null) {
					log.log(log.DEBUG,"Update bundle only: urlNumber="+i);
				} else {
					try {
						log.log(log.DEBUG,"***Beginning start bundle process: urlNumber=" + i +" bundle: "+bundle.getLocation());
		    			// Checked before start, because starting the bundle can clear the shared
		    			// name, and the wait below then ends at once.
		    			eclipseBundleFlag = isEclipseBundle(bundle);
						bundle.start();
						synchronized(waitLock){
							log.log(log.DEBUG,"obtain the lock. Bundle: " + bundle.getLocation());
								if (WaitForNativeInstallToComplete == true){
									try{
										// wait until the native install reports completion
										log.log(log.DEBUG,"Wait...Bundle:" + bundle.getLocation());
										waitLock.wait();
										log.log(log.DEBUG,"awaken. Bundle:" + bundle.getLocation());
										nativeInstallResultsList.put(new Integer(i),  nativeInstallResults);
										log.log(log.DEBUG,"Add native install result to the list. statusCode from native bundle="+nativeInstallResults.getStatusCode());
										statusCode = nativeInstallResults.getStatusCode();
									} catch(InterruptedException e) {}						
								}
							// Both waits happen inside one synchronized block. Because the flags
							// are tested under the same lock that the notifier takes, a completion
							// reported before the test is seen without waiting.
							if(eclipseBundleFlag){//for eclipse bundle
								try{
									// wait until the eclipse install notifies completion, unless its control
									// bundle was already installed while the bundle started (the name is cleared)
									log.log(log.DEBUG,"Wait...Bundle:" + bundle.getLocation());
									while (eclipseControlBundle != null) waitLock.wait();
									// Cleared after the wait so the next bundle starts with no
									// pending handoff.
									eclipseControlBundle = null;
									log.log(log.DEBUG,"awaken. Bundle:" + bundle.getLocation());
								} catch(InterruptedException e) {	
									// An interrupt gives up the wait and clears the pending name.
									eclipseControlBundle = null;
								}						
							}
						}
						// The status was set to OK above, so at this point only a native result
						// can make it non-OK; such a result ends the loop and records the URL and
						// its number.
						if(statusCode != OSGiAgentConstants.STATUS_OK){ //native bundle returns an error
							log.log(log.DEBUG, "setting message and status parameters");
		            		statusMessage = MSGKEY_CANNOT_START_URL_BAD_RC;
		            		statusParms = new StatusParms((String)urlStringList.get(i),i+""); 
							log.log(log.DEBUG,"error received from Native bundle. msgkey="+((NativeInstallResults)nativeInstallResultsList.get(new Integer(i))).getMsgKey()+" bundleLocation: "+bundle.getLocation());
							break;
						}
					} catch(BundleException be) {
						// A bundle that fails to start records a no-retry status with its URL,
						// number and exception text, and stops the loop.
						log.log(log.DEBUG,"Could not start "+bundle.getBundleId()+" Error = "+be.toString());
						setErrorMessage(OSGiAgentConstants.STATUS_NO_RETRY,MSGKEY_CANNOT_START_URL_EXCEPTION, (String)urlStringList.get(i), i+"", be.toString());
						break;
					}
				}
	
			}
			//add the native install results to the ftree
            if (nativeInstallResultsList != null){
            	log.log(log.DEBUG,"***adding NativeInstallResultList to Tree...: ");
            	addNativeInstallResultsListTofTree();
            }

		log.log(log.DEBUG,"EXIT");
	}

    public void set(int key, String aValue) {
        // LOAD_SOFTWARE_PACKAGE_URLS runs a whole software distribution. BUNDLE_CONTROL and
        // AUTO_START_BUNDLES only prepare state or status, and the argument keys store values for
        // a later get. Unknown keys throw a SyncMLException carrying 404 and the key.
        log.log(log.DEBUG,"ENTRY set("+key+"."+keyToString(key)+", "+aValue+")");
        switch(key) {
        case OSGiAgentConstants.UPDATE_RESOURCE_INFORMATION:  // update resource information
        	updateResourceInformation();
        	break;
        // The load copies every URL, then for each URL in order verifies its checksum, reads its
        // manifest and installs or updates it. It can then start the bundles and record status. A
        // checksum, manifest or install failure undoes earlier installs through cleanupTempLoc and
        // stops the loop.
        case OSGiAgentConstants.LOAD_SOFTWARE_PACKAGE_URLS: // load software package urls
			Bundle bundle = null;      
			String[] files = null;       
			int numberOfURLs = 0;
			boolean fault = false;
			//delete the /OSGi/SWDist/Results/Native node
			try{
				// Old native results are removed so a new load never shows nodes from the previous
				// run.
				getTree().delete(false, NATIVE_RESULTS_PATH, (Memento)null);
			}catch(SyncMLException swallow){
			}

			AgentInterior2 urlOfSoftwarePackage = (AgentInterior2) getTree()
					.getNode("./OSGi/SWDist/URLOfSoftwarePackage");
			if (urlOfSoftwarePackage == null) {
				// Without the URL node nothing is copied or installed, and the status is left as
				// it was.
				log.log(log.DEBUG,"urlOfSoftwarePackage node does not exist");
			} else {
				String[] urlOfSoftwarePackageChildrenNames = urlOfSoftwarePackage.childrenNames();
				numberOfURLs = urlOfSoftwarePackageChildrenNames.length;
				log.log(log.DEBUG,"numberOfURLs = " + numberOfURLs);
				stopTimeStamp = 0;
				installCount = 0;
				startTimeStamp = ((new java.util.Date()).getTime());
				URLCount = numberOfURLs;
				//Copy the url
				urlCopy = getUrlCopy();
				// Every URL is copied to a local file before any install. A copy failure sends an
				// event, sets a no-retry status, removes the checksum node, zeroes the counters
				// and leaves the switch.
				try {
				files = urlCopy.urlCopyFile();
				//put the File URL into a local variable
				urlStringList = urlCopy.getUrlStringList(); 
				}catch (Exception copyFileE) {
					OSGiAgentServiceImpl.sendEvent(this, "COPY_FAILED_RETRY");
					setErrorMessage(OSGiAgentConstants.STATUS_NO_RETRY,
							MSGKEY_CANNOT_COPY,
								copyFileE.toString());
					log.log(log.DEBUG,"Cannot copy file will not retry, e="
							+ copyFileE.toString());
					copyFileE.printStackTrace(System.out);
					// delete the
					// /OSGi/SWDist/ChecksumOfSoftwarePackage node
					try {
						getTree().delete(false,
								"./OSGi/SWDist/ChecksumOfSoftwarePackage", (Memento) null);
					} catch (SyncMLException swallow) {
					}

					//set the counts to zero
					URLCount = 0;
					installCount = 0;
					xferCount = 0;
					log.log(log.DEBUG, "statusMessage="+statusMessage);
					break;// got a copy exception
				}
				//create a bundle array, this array holds the bundles that have been installed.
				Bundle[] bundles = new Bundle[files.length];                         
				// bundles[i] holds the bundle installed for URL i, or null when URL i was only
				// updated or copied; cleanupTempLoc and startBundles rely on that.
				Node checksumList = null;
				String  bundleName=null;
				String  bundleVersion=null;
				String checksumServer =null;
				String checksumClient = null;
				
				//init the update only count and install success count
				updateOnlyCount = 0;
				// These counts are reported in StatusParms when the load ends with status OK.
				installSuccessCount = 0;
                 for (int i=0; i<files.length; i++) {
                		// Reset on each URL so a checksum found for an earlier URL is not used
                		// again.
                		checksumServer = null;
            		//tempURL holds the local file of the bundle; it is replaced by the path from the install location if that is a file url
                		String tempURL = new String(files[i]);
					
                		//ask delegate the location where the bundle should be installed in SMF
                		String urlLocation = parent.getBundleInstallLocator().locateBundle(files[i]);
                		log.log(log.DEBUG,"locateBundle returns: " + urlLocation);
                		
                		// A null location from the locator means copy only. Any other location is
                		// installed or updated. For file: and reference:file: locations, tempURL
                		// becomes the path that the checksum and manifest read;
                		// "reference:file:/opt/b.jar" loses "reference:" first and then "file:",
                		// giving "/opt/b.jar". Other schemes keep the copied file.
                		if (urlLocation != null && urlLocation.startsWith("file:")) {
                			tempURL = urlLocation.substring(urlLocation.indexOf(":")+1);
                		} else if (urlLocation != null && urlLocation.startsWith("reference:file:")) {
                			tempURL = urlLocation.substring(urlLocation.indexOf(":")+1);
                			tempURL = tempURL.substring(tempURL.indexOf(":")+1);	
                		}
                		log.log(log.DEBUG,"tempURL: " + tempURL);
						
                	//look up the server checksum for this url
						checksumList = (AgentInterior2) getTree().getNode("./OSGi/SWDist/ChecksumOfSoftwarePackage");
						// The server checksum for URL i is the child named by its number, so the
						// first URL reads child "0".
						if(checksumList != null && ((AgentInterior2) checksumList).hasChildren()){
					 	 Node urlChecksumNode = ((AgentInterior2) checksumList).childNamed(String.valueOf(i));
						    if (urlChecksumNode != null) checksumServer = urlChecksumNode.getValue(null);     
						}else{ 
							log.log(log.DEBUG,"checkSumNode has no children.");
						}
						// Without a server checksum the file is used without verification.
						if(checksumServer != null){ 
							log.log(log.DEBUG,"Found checksum node for urlNumber: "+i);
							log.log(log.DEBUG,"Server checksum: " + checksumServer);
							try{	
								checksumClient = getCheckSum(new Checksum(), tempURL, checksumServer);
								log.log(log.DEBUG,"Client checksum: " + checksumClient);
								// The two checksums must match exactly as strings, so a difference
								// in letter case counts as a mismatch.
								if(!checksumServer.equals(checksumClient)){
									log.log(log.DEBUG, "Server / Client checksum mismatch!");
									fault = true;
									setErrorMessage(OSGiAgentConstants.STATUS_NO_RETRY, MSGKEY_CHECKSUM_ERROR, ""+urlStringList.get(i), ""+i);
									cleanupTempLoc(tempURL, i,bundles,files);
									break;
								}
							}catch(ClassNotFoundException cnfe){
								// A missing checksum class is treated as no support, and the URL
								// goes on unverified.
								log.log(log.DEBUG, "No checksum support, ignoring checksum...");
							}
							 catch(Exception e){
								// Any other checksum exception aborts the load like a mismatch.
								log.log(log.DEBUG, "Exception received in processing checksum. Exception: "+e.toString());
								fault = true;
								setErrorMessage( OSGiAgentConstants.STATUS_NO_RETRY, MSGKEY_CHECKSUM_EXCEPTION, ""+urlStringList.get(i),""+i, e.toString());
								cleanupTempLoc(tempURL, i,bundles,files);
								break;
							}
						} else {
							log.log(log.DEBUG, "Checksum node not found for urlNumber: "+ i+", ignore checksum");
						}
					if(!fault){	
						if (urlLocation != null) //install
						{
								//read the manifest of the copied file
								Properties prop = getManifestFromJarFile(tempURL);
								// A file without a manifest aborts the load; autostart is turned
								// off and earlier installs are undone.
								if (prop == null) {
									log.log(log.DEBUG," tempURL is an invalid file, it doesn't contain a META-INF/MANIFEST.MF");
									//no manifest found
									setErrorMessage( OSGiAgentConstants.STATUS_NO_RETRY,MSGKEY_MANIFAST_NOTFOUND,  ""+urlStringList.get(i), ""+i);
									autoStartBundles = false;
									cleanupTempLoc(tempURL, i,bundles,files);
									break;
								}
								// Missing headers fall back to the install location as the name
								// and "None" as the version; the name decides between install and
								// update.
								bundleName = prop.getProperty("Bundle-Name", urlLocation);
								bundleVersion = prop.getProperty("Bundle-Version", "None");
								log.log(log.DEBUG,"Bundle-Name: " + bundleName+" Bundle-Version: "+bundleVersion);
							try {
								// A bundle already installed with the same Bundle-Name, compared
								// without regard to case, is updated in place; otherwise the
								// location is installed as a new bundle.
								Bundle rtBundle = getBundle(bundleName);
								if (rtBundle == null){
									log.log(log.DEBUG,"***Installing bundle: " + urlLocation);
									bundle = installBundle(bundles, i, urlLocation);
									log.log(log.DEBUG,"install bundle, "+urlLocation+" completed. bundle state="+(bundle == null ? "none" : ""+bundle.getState()));
					                bundles[i] = bundle;
					                installSuccessCount++;
								}else{
									log.log(log.DEBUG,"Updating bundle: "+urlLocation);
									// An update reads the new content from the location itself,
									// and then refreshes packages for all bundles so dependents
									// pick up the updated code.
									InputStream is = new URL(urlLocation).openStream();
									updateBundle(rtBundle, is);
									is.close();
									getPackageAdmin().refreshPackages(null);
									bundles[i] = null;
									updateOnlyCount++;
								}
								//Delete the file if its not a reference bundle
	                			if (!(urlLocation.trim().startsWith("reference:")))	{
	                				// The local file is deleted after install or update, unless
	                				// the location starts with "reference:".
	                				log.log(log.DEBUG,"Delete the file: "+tempURL);
	                				File deleteFile = new File(tempURL);
	                				deleteFile.delete();
		                		}	
								//increase the install count and set statusCode and statusMessage
								installCount++;
								// Each successful URL resets the status to OK and sends an
								// INSTALLED_BUNDLE event whose text is the location, the name and
								// the version separated by line breaks.
								statusCode = OSGiAgentConstants.STATUS_OK;
								statusMessage = MSGKEY_SW_DIST_OK;
								statusParms = null;
								//send installation event to event listener
								OSGiAgentServiceImpl.sendEvent(this,"INSTALLED_BUNDLE:"+urlLocation+"\n"+bundleName+"\n"+bundleVersion);
								
							} catch(Exception ex) {
				            	// Any failure in install or update records a no-retry error, turns
				            	// autostart off, uninstalls this URL's bundle if one exists,
				            	// undoes the earlier installs and ends the loop.
				            	log.log(log.DEBUG,"Could not install "+urlLocation+" Error = "+ex.toString());
				            	setErrorMessage(OSGiAgentConstants.STATUS_NO_RETRY,MSGKEY_CANNOT_INSTALL_URL,  ""+urlStringList.get(i), ""+i);
				            	autoStartBundles = false;
				            	//un-install bundle
				            	try{
				            		// For an update the entry is null, and the exception that
				            		// follows is swallowed.
				            		log.log(log.DEBUG,"Uninstalling bundle id: "+bundles[i].getBundleId());
				            		bundles[i].uninstall();
				            	}catch(Exception ee){
				            		//swallow
				            	}
				            	// delete the temp files and undo the earlier installs, then break out of the loop
				            	cleanupTempLoc(tempURL, i,bundles,files);
								break;
							}
						} else {
							log.log(log.DEBUG, "Only copied bundle, not installed in SMF");
							// A copy-only URL leaves the file in place and sends an
							// ONLY_COPIED_BUNDLES event with the local path.
							bundles[i] = null;
							OSGiAgentServiceImpl.sendEvent(this,"ONLY_COPIED_BUNDLES:"+tempURL+"\n"+bundleName+"\n"+bundleVersion);
						}
					}// if(!fault)
                }
               // This block also runs after a manifest or install failure, because those end the
               // loop without setting fault. Since they turned autostart off and left a non-OK
               // status, only the stop time, resource refresh and counter reset apply. Checksum
               // failures skip this block, so stopTimeStamp stays 0.
               if (!fault) {
            	   if(autoStartBundles){//auto start bundles
            		   startBundles(bundles,files);
            	   }
            	   log.log(log.DEBUG,"End of loading software packages: code="+statusCode+" message="+statusMessage);
            	   // On success the status parameters are the install count and the update-only
            	   // count; 2 installs and 1 update write StatusParms/0 = "2" and /1 = "1".
            	   if (statusCode == OSGiAgentConstants.STATUS_OK){
            		   //report save information from success instll and bundle only update
            		   statusParms = new StatusParms(installSuccessCount+"",updateOnlyCount+"");
            	   }
            	   stopTimeStamp = ((new java.util.Date()).getTime());
            	   // Autostart applies to one load only and must be set again before the next
            	   // load.
            	   autoStartBundles = false;//reset the flag
            	   updateResourceInformation();
			        //reset the counts to zero
					URLCount = 0;
					installCount = 0;
					xferCount = 0;
               }
			}
			break;

        case OSGiAgentConstants.BUNDLE_CONTROL: // bundle control
			// Setting the key only marks OK; the steps themselves run when the key is read.
			statusCode = OSGiAgentConstants.STATUS_OK;
			break;
        case OSGiAgentConstants.AUTO_START_BUNDLES: // auto start bundles
        	// True only for "true" in any letter case; any other value, including null, gives
        	// false.
        	autoStartBundles = new Boolean(aValue).booleanValue();
        	statusCode = OSGiAgentConstants.STATUS_OK;
            break;
        case OSGiAgentConstants.BUNDLE_INFO_CMD_ARGS: // bundle info command arguments
        	log.log(log.DEBUG,"set Bundle_INFO_CMD_ARGS aValue"+aValue);
            bundleInfo=aValue;
            break;
        case OSGiAgentConstants.BUNDLE_INFO_CMD_RESULTS: // bundle info command results
        	log.log(log.DEBUG,"set Bundle_INFO_CMD_RESUTLS");
        	break;
        case OSGiAgentConstants.TEST_ASSERT_CMD_ARGS: // test assert command arguments
        	log.log(log.DEBUG,"set TEST_ASSERT_CMD_ARGS aValue"+aValue);
            testAssertInfo=aValue;
            break;
        case OSGiAgentConstants.TEST_ASSERT_CMD_RESULTS: // test assert command results
        	log.log(log.DEBUG,"set TEST_ASSERT_CMD_RESUTLS");
           break;
        case OSGiAgentConstants.STATUS_CODE:
        	// A value that is not a number makes parseInt throw NumberFormatException.
        	statusCode = Integer.parseInt(aValue); 
        	break;
        case OSGiAgentConstants.STATUS_MESSAGE:
        	statusMessage = aValue;
        	break;    	
        case OSGiAgentConstants.LAST_COMMAND:
        	statusMessage = aValue;
        	break;      	
        case OSGiAgentConstants.END_OF_SOFTWARE_SELECTION_LIST: // "end_of_software_selection_list"
        	break;      
        default:
            throw SyncMLException.makeSyncMLException(29,
                                                      404,
                                                      Integer.toString(key),
                                                      null);
        }
        log.log(log.DEBUG,"EXIT");
    }
 
    
    private void updateResourceInformation() { 
		// The three Has nodes must exist with these types. The listed names are discarded, so the
		// calls are made only for what each node class does when its children are listed.
		log.log(log.DEBUG,"ENTRY");
		// list the children of each resource node
		ServicesInterior servicesInterior = (ServicesInterior) getTree().getNode("./OSGi/SWDist/Has/Services");
		servicesInterior.childrenNames ();
		PackagesInterior packagesInterior = (PackagesInterior) getTree().getNode("./OSGi/SWDist/Has/Packages");
		packagesInterior.childrenNames ();
		ResourceTree resourcesInterior = (ResourceTree) getTree().getNode("./OSGi/SWDist/Has/Resources");
		resourcesInterior.childrenNames();
		log.log(log.DEBUG,"EXIT");
    }
    private String testAssertCmdAction(String str) {
        log.log(log.INFO,"testAssertCmdAction" +str);
        // The result is whatever SWTestAssert returns for the stored argument string.
        return SWTestAssert.exec(str);
    }
    private String bundleInfoCmdAction(String str) {
        // For input "a,b", where a has version 1.0 active and 2.0 resolved and b is not installed,
        // the result is "a[1.0;A,2.0;R]". Versions follow Hashtable order, which is not fixed.
        // Names are matched exactly against Bundle-SymbolicName, and tokens are not trimmed, so
        // "a, b" looks up " b".
        log.log(log.DEBUG,"ENTRY");
        String bundleNames = str;
        log.log(log.DEBUG,"Args: bundleNames:"+bundleNames);
        bundleNames=bundleNames.trim();
        String outstr="";
        boolean isFirst=true;
        StringTokenizer  st = new StringTokenizer(bundleNames,LIST_DELIMITER);
         Hashtable bundleInfoTbl = getBundles();
        while(st.hasMoreTokens()) {
            String bn = st.nextToken();
            Hashtable bv = (Hashtable) bundleInfoTbl.get(bn);
            if (bv != null){
                // isFirst is reused by the version loop and is always false when it ends, so every
                // bundle after the first gets a leading comma.
                if (!isFirst){
                    outstr += LIST_DELIMITER;
                }else{
                    isFirst=false;
                }
                //append the bundle name
                outstr += bn +"[";
                Enumeration bvk = bv.keys();
                int count = 0;
                isFirst=true;
                while (bvk.hasMoreElements()) {
                    String key = (String)bvk.nextElement();
                    Hashtable binf = (Hashtable) bv.get(key);
                    String version = (String) binf.get("Bundle-Version");
                    String state = (String) binf.get("Bundle-State");
                    if (!isFirst){
                           outstr += ",";
                       }else{
                           isFirst=false;
                           
                       }
                    outstr += version+PARAMETER_DELIMITER+state;
                    count++;
                    
                }
                outstr += "]";
            }
        }
        
        log.log(log.DEBUG,"str = "+outstr);
        log.log(log.DEBUG,"EXIT");
        return outstr;
    }
    /**
     * The positions matter: bundleControlAction compares the action against entries 0 to 3 by
     * index.
     */
    private static final String [] bundleControlActions = {"start","stop","uninstall","uninstalldeep"};
    private void bundleControlAction() {
        // Every Step child is handled in tree order. Each step names an action followed by bundle
        // names, and a bundle is found by a case-insensitive Bundle-Name match. A missing bundle
        // or a BundleException sets a no-retry status, but later bundles and steps still run, so
        // the last error wins. An unknown action does nothing.
        log.log(log.DEBUG,"ENTRY");
        
        statusCode = OSGiAgentConstants.STATUS_OK;
        statusMessage = MSGKEY_OK;

        // Get the Step interior.
        Interior step = (Interior) getTree().getNode("./OSGi/BundleControl/Step");
        // Get all the children under Step.
        Enumeration enumx = step.children();
        // 0 to many "Step" interiors
        while (enumx.hasMoreElements()) {
            Interior myStepX = (Interior) enumx.nextElement();//Step/1..
            // The Action value is compared without regard to case, and the loop below skips the
            // first child name, taken to be Action.
            String action = myStepX.childNamed("Action").getValue(null);//Action
            String[] names = myStepX.childrenNames();
            log.log(log.DEBUG,"action="+action+" children:"+java.util.Arrays.asList(names).toString());
            //The first child is "Action" and the one's following are bundlenames
            Bundle bundle = null;
            for (int i=1; i<names.length; i++){
                String bundleName = names[i];
                bundle = getBundle(bundleName);
                if (bundle != null) {
                	try{
                		if (action.equalsIgnoreCase(bundleControlActions[0])){//start
                			bundle.start();
                		} else if(action.equalsIgnoreCase(bundleControlActions[1])){//stop
                			bundle.stop();
                		} else if(action.equalsIgnoreCase(bundleControlActions[2])){//uninstall
                			bundle.uninstall();
                		} else if(action.equalsIgnoreCase(bundleControlActions[3])){//uninstall deep feature
                			//start with an empty list for this run
                			uninstallDeepBundleList = new Vector();
                			// A new list for each bundle, so an uninstall deep never carries
                			// bundles over from another step.
                			uninstallDeepBundleList.clear();
                            //get a list of bundles that must not be uninstalled for the feature of uninstall deep
                            prepareNamesOfBundlesThatMustNOTBeUninstalled();
                            //recursively checks the list of import that the bundle and those bundles have
                			buildBundleListToUninstallDeep(bundle);
                			uninstallDeep();
                			//set uninstall deep list to null
                			uninstallDeepBundleList = null;
                		}
                	}catch(BundleException e){
                		// A BundleException, including one rethrown by uninstallDeep, stops only
                		// the current bundle's action.
                		statusCode = OSGiAgentConstants.STATUS_NO_RETRY;
                		statusMessage =e.toString();
                	}
                }else{
                    log.log(log.DEBUG,"Bundle: "+bundleName+ " was not found, ignoring bundle action");
                    // A bundle name that is not found records BUNDLE_NOT_FOUND and moves on to the
                    // next name.
                    statusCode = OSGiAgentConstants.STATUS_NO_RETRY;
                    statusMessage = MSGKEY_BUNDLE_NOT_FOUND;
                }
            }
        }
        log.log(log.DEBUG,"statusCode="+statusCode+" statusMessage="+statusMessage);
        log.log(log.DEBUG,"EXIT");
    }
    /**
     * for keep a map; key(int) -> keyName(String)
     */
    public static Hashtable keyToStringMap = new Hashtable();
    static {
        // Keep these ordered.
        keyToStringMap.put(new Integer(OSGiAgentConstants.STATUS_CODE), "STATUS_CODE");
        // The map only supplies names for keyToString, which is used for logging.
        keyToStringMap.put(new Integer(OSGiAgentConstants.STATUS_MESSAGE), "STATUS_MESSAGE");
        keyToStringMap.put(new Integer(OSGiAgentConstants.END_OF_SOFTWARE_SELECTION_LIST), "END_OF_SOFTWARE_SELECTION_LIST");
        keyToStringMap.put(new Integer(OSGiAgentConstants.ID_OF_SOFTWARE_TO_LOAD), "ID_OF_SOFTWARE_TO_LOAD");
        keyToStringMap.put(new Integer(OSGiAgentConstants.LOAD_SOFTWARE_PACKAGE_URLS), "LOAD_SOFTWARE_PACKAGE_URLS");
        keyToStringMap.put(new Integer(OSGiAgentConstants.UPDATE_RESOURCE_INFORMATION), "UPDATE_RESOURCE_INFORMATION");
        keyToStringMap.put(new Integer(OSGiAgentConstants.BUNDLE_CONTROL), "BUNDLE_CONTROL");
        keyToStringMap.put(new Integer(OSGiAgentConstants.AUTO_START_BUNDLES), "AUTO_START_BUNDLES");
        keyToStringMap.put(new Integer(OSGiAgentConstants.SW_TEST_ASSERT), "SW_TEST_ASSERT");
        keyToStringMap.put(new Integer(OSGiAgentConstants.BUNDLE_INFO_CMD_ARGS), "BUNDLE_INFO_CMD_ARGS");
        keyToStringMap.put(new Integer(OSGiAgentConstants.BUNDLE_INFO_CMD_RESULTS), "BUNDLE_INFO_CMD_RESULTS");
        keyToStringMap.put(new Integer(OSGiAgentConstants.TEST_ASSERT_CMD_ARGS), "TEST_ASSERT_CMD_ARGS");
        keyToStringMap.put(new Integer(OSGiAgentConstants.TEST_ASSERT_CMD_RESULTS), "TEST_ASSERT_CMD_RESULTS");
    }

   
    /**
     * Names of bundles that must not be uninstalled.
     */
    public static Hashtable namesOfBundlesThatMustNOTBeUninstalled = new Hashtable();
    static{ //names from the Bundle-Name header in the manifest of the bundle
   
        // Only the keys are used; each is matched against installed Bundle-Name headers without
        // regard to case, and the values are empty.
        namesOfBundlesThatMustNOTBeUninstalled.put("OSGiAgent","");
        namesOfBundlesThatMustNOTBeUninstalled.put("OSGiAgentServlet","");
        namesOfBundlesThatMustNOTBeUninstalled.put("NativeInstallWatchDog","");
        namesOfBundlesThatMustNOTBeUninstalled.put("OSGiAgentEvent","");
        namesOfBundlesThatMustNOTBeUninstalled.put("OSGiAgentPoll","");
        namesOfBundlesThatMustNOTBeUninstalled.put("OSGiAgentExt","");
        namesOfBundlesThatMustNOTBeUninstalled.put("OSGiAgentExtConfig","");
        namesOfBundlesThatMustNOTBeUninstalled.put("SMF System Bundle","");
        namesOfBundlesThatMustNOTBeUninstalled.put("ConfigurationAdmin","");
        namesOfBundlesThatMustNOTBeUninstalled.put("Win32AgentExt","");
        namesOfBundlesThatMustNOTBeUninstalled.put("Enterprise Management Agent","");
        namesOfBundlesThatMustNOTBeUninstalled.put("Enterprise Management Agent Extension for Linux x86","");
        namesOfBundlesThatMustNOTBeUninstalled.put("Enterprise Management Agent Extension for Win32 x86","");
        namesOfBundlesThatMustNOTBeUninstalled.put("Enterprise Management Agent Configuration","");
        namesOfBundlesThatMustNOTBeUninstalled.put("Management Agent Servlet","");
        namesOfBundlesThatMustNOTBeUninstalled.put("Servlet API","");
        namesOfBundlesThatMustNOTBeUninstalled.put("HTTP Service","");
        namesOfBundlesThatMustNOTBeUninstalled.put("Log Service","");
        namesOfBundlesThatMustNOTBeUninstalled.put("Metatype Service","");
        namesOfBundlesThatMustNOTBeUninstalled.put("HTTPAdaptor Plugin","");
        namesOfBundlesThatMustNOTBeUninstalled.put("HTTPSAdaptor Plugin","");
        namesOfBundlesThatMustNOTBeUninstalled.put("User Admin Service","");
        namesOfBundlesThatMustNOTBeUninstalled.put("Servlet API Compatibility","");
        namesOfBundlesThatMustNOTBeUninstalled.put("PersistenceManager","");
        namesOfBundlesThatMustNOTBeUninstalled.put("Log Redirector","");
        namesOfBundlesThatMustNOTBeUninstalled.put("Web Container","");
        namesOfBundlesThatMustNOTBeUninstalled.put("HTTP Service for Web Container","");
        namesOfBundlesThatMustNOTBeUninstalled.put("Web Application Service","");
    }
    /**
     * Prepare a list of bundles that must NOT be uninstalled, with the bundles they depend on.
     */
    private Vector bundlesThatMustNOTBeUninstalled = null;/* a bundle from the list of bundle that must NOT be uninstalled */
    private void prepareNamesOfBundlesThatMustNOTBeUninstalled(){
        // Rebuilt for each uninstall deep. Each protected name that matches an installed bundle
        // adds that bundle and, recursively, every bundle it imports packages from, so none of
        // them can be removed.
        String name = null;
        Iterator keys = namesOfBundlesThatMustNOTBeUninstalled.keySet().iterator();
        bundlesThatMustNOTBeUninstalled = new Vector();
        while(keys.hasNext()){
            name = (String) keys.next();
            if(getBundle(name) != null)
                buildDependentBundleList(getBundle(name),bundlesThatMustNOTBeUninstalled);
        }
        log.log(log.DEBUG,"bundleThatMustNOTBeUninstalled="+bundlesThatMustNOTBeUninstalled.toString());
    }
    /**
     * Returns the bundle that matches the name.
     */
    private Bundle getBundle(String name) {
        log.log(log.DEBUG,"ENTRY");
        Bundle rtBundle = null;
        // Scans every installed bundle and returns the first whose Bundle-Name matches without
        // regard to case, or null if none does.
        Bundle[] bList = bc.getBundles();
        String bn = null;
        for (int i = 0; i < bList.length; i++) {
            bn = bList[i].getHeaders().get("Bundle-Name");
            // bundles without a Bundle-Name header are skipped
            if (bn != null && bn.equalsIgnoreCase(name)) {
                log.log(log.DEBUG,"Found bundle named: "+name);
                rtBundle = bList[i];
                break;
            }
        }
        log.log(log.DEBUG,"EXIT");
        return rtBundle;
    }
    /**
     * Parse get import the Import-Package bundle headers
     * @param bundle
     * @return array of imports
     */
    private String[] getBundleImports(Bundle bundle){
        log.log(log.DEBUG,"ENTRY");
        String[] rtImportList = null;
        Dictionary headers = bundle.getHeaders();
        if (headers.size() > 0) {//Guarding against old bundles
            String importBundle = (String) headers.get("Import-Package");
            //parse out the import name.
            if (importBundle != null){
                // "org.a;version=1.0, org.b" gives ["org.a", "org.b"]; attributes after the first
                // semicolon are cut off. Returns null when the bundle has no headers or no
                // Import-Package header.
                StringTokenizer  st2 = new StringTokenizer(importBundle,",");
                rtImportList =  new String[st2.countTokens()];
                String importName;
                int importCount = 0;
                while(st2.hasMoreTokens()){
                    importName = st2.nextToken().trim();
                    if (importName.indexOf(";") > 0){
                        importName = importName.substring(0, importName.indexOf(";"));
                    }
                    rtImportList[importCount++] = importName;
                }
                        
            }
        }

        log.log(log.DEBUG,"EXIT");
        return rtImportList;
    }
    /**
     * Recursively adds the bundle and the bundles exporting its imports to the list
     * @param bundle
     * @param list
     */
    private void buildDependentBundleList(Bundle bundle, Vector list){
        // The contains check at entry stops cycles; an exporter reported by PackageAdmin for each
        // imported package is followed recursively.
        if (list.contains(bundle)) return;
        list.add(bundle);
        PackageAdmin pa = getPackageAdmin();
        String[] importList = getBundleImports(bundle);
        if (importList != null) {
            for (int j = 0; j < importList.length; j++) {
                ExportedPackage ep = pa.getExportedPackage(importList[j]);
                if (ep != null){
                    Bundle exportingBundle = ep.getExportingBundle();
                    if (exportingBundle != null && !list.contains(exportingBundle)){
                        buildDependentBundleList(exportingBundle, list);
                    }
                }
            }
        }
    }
    /**
     * The platform service is looked up once and then cached; without it, or when it is not
     * registered, no fragments are returned.
     */
    private Bundle[] getFragments(Bundle bundle){
        log.log(log.DEBUG,"ENTER");
        //get fragments, use the platform specific service to retrieve list of all fragments for a bundle.
        if (platformSpecificService == null){
            ServiceReference sref2 = bc.getServiceReference(PlatformSpecificServiceClass);
            if (sref2 == null) {
                log.log(log.DEBUG,"EXIT");
                return null;
            }
            
            platformSpecificService = (PlatformSpecificService) bc.getService(sref2);
        }
        if (platformSpecificService == null) {
            log.log(log.DEBUG,"EXIT");
            return null;
        }
        log.log(log.DEBUG,"EXIT");
        return platformSpecificService.getBundleFragments(bundle);
          
    }
    /**
     * Recursivly builds a list of bundles to uninstall deep
     * @param bundle
     */
    private void buildBundleListToUninstallDeep(Bundle bundle){
        log.log(log.DEBUG,"ENTRY");
        //skip bundles already in the list; Bundle Id is 0 for System Bundle.
        if(!uninstallDeepBundleList.contains(bundle) && bundle.getBundleId() != 0){
            // The system bundle, id 0, is never added; each fragment the platform service reports
            // is added through the same recursion.
            uninstallDeepBundleList.add(bundle);//create a list 
            //if fragment, add list of fragment bundle to uninstall
             Bundle[] fragmentBundleList = getFragments(bundle);
             if (fragmentBundleList != null){
                 for (int i = 0; i < fragmentBundleList.length; i++) {
                     buildBundleListToUninstallDeep(fragmentBundleList[i]);
                 }    
             }
        }
           
        // The exporters of this bundle's imports are followed even when the bundle itself was not
        // added. Already-uninstalled bundles, bundles already in the list and protected bundles
        // are skipped, which also ends cycles.
        PackageAdmin pa = getPackageAdmin();
        String[] importList = getBundleImports(bundle);
        String importPackageName;
        Bundle exportingBundle = null;

        if (importList != null) {
            for (int j = 0; j < importList.length; j++) {
                importPackageName = importList[j];
                ExportedPackage ep = pa.getExportedPackage(importPackageName);
                if (ep != null){
                    exportingBundle = ep.getExportingBundle();
                    if (exportingBundle != null && exportingBundle.getState() != Bundle.UNINSTALLED){
                        if(!uninstallDeepBundleList.contains(exportingBundle)){//avoid cycle
                            if (exportingBundle != null){
                                if (!bundlesThatMustNOTBeUninstalled.contains(exportingBundle)){
                                    buildBundleListToUninstallDeep(exportingBundle);
                                }    
                            }
                        }
                    }
                        
                }
            }
        }
        log.log(log.DEBUG,"EXIT");
        return;
    }
    /**
    * Remove bundleList to uninstall deep
    */
    private void uninstallDeep() throws BundleException{
        // Works in three passes: prune the list, stop the bundles, then uninstall them. The first
        // stop or uninstall failure is rethrown, so bundles later in the list are left as they
        // are.
        log.log(log.DEBUG,"ENTRY");
        Bundle bundle = null;
        log.log(log.DEBUG,"uninstallDeepBundleList="+uninstallDeepBundleList.toString());
        PackageAdmin pa = getPackageAdmin();
        // Packages are refreshed before the export and import wiring is read below.
        pa.refreshPackages(null);//null means all bundles
        ExportedPackage[] exportedPkgList = null;
        int importingCount=0;
        ExportedPackage exportedPackage = null;
        // The pass runs over a copy because it removes bundles from the list. A bundle stays only
        // if every importer of every package it exports is also in the list. If B exports p to A
        // and C, and C is not listed, B is removed; the bundle the user named can be pruned too.
        for (Enumeration e = ((Vector) uninstallDeepBundleList.clone()).elements(); e.hasMoreElements();){
            bundle = (Bundle) e.nextElement();
            exportedPkgList = pa.getExportedPackages(bundle);
            if(exportedPkgList != null){
                for(int i=0; i< exportedPkgList.length;i++){
                    exportedPackage = pa.getExportedPackage(exportedPkgList[i].getName());
                    Bundle[] importingBundleList = exportedPackage.getImportingBundles();
                    //keep the bundle only if all importers of the package are uninstalled too
                    importingCount=0;
                    for (int j =0; j < importingBundleList.length; j++) { 
                        if (uninstallDeepBundleList.contains(importingBundleList[j])){
                            importingCount++;
                        }
                    }
                    // A package with no importers gives 0 of 0, so it does not cause removal.
                    if(importingCount == importingBundleList.length){
                        log.log(log.DEBUG,"Uninstall deep bundle id: "+bundle.getBundleId()+" location: "+bundle.getLocation());
                    }else{
                        uninstallDeepBundleList.remove(bundle);
                    }
                } 
            }else{
                if(uninstallDeepBundleList.contains(bundle)){
                    log.log(log.DEBUG,"Uninstall deep bundle id: "+bundle.getBundleId()+" location: "+bundle.getLocation());
                }
            }
        }
        //stop all bundles in the list (a fragment cannot be stopped, it is only uninstalled)
        for (Enumeration e = uninstallDeepBundleList.elements(); e.hasMoreElements();){
            bundle = (Bundle) e.nextElement();
            // Fragments, marked by a Fragment-Host header, are not stopped; they are only
            // uninstalled in the next pass.
            if (bundle.getHeaders().get("Fragment-Host") != null) continue;
            try{
                bundle.stop();
            }catch(BundleException ee){
                log.log(log.ERROR,"Bundle exception: "+ee+" bundle location: "+bundle.getLocation());
                throw ee;
            }
        }
        //uninstall all bundles in the list
        for (Enumeration e = uninstallDeepBundleList.elements(); e.hasMoreElements();){
            bundle = (Bundle) e.nextElement();
            try{
                log.log(log.DEBUG,"Unistall bundle: "+bundle.getLocation());
                bundle.uninstall();
            }catch(BundleException ee){
                log.log(log.ERROR,"Bundle exception: "+ee);
                throw ee;
            }
            
        }
        log.log(log.DEBUG,"EXIT");
    }
    /**
     * A helper method to get the PackageAdmin.
     * 
     * @return PackageAdmin
     */
    private PackageAdmin getPackageAdmin() {
        // Looks up the service on every call rather than keeping it.
        ServiceReference sr =
                bc.getServiceReference(
                        "org.osgi.service.packageadmin.PackageAdmin");
        return (PackageAdmin) bc.getService(sr);
    }

    /**
     * Loads META-INF/MANIFEST.MF of the given jar file as Properties.
     * 
     * @param urlString
     * @return Properties, or null if the manifest is missing or cannot be read
     */
    private Properties getManifestFromJarFile(String urlString) {
        Properties prop = null;
        try {
            // The file is opened as a zip and its manifest is parsed as Properties. Null comes
            // back when the entry is missing or on any zip or I/O error, which is only logged.
            ZipFile zf = new ZipFile(new File(urlString));
            ZipEntry propFile = zf.getEntry("META-INF/MANIFEST.MF");
            if (propFile != null) {
                log.log(log.DEBUG,"Found a manifest!");
                InputStream inS = zf.getInputStream(propFile);
                prop = new Properties();
                prop.load(inS);
                inS.close();
            } else {
                log.log(log.DEBUG,urlString + " is an invalid bundle file, it doesn't contain a META-INF/MANIFEST.MF");
            }
            zf.close();
            
            
        } catch (ZipException e) {
        	log.log(log.DEBUG,"ZipException processing:" + urlString + ":" + e);
        } catch (IOException e) {
        	log.log(log.DEBUG,"IOException processing:" + urlString + ":" + e);
        }
        return prop;
    }
    
    /**
     * Each overload sets the status and writes its one to three parameters under
     * Results/StatusParms through the StatusParms constructor; the object itself is not kept in
     * statusParms.
     */
    private void setErrorMessage(int aStatusCode,
    											String msgKey,
    											String parm) 
    		{
			statusCode = aStatusCode;
    		statusMessage = msgKey;
    		new StatusParms(parm);
    	}
    private void setErrorMessage(int aStatusCode,
									String msgKey,
									String parm1,
									String parm2) 
		{
		statusCode = aStatusCode;
		statusMessage = msgKey;
		new StatusParms(parm1, parm2);
	}
    private void setErrorMessage(int aStatusCode,
									String msgKey,
									String parm1,
									String parm2,
									String parm3) 
		{
		statusCode = aStatusCode;
		statusMessage = msgKey;
		new StatusParms(parm1, parm2, parm3);
	}
    /**
     * Return bundles info
     * the returned Table contains information - see below table
     * [key: Bundle-SymbolicName, value Hashtable]
     * inner loop 
     *          [key: Bundle-Version, Value Hashtable]
     *          inner loop
     *        [ key:Bundle-SymbolicName,Bundle-Version, Bundle-State value: String value]        
     * @return bundle info from bundle.getHeaders()
     */
    public Hashtable getBundles(){
    	log.log(log.DEBUG,"ENTRY");
    	// The table is keyed by the raw Bundle-SymbolicName header, then by version, and holds
    	// name, version and state letter. Two bundles with the same name and version share one
    	// entry, and the later one in the framework's list wins.
    	Hashtable bundlesTable = new Hashtable();
    	Bundle[] bundles = bc.getBundles();
    	log.log(log.DEBUG,"numbers of bundles found="+bundles.length);
    	for(int i=0;i < bundles.length; i++){
    		Dictionary headers = bundles[i].getHeaders();
    		String bundleSymbolicName = (String)headers.get("Bundle-SymbolicName");
    		if(bundleSymbolicName != null){//bundles without a symbolic name are skipped
    			String bundleVersion = (String)headers.get("Bundle-Version");
    			// A bundle without Bundle-Version is listed as "0.0.0".
    			if (bundleVersion == null) bundleVersion = "0.0.0";//the OSGi default version
    			//get bundle states
    			int bundleState = bundles[i].getState();
    			String bundleStateTxt ="";
    			switch(bundleState) {
    			case Bundle.ACTIVE:
    				bundleStateTxt = "A";
    				break;
    			case Bundle.INSTALLED:
    				bundleStateTxt = "I";
    				break;
    			case Bundle.RESOLVED:
    				bundleStateTxt = "R";
    				break;
    			case Bundle.UNINSTALLED:
    				bundleStateTxt = "U";
    				break;
    			case Bundle.STARTING:
    				bundleStateTxt = "S";
    				break;
    			case Bundle.STOPPING:
    				bundleStateTxt = "T";
    			}
    			Hashtable bundleInfo = new Hashtable();
    			bundleInfo.put("Bundle-SymbolicName", bundleSymbolicName);
    			bundleInfo.put("Bundle-Version",bundleVersion);
    			bundleInfo.put("Bundle-State",bundleStateTxt);
    			Hashtable vtb = (Hashtable) bundlesTable.get(bundleSymbolicName);
    			if (vtb == null){
    				vtb = new Hashtable();
    			}
    			vtb.put(bundleVersion,bundleInfo);
    			bundlesTable.put(bundleSymbolicName,vtb);
    				
    		}
    	}  
        log.log(log.DEBUG,"EXIT");
    	return bundlesTable;
    }
     
    /**
     * Each constructor stores one to three parameters and at once replaces Results/StatusParms in
     * the tree, so creating one is enough to publish it.
     */
    class StatusParms{
    	ArrayList parms = new ArrayList();
    	public void addStatusParmsTofTree(ArrayList parmsList){
    		// The old node is deleted first, and a failed delete is ignored. A non-empty list
    		// creates the node with children 0 to n-1, and a null entry is skipped but keeps its
    		// index, so ("u", null, "x") writes /0 and /2.
    		log.log(log.DEBUG,"parmsList="+parmsList.toString());
    		//delete the /OSGi/SWDist/Results/StatusParms node
    		try{
    			getTree().delete(false, STATUS_PARMS_PATH, (Memento)null);
    		}catch(Exception e){
    			// node doesn't exist because of a previous delete; ignore
    		}
    		try{
    			//create the StatusParms interior node
    			if(parmsList != null && parmsList.size()>0){
					new Interior(
							(AbstractInterior) getTree().getNode(RESULTS_PATH),
							null, null, "StatusParms", "My StatusParms", OSGiAgentConstants.textplain, null);
					log.log(log.DEBUG,"status parameter list="+parmsList.toString());
					for (int i=0; i< parmsList.size(); i++) {
						if (parmsList.get(i) != null){
							log.log(log.DEBUG,"add to tree=" + STATUS_PARMS_PATH + "/" + i);
							getTree().add(false, STATUS_PARMS_PATH + "/" + i, 0, OSGiAgentConstants.textplain, ((String)parmsList.get(i)).getBytes(), null);
						}
					}
    			}
    		}catch(SyncMLException e){
    			// A tree error is printed and not passed on, so the caller's status is still set.
    			e.printStackTrace(System.out);	
    		}
    	}
    	public StatusParms(String aParm1) {
    			parms.add(aParm1);
    			addStatusParmsTofTree(parms);
    	}
    	
    	public StatusParms(String aParm1, String aParm2){
    			parms.add(aParm1);
    			parms.add(aParm2);
    			addStatusParmsTofTree(parms);
    	}
    	
    	public StatusParms(String aParm1, String aParm2, String aParm3){
    			parms.add(aParm1);
    			parms.add(aParm2);
    			parms.add(aParm3);
    			addStatusParmsTofTree(parms);
    	}
    
    	/**
    	 * Returns the stored list itself, while getParms returns a copy as an array.
    	 */
    	public ArrayList getParmList() {
    			return parms;
    	}
    	
    	public String[] getParms() {
      		return (String[])parms.toArray(new String[0]);
    	}
    	
        public String toString() {
        	return parms.toString();
        }
    }
 
   
}
