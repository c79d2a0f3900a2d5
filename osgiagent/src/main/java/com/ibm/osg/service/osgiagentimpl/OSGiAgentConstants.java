/*
 * Holds the string keys, SyncML node paths and numeric codes the agent uses for configuration,
 * status and commands. Most fields are public static but not final, so any class can reassign them
 * at runtime. Only the int codes marked final are compile-time constants, which the compiler
 * inlines into calling classes.
 */
package com.ibm.osg.service.osgiagentimpl;

/**
 * Constants shared by the agent.
 *
 */
public class OSGiAgentConstants {

   public static String textplain = "text/plain";
   public static String SERVICE_VENDOR = "IBM";
   public static String SERVICE_DESCRIPTION = "OSGi Service Platform - Release 2";
   public static String SYNCML_TREE_FILENAME = "OSGiAgentTree.bin";
   /**
    * This and the next two are the names of properties to look up, not their values.
    */
   public static String PROPERTIES_FILE_LOC = "com.ibm.osg.service.osgiagent.PropertiesFileLoc";
   public static String TREEBIN_FILE_LOC = "com.ibm.osg.service.osgiagent.TreeBinPath";
   public static String NOLOGGING = "com.ibm.osg.service.osgiagent.NoLogging";

   public static String AGENT_KEY = "OSGiAgent";
   /**
    * Same value as AGENT_KEY, "OSGiAgent", and is used as the configuration PID.
    */
   public static String PID = AGENT_KEY;
   public static String PROPERTIES_SUFFIX = ".properties";
   /**
    * Both separators are read from the JVM once, when this class is initialised.
    */
   public static String FILE_SEPARATOR = System.getProperty("file.separator");
   public static String PATH_SEPARATOR = System.getProperty("path.separator");
   
   /**
    * Leaf names for configuration entries, reused below to build node paths under ./OSGiAgent.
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
   public static String keyLogSize = "LogSize";
   public static String keyLogThreshold = "LogThreshold";
   public static String keyConnectionTimeout = "ConnectionTimeout";
   public static String keySSLKeyRing = "KeyRing";
   public static String keySSLKeyRingPassword = "KeyRingPassword";
   public static String keyTempFileLoc = "TempFileLoc";
   public static String keyCopiedUrl = "CopiedUrl";
   public static String keyDefaultAccountID = "DefaultAccountID";
   
   public static String syncml_OSGI_nodename = "./OSGi";
   public static String syncml_INVENTORY_nodename = "./Inventory";
   public static String syncml_OSGIAGENT_nodename = "./OSGiAgent";
   public static String syncml_REGISTRY_nodename = "./Registry";
   /**
    * Paths are built by concatenation; for example, syncml_POLLINGINTERVAL_nodename evaluates to
    * "./OSGiAgent/PollingInterval".
    */
   public static String syncml_CONFIGURATION_nodename = syncml_OSGI_nodename + "/BundleConfiguration";
   public static String syncml_DEFAULTACCOUNTID_nodename = syncml_OSGIAGENT_nodename + "/" + keyDefaultAccountID;
   public static String syncml_TEMPFILELOC_nodename = syncml_OSGIAGENT_nodename + "/" + keyTempFileLoc;
   public static String syncml_COPIEDURL_nodename = syncml_OSGIAGENT_nodename + "/" + keyCopiedUrl;
   public static String syncml_POLLINGENABLED_nodename = syncml_OSGIAGENT_nodename + "/" + keyPollingEnabled;
   public static String syncml_POLLINGINTERVAL_nodename = syncml_OSGIAGENT_nodename + "/" + keyPollingInterval;
   public static String syncml_POLLINGINTERVALSECONDS_nodename = syncml_OSGIAGENT_nodename + "/" + keyPollingIntervalSeconds;
   public static String syncml_POLLINGSTART_nodename = syncml_OSGIAGENT_nodename + "/" + keyPollingStart;
   public static String syncml_POLLINGEND_nodename = syncml_OSGIAGENT_nodename + "/" + keyPollingEnd;
   /**
    * Spelled out as a literal, but it yields the same text as appending keyConnectionTimeout.
    */
   public static String syncml_CONNECTION_TIMEOUT_nodename = syncml_OSGIAGENT_nodename + "/ConnectionTimeout";
   
   public static String PARM_LOG_SIZE = "log.size";
   public static String PARM_LOG_THRESHOLD = "log.threshold";
   
   /**
    * STATUS_CODE and STATUS_MESSAGE take the values 1 and 2.
    */
   public static final int STATUS_CODE = 1;
   public static final int STATUS_MESSAGE = 2;
   public static final int END_OF_SOFTWARE_SELECTION_LIST = 12;

   /**
    * Holds 12, the same value as END_OF_SOFTWARE_SELECTION_LIST.
    */
   public static int ID_OF_SOFTWARE_TO_LOAD = 12;	
   public static final int LOAD_SOFTWARE_PACKAGE_URLS = 13;
   public static final int UPDATE_RESOURCE_INFORMATION = 14;
   public static final int BUNDLE_CONTROL = 15;
   public static final int AUTO_START_BUNDLES = 16;

   /**
    * At 1000, this sits well above the command codes 12 through 16.
    */
   public static final int LAST_COMMAND = 1000;

   /**
    * The four status results run from 1 to 4.
    */
   public static int STATUS_OK = 1;
   public static int STATUS_REJECTED = 2;
   public static int STATUS_FAILED_RETRY = 3;
   public static int STATUS_NO_RETRY = 4;

   /**
    * Kept as a string, not an int, so it can be sent as text.
    */
   public static String AGENT_ERROR_1201 = "1201";

}
