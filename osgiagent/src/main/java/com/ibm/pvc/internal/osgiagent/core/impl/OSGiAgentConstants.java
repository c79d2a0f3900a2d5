/*
 * Shared constants for the agent: property names, property and tree key names, SyncML node paths
 * built from root paths plus those keys, log parameter names, and integer command and status
 * codes. Most fields are public static but not final, so any class can reassign them at run time.
 * Derived paths and codes are computed once when the class initializes, from the values in effect
 * at that moment.
 */
package com.ibm.pvc.internal.osgiagent.core.impl;

/**
 * this class defines constants used in multiple classes.
 */

public class OSGiAgentConstants 
{
    public final static String copyrightString = "\n\n(C) Copyright ExampleVendor 2003,2004.\n\n";
    public static String textplain="text/plain";
    public static String SERVICE_VENDOR = "ExampleVendor";
    public static String SERVICE_DESCRIPTION = "OSGi Service Platform - Release 2";
    public static String SYNCML_TREE_FILENAME = "OSGiAgentTree.bin";

    /**
     * These four names share the com.ibm.pvc.osgiagent.core prefix, while OSGIAGENT_DEBUG and
     * OSGI_INSTANCE_AREA below use other prefixes; lookups must use the exact string.
     */
    public static String PROPERTIES_FILE_LOC = "com.ibm.pvc.osgiagent.core.propertiesfileloc";
    public static String LOG_FILE_LOC = "com.ibm.pvc.osgiagent.core.logfileloc";
    public static String TREEBIN_FILE_LOC = "com.ibm.pvc.osgiagent.core.TreeBinPath";
    public static String NOLOGGING = "com.ibm.pvc.osgiagent.core.NoLogging";
    public static String OSGIAGENT_DEBUG = "osgiagent.debug";
    public static String OSGI_INSTANCE_AREA = "osgi.instance.area";
    /**
     * AGENT_KEY and PID hold the same text, which also matches the agent root node name in
     * syncml_OSGIAGENT_nodename without its leading "./".
     */
    public static String AGENT_KEY= "OSGiAgent";
    public static String PID = "OSGiAgent";
    public static String PROPERTIES_SUFFIX = ".properties";
    /**
     * Both separators are read from system properties once, at class initialization, so they
     * reflect the running platform, for example "/" and ":" on Unix or "\" and ";" on Windows.
     */
    public static String FILE_SEPARATOR = System.getProperty("file.separator");
    public static String PATH_SEPARATOR = System.getProperty("path.separator");
    /**
     * Short key names that double as leaf names in the tree; the node paths below append several
     * of them, so renaming a key here also moves its node.
     */
    public static String keyAddr = "Addr";
    public static String keyAddrType = "AddrType";
    public static String keyPortNbr = "PortNbr";
    public static String keyConRef = "ConRef";
    public static String keyAccountID = "AccountID";
    public static String keyServerPW = "ServerPW";
    public static String keyServerNonce = "ServerNonce";
    public static String keyUserName = "UserName";
    public static String keyClientPW = "ClientPW";
    public static String keyClientNonce = "ClientNonce";
    public static String keyAuthPref = "AuthPref";
    public static String keyName = "Name";
    public static String keyServerID = "ServerID";
    public static String keyDevId = "DevId";
    public static String keyMan = "Man";
    public static String keyMod = "Mod";
    public static String keyDmV = "DmV";
    public static String keyLang = "Lang";
    public static String keyPollingEnabled = "PollingEnabled";
    public static String keyPollingStart = "PollingStart";
    public static String keyPollingEnd = "PollingEnd";
    public static String keyPollingInterval = "PollingInterval";
    public static String keyPollingIntervalSeconds = "PollingIntervalSeconds";
    public static String keyPollOnStartup = "PollOnStartup";
    public static String keyLogSize = "LogSize";
    public static String keyLogThreshold = "LogThreshold";
    public static String keyConnectionTimeout = "ConnectionTimeout";
    public static String keyLogFileLevel = "LogFileLevel";
    public static String keyLogToFileEnabled = "LogToFileEnabled";
    public static String keyLogFileSize = "LogFileSize";
    public static String keySSLKeyRing = "KeyRing";
    public static String keySSLKeyRingPassword = "KeyRingPassword";
    public static String keyTempFileLoc = "TempFileLoc";
    public static String keyCopiedUrl = "CopiedUrl";
    public static String keyDefaultAccountID = "DefaultAccountID";
    public static String keyCheckpointedJDSCommands = "checkpointedJDSCommands";
    /**
     * Root node paths start with "./", meaning relative to the root of the management tree.
     */
    public static String syncml_OSGI_nodename = "./OSGi";
    public static String syncml_INVENTORY_nodename = "./Inventory";
    public static String syncml_OSGIAGENT_nodename = "./OSGiAgent";
    public static String syncml_REGISTRY_nodename = "./Registry";
    /**
     * Static fields initialize in textual order, so each root used here must be declared above;
     * reassigning a root later does not change paths already built, for example
     * "./OSGi/BundleConfiguration" stays as built.
     */
    public static String syncml_CONFIGURATION_nodename = syncml_OSGI_nodename+"/BundleConfiguration";
    /**
     * Each path joins the agent root, "/" and a key, for example "./OSGiAgent" + "/" +
     * "DefaultAccountID" gives "./OSGiAgent/DefaultAccountID".
     */
    public static String syncml_DEFAULTACCOUNTID_nodename = syncml_OSGIAGENT_nodename+"/"+keyDefaultAccountID;
    public static String syncml_TEMPFILELOC_nodename = syncml_OSGIAGENT_nodename+"/"+keyTempFileLoc;
    public static String syncml_COPIEDURL_nodename = syncml_OSGIAGENT_nodename+"/"+keyCopiedUrl;
    public static String syncml_POLLINGENABLED_nodename = syncml_OSGIAGENT_nodename+"/"+keyPollingEnabled;
    public static String syncml_POLLINGINTERVAL_nodename = syncml_OSGIAGENT_nodename+"/"+keyPollingInterval;
    public static String syncml_POLLINGINTERVALSECONDS_nodename = syncml_OSGIAGENT_nodename+"/"+keyPollingIntervalSeconds;
    public static String syncml_POLLINGSTART_nodename = syncml_OSGIAGENT_nodename+"/"+keyPollingStart;
    public static String syncml_POLLINGEND_nodename = syncml_OSGIAGENT_nodename+"/"+keyPollingEnd;
    public static String syncml_POLLONSTARTUP_nodename = syncml_OSGIAGENT_nodename+"/"+keyPollOnStartup;
    public static String syncml_CONNECTION_TIMEOUT_nodename = syncml_OSGIAGENT_nodename+"/"+keyConnectionTimeout;
    public static String syncml_CHECKPOINTEDJDSCOMMANDS_nodename = syncml_OSGIAGENT_nodename+"/"+keyCheckpointedJDSCommands;
    public static String syncml_LOGFILESIZE_nodename = syncml_OSGIAGENT_nodename+"/"+keyLogFileSize;
    public static String syncml_LOGFILELEVEL_nodename = syncml_OSGIAGENT_nodename+"/"+keyLogFileLevel;
    public static String syncml_LOGTOFILE_nodename = syncml_OSGIAGENT_nodename+"/"+keyLogToFileEnabled;
    /**
     * Dotted lower-case parameter names, distinct from the tree keys LogSize, LogThreshold,
     * LogFileLevel and LogToFileEnabled above.
     */
    public static String PARM_LOG_SIZE = "log.size";
    public static String PARM_LOG_THRESHOLD = "log.threshold";
    public static String PARM_LOG_LEVEL = "log.file.level";
    public static String PARM_LOG_TO_FILE = "log.to.file";
    public static final int STATUS_CODE = 1;
    public static final int STATUS_MESSAGE		= 2;

    /**
     * The command ids that follow are offsets from this base, so changing it shifts all of them;
     * ID_OF_SOFTWARE_TO_LOAD is not final and starts equal to it.
     */
    public static final int	END_OF_SOFTWARE_SELECTION_LIST	= 12;
    public static int ID_OF_SOFTWARE_TO_LOAD = END_OF_SOFTWARE_SELECTION_LIST;
    /**
     * With a base of 12 these run from 12+1 = 13 up to TEST_ASSERT_CMD_RESULTS at 12+9 = 21.
     */
    public static final int LOAD_SOFTWARE_PACKAGE_URLS = (END_OF_SOFTWARE_SELECTION_LIST + 1);
    public static final int UPDATE_RESOURCE_INFORMATION = (END_OF_SOFTWARE_SELECTION_LIST + 2);
    public static final int BUNDLE_CONTROL = (END_OF_SOFTWARE_SELECTION_LIST + 3);
    public static final int AUTO_START_BUNDLES = (END_OF_SOFTWARE_SELECTION_LIST + 4);
    public static final int SW_TEST_ASSERT = (END_OF_SOFTWARE_SELECTION_LIST + 5);
    public static final int BUNDLE_INFO_CMD_ARGS = (END_OF_SOFTWARE_SELECTION_LIST + 6);
    public static final int BUNDLE_INFO_CMD_RESULTS = (END_OF_SOFTWARE_SELECTION_LIST + 7);
    public static final int TEST_ASSERT_CMD_ARGS = (END_OF_SOFTWARE_SELECTION_LIST + 8);	
    public static final int TEST_ASSERT_CMD_RESULTS = (END_OF_SOFTWARE_SELECTION_LIST + 9);	
    /**
     * These status values are not final, so they are not compile-time constants and cannot serve
     * as switch case labels.
     */
    public static int STATUS_OK		    = 1;
    public static int STATUS_REJECTED		    = 2;
    public static int STATUS_FAILED_RETRY		    = 3;
    public static int STATUS_NO_RETRY		    = 4;
    /**
     * Final int fields like these are compile-time constants inlined into callers, so changing one
     * requires recompiling every class that uses it.
     */
    public final static int LAST_COMMAND       = 1000;
    /**
     * The JDS codes are the consecutive values 200 to 203, separate from both LAST_COMMAND and the
     * 13 to 21 range.
     */
    public final static int JDS_COMMAND = 200;	
    public final static int JDS_COMPLETION_CODE = 201;	
    public final static int JDS_COMPLETION_MESSAGE = 202;	
    public final static int JDS_DETAILS = 203;	    
    /**
     * The error code is held as a String, so it compares with equals against text, not with an
     * int.
     */
    public static String AGENT_ERROR_1201 = "1201";
    // Scalibility test data
    public static String SCALIBILITYFILE_LOC = "com.ibm.pvc.osgiagent.core.scalibilityfileloc";
    /**
     * Scalability keys are plain lower-case strings, unlike the capitalized tree keys above, and
     * must be matched exactly.
     */
    public static String keyScalibilityInterval = "interval";
    public static String keyScalibilityRetry = "retry";
    public static String keyScalibilityNumdevices = "numdevices";
    public static String keyScalibilityStartIndex = "startindex";
    public static String keyScalibilityStaggerStartup = "staggerstartup";
    public static String keyScalibilityAgentLoops = "agent_loops";
    public static String keyScalibilitySingleUser = "singleuser";

}
