/*
 * Keeps the agent's SyncML device management tree in memory and saves it to a binary file through
 * a Store. start() must run first, because readDB sets both fTree and store; readDB loads the
 * saved tree, or builds a new one from a properties file plus built-in defaults and writes it at
 * once. The other public methods read or change nodes under the account, device info, polling,
 * copied URL, ECU and correlater paths; most changes stay in memory until the next writeDB from
 * stop(), addAccount or a refresh event. Polling setters call the parent to start, stop or reapply
 * the polling thread. The log size and threshold go to a ConfigurationAdmin configuration rather
 * than the tree.
 */
package com.ibm.osg.service.osgiagentimpl;

import com.ibm.syncml4j.Event;
import com.ibm.syncml4j.Observer;
import com.ibm.syncml4j.dm.AbstractInterior;
import com.ibm.syncml4j.dm.AccessControlList;
import com.ibm.syncml4j.dm.DFProperty;
import com.ibm.syncml4j.dm.Interior;
import com.ibm.syncml4j.dm.Leaf;
import com.ibm.syncml4j.dm.Node;
import com.ibm.syncml4j.dm.Tree;
import com.ibm.syncml4j.util.Store;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.ConfigurationAdmin;

// ****************************************************************
// DefaultData
//
// This class maintains all the data for the agent.
//
// ****************************************************************

public class DefaultData implements Observer
{
	// The parent implementation object for the agent.
	private OSGiAgentServiceImpl parent = null;

	// A Resource tree that represents the OSGi Agent.
	private Tree fTree = null;

    // A marshalling store.
	private Store store = null;

	// A reference to a common log object.
	private LogTracker log = OSGiAgentBundleActivator.log;

    // A reference to the bundle context.
    private BundleContext bc = OSGiAgentBundleActivator.bc;

    /**
     * When false, writeDB does nothing. addAccount clears it while it changes the tree, so any
     * writeDB call made in that time (for example from update) is skipped, and then it sets it
     * back and writes once.
     */
    private boolean doWrite = true;

    /** The File used to store the osgi syncml tree. */
    private File fTreeBin = null;

   /***************************************************************/
    // Constructs a DefaultData object.
    // @param parent The parent that created this object
    /***************************************************************/
	public DefaultData(OSGiAgentServiceImpl parent)
	{
		// Only the parent is stored here; the tree and the store stay null until start()/readDB
		// runs, so every accessor that uses fTree depends on that call having come first.
		log.log(log.DEBUG, "ENTRY");
		this.parent = parent;
		log.log(log.DEBUG, "EXIT");
	}

   /***************************************************************/
    // Reads existing device data from a data file
    /***************************************************************/
	public synchronized void readDB()
	{
		log.log(log.DEBUG, "ENTRY");

		// Binary marshalling will be used for the device tree
		Object[] templates =
			new Object[] {AccessControlList.EMPTY, AccessControlList.ALLOW_ALL};
		// The store is kept in a field and reused by writeDB, so writeDB can only work after
		// readDB has created it at least once.
		store = new Store(templates);

		try {
                        FileInputStream fis;
                        // When fTreeBin is still null, getTreeBinPath works out the location and
                        // also assigns fTreeBin, so later reads and writes reuse that same file
                        // without looking at the system property again.
                        fis = new FileInputStream(fTreeBin == null ? /* use default */ getTreeBinPath() : fTreeBin);
                        BufferedInputStream bis = new BufferedInputStream(fis);
            store.openRead(bis);
     		// Any exception from opening, reading or casting lands in the catch below, which
     		// builds a new tree, so a missing or unreadable file is treated the same as a first
     		// start.
     		fTree = (Tree) store.readStorable();
	    	log.log(log.DEBUG, "Found existing tree to use");
	    	// The registry and inventory subtrees of a loaded tree are dropped straight away, so
	    	// none saved by an earlier run are used.
	    	deleteOSGi(); // cleans up the old registry and inventory data
                closeStore();
		} catch (Exception ex) {
			log.log(log.DEBUG, "Exception: "+ex);
			// The store is closed before the rebuild because writeDB below opens the same store
			// object again for writing.
			closeStore();
			log.log(log.DEBUG, "Tree was not found, creating...");
			fTree = new Tree();
			// init runs before initializeData, which hangs its nodes under this tree's root and
			// looks up nodes by path; the new tree is then written at once so the next start finds
			// a file.
			fTree.init();
			initializeData();
			writeDB();
		}
		log.log(log.DEBUG, "EXIT");
	}

   /***************************************************************/
   //  Writes device data to a file.
   /***************************************************************/
	public synchronized void writeDB()
	{
		log.log(log.DEBUG, "ENTRY");
		// The null check on fTree sits inside this flag check, so with doWrite false nothing is
		// logged about the tree at all.
		if ( doWrite ) {
		if ( fTree == null ) {
			log.log(log.DEBUG, "Tree is null");
			return;
		} else {
			try {
                                        // The false append flag truncates the file, so each call
                                        // rewrites the whole tree rather than adding to it.
                                        FileOutputStream fos = new FileOutputStream(  // use default
                                                        fTreeBin == null ? getTreeBinPath() : fTreeBin, false);
                                        BufferedOutputStream bos = new BufferedOutputStream(fos);
                    store.openWrite(bos);
					store.writeStorable(fTree);
			} catch (IOException ex) {
				log.log(log.DEBUG, "Failed to write device tree: "+ex.getMessage());
			} finally {
	                    // The store is closed on success and on IOException alike; other
	                    // exceptions still propagate, after the close.
	                    closeStore();
	                }
			}
		}
		log.log(log.DEBUG, "EXIT");
	}

   /***************************************************************/
   // Closes current marshalling store.
   /***************************************************************/
	private synchronized void closeStore()
	{
		log.log(log.DEBUG, "ENTRY");
		try {
			// A close failure is only logged, so callers of closeStore never see it.
			store.close();
		} catch(IOException ex) {
			log.log(log.DEBUG, "Unable to close store");
		}
		log.log(log.DEBUG, "EXIT");
	}

   /***************************************************************/
    // Opens the Agent, reads any persisted data.
    /***************************************************************/
	public void start()
	{
		log.log(log.DEBUG, "ENTRY");
		// All loading work, including the fallback to a freshly built tree, happens inside readDB.
		readDB();
		log.log(log.DEBUG, "EXIT");
	}

   /***************************************************************/
	// Closes the Device, saves data to the data file.
   /***************************************************************/
	public void stop()
	{
		log.log(log.DEBUG, "ENTRY");

		// The registry and inventory subtrees are removed before the save, so the file written by
		// stop() never holds them.
		deleteOSGi(); //cleans up the old registry & inventory data

		writeDB();

		log.log(log.DEBUG, "EXIT");
	}

   /***************************************************************/
	// Gets the device tree
   /***************************************************************/
	public Tree getTree()
	{
		// The live tree is returned, so a caller's changes to it are saved by the next writeDB.
		return fTree;
	}

   /***********************************************************/
   // Retrieves the default account ID
   // @return	The default account ID.
   /***********************************************************/
	public String getDefaultAccountID()
	{
		log.log(log.DEBUG, "ENTRY");
		String retval = null;
		// Returns null when the node is missing; getAccountValue relies on this value when it is
		// given no account ID.
		Node node = fTree.getNode(OSGiAgentConstants.syncml_DEFAULTACCOUNTID_nodename);
		if (node != null)
		{
			retval = node.getValue(null);
		}
		else
		{
			log.log(log.DEBUG, "The default account id node was not found!");
		}

		return retval;
	}

	/***********************************************************/
	// Sets the default account ID
	// @param accountID	The account ID
	/***********************************************************/
	public void setDefaultAccountID(String accountID)
	{
		log.log(log.DEBUG, "ENTRY");
		if (accountID != null)
		{
			Node node = fTree.getNode(OSGiAgentConstants.syncml_DEFAULTACCOUNTID_nodename);
			if (node != null)
			{
				// The stored value is compared first and rewritten only when it differs; this
				// comparison needs the node to already hold a non-null value.
				if (!node.getValue(null).equals(accountID))
				{
					node.setValue(false, 0, OSGiAgentConstants.textplain,
							accountID, null);
				}

			}
			else
			{
				log.log(log.DEBUG, "The default account id node was not found!");
			}

		}
		else
		{
			log.log(log.DEBUG, "The account ID is null");
		}
	}

	/***********************************************************/
	// Sets the device model if it is not yet set
	// @param mod	The model
	/***********************************************************/
	public void setMod(String mod)
	{
		log.log(log.DEBUG, "ENTRY");

		// set the mod property
		String currentMod = (String)getDeviceInfo().get(OSGiAgentConstants.keyMod);
		// Only "none" or an empty string count as unset; any other stored model is kept and the
		// argument is ignored.
		if ((currentMod.equals("none")) || (currentMod.equals(""))) {
			setDeviceInfo(OSGiAgentConstants.keyMod, mod);
		}

		log.log(log.DEBUG, "EXIT");
	}

	/***********************************************************/
	// Sets the device manufacturer if it is not yet set
	// @param man	The manufacturer
	/***********************************************************/
	public void setMan(String man)
	{
		log.log(log.DEBUG, "ENTRY");

		// set the man property
		String currentMan = (String)getDeviceInfo().get(OSGiAgentConstants.keyMan);
		// Same rule as setMod: the manufacturer is written only when the stored one is "none" or
		// empty.
		if ((currentMan.equals("none")) || (currentMan.equals(""))) {
			setDeviceInfo(OSGiAgentConstants.keyMan, man);
		}

		log.log(log.DEBUG, "EXIT");
	}

	/***********************************************************/
	// Sets the device ID if it is not yet set
	// @param id	The device ID
	/***********************************************************/
	public void setDeviceID(String id)
	{
		log.log(log.DEBUG, "ENTRY");

		// set the id property
		String currentId = (String)getDeviceInfo().get(OSGiAgentConstants.keyDevId);
		// Same rule again for the device ID, so an ID once set is not replaced by this method.
		if ((currentId.equals("none")) || (currentId.equals(""))) {
			setDeviceInfo(OSGiAgentConstants.keyDevId, id);
		}

		log.log(log.DEBUG, "EXIT");
	}

   /***************************************************************/
   // Initializes data
   // Sets up the SyncML Device Information Tree in the bin file
   /***************************************************************/
	private void initializeData()
	{
		log.log(log.DEBUG, "ENTRY");

		// Set up the HashTable to take in the configuration values
		// Three values for each entry: key, type and default value
		Hashtable settings = new Hashtable();

    	/** default values for the agent */
    	String[] defaultValues = {

			OSGiAgentConstants.keyAccountID, "S", "SampleAccount",
			OSGiAgentConstants.keyAddr, "S", "",
			OSGiAgentConstants.keyServerPW, "S", "",
			OSGiAgentConstants.keyUserName, "S", "",
			OSGiAgentConstants.keyClientPW, "S", "",

			OSGiAgentConstants.keyDevId, "S", "",
			OSGiAgentConstants.keyMod, "S", "",
			OSGiAgentConstants.keyMan, "S", "",

			OSGiAgentConstants.keyPollingStart, "S", "02:00",
			OSGiAgentConstants.keyPollingEnd, "S", "02:00",
			OSGiAgentConstants.keyPollingInterval, "S", "04:00",
			OSGiAgentConstants.keyPollingIntervalSeconds, "S", "60",
			OSGiAgentConstants.keyPollingEnabled, "S", "true",
			OSGiAgentConstants.keyTempFileLoc, "S", "c:\\",

			OSGiAgentConstants.keySSLKeyRing, "S", "KeyRing.p12",
			OSGiAgentConstants.keySSLKeyRingPassword, "S", "<keyring-password>",

			OSGiAgentConstants.keyLogSize, "I", "200",
			OSGiAgentConstants.keyLogThreshold, "I", "2",

			OSGiAgentConstants.keyConnectionTimeout, "I", "15"
		};

        /* get the path where the properties file is located */
        String pathToPropFile;
        // A system property, when set, names the directory of the properties file and skips the
        // class path search in getPropertiesFilePath.
        String pathOverride = System.getProperty(OSGiAgentConstants.PROPERTIES_FILE_LOC);
        pathToPropFile = (pathOverride == null) ? getPropertiesFilePath() : pathOverride;

        /* set the name of the properties file */
        String propertyFileNameFQ;
        // The separator is added only when the directory does not already end with one, so both
        // "dir" and "dir" plus separator give the same file name.
        boolean endsWithSeparator = pathToPropFile.endsWith(OSGiAgentConstants.FILE_SEPARATOR);

		propertyFileNameFQ = endsWithSeparator
                                 ? (pathToPropFile + OSGiAgentConstants.AGENT_KEY + OSGiAgentConstants.PROPERTIES_SUFFIX)
				 : (pathToPropFile + OSGiAgentConstants.FILE_SEPARATOR + OSGiAgentConstants.AGENT_KEY + OSGiAgentConstants.PROPERTIES_SUFFIX);

        /* get a handle to the properties file */
		File pfile = new File(propertyFileNameFQ);

        /* read properties file */
        Properties prop = new Properties();
        // Declared outside the try so the finally block can close it; closing the file stream also
        // releases the file under the buffered wrapper.
        FileInputStream fis = null;

		try
		{
			fis = new FileInputStream(pfile);
			BufferedInputStream bis = new BufferedInputStream(fis);
			prop.load(bis);
			log.log(log.DEBUG, "Read properties file");
		} catch (IOException exio) {
			// A missing or unreadable file leaves prop empty, so every key falls back to its
			// built-in default in the loop below.
			log.log(log.DEBUG, "Exception - error occurred reading properties file");
		} catch (IllegalArgumentException exiae) {
		    // malformed escape sequence
			log.log(log.DEBUG, "Exception - properties file contains a malformed escape sequence");
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException ignore) {
				}
			}
		}

        // values from the properties file overwrite the default values
		for (int i = 0; i < defaultValues.length; i+=3)
		{
			try
			{
				String temp = prop.getProperty(defaultValues[i]);
				
				if (defaultValues[i+1].equals("S"))
				{
					// A Hashtable refuses null values, so a key missing from the file throws
					// NullPointerException here and reaches the catch, which stores the default
					// instead.
					settings.put(defaultValues[i], temp);
				}
				else if (defaultValues[i+1].equals("I"))
				{
					// Missing or non-numeric text makes the Integer constructor throw
					// NumberFormatException, so for example a log size of "abc" falls back to 200.
					settings.put(defaultValues[i], new Integer(temp));
				}
				else if (defaultValues[i+1].equals("B"))
				{
					settings.put(defaultValues[i], new Boolean(temp));
				}
			} catch (Exception ex) {
				if (!defaultValues[i+2].equals(null))	//if we have a default value we set it
				{
					try
					{
						if (defaultValues[i+1].equals("S"))
						{
							if (defaultValues[i].equals(OSGiAgentConstants.keyTempFileLoc))
							{
								// The temp file location is the one key whose fallback is the
								// JVM's java.io.tmpdir; the built-in default is used only when
								// that property is absent or empty.
								String tempPath = System.getProperty("java.io.tmpdir");
								if ( (tempPath == null) || (tempPath.equals("")) )
								{
									settings.put(defaultValues[i], defaultValues[i+2]);
								}
								else
								{
									settings.put(defaultValues[i], tempPath);
								}
							}
							else
							{
								settings.put(defaultValues[i], defaultValues[i+2]);
							}
						}
						else if (defaultValues[i+1].equals("I"))
						{
							settings.put(defaultValues[i],new Integer(defaultValues[i+2]));
						}
						else if (defaultValues[i+1].equals("B"))
						{
							settings.put(defaultValues[i],new Boolean(defaultValues[i+2]));
						}
					} catch (Exception ex2) {
						// If a built-in default cannot be converted either, the key stays out of
						// settings. The "I" defaults must stay parseable, because the log size, log
						// threshold and connection timeout are read from settings below without a
						// null check.
						log.log(log.DEBUG, "Exception ["+defaultValues[i]+"] set error");
					}
				}
			}
		}

		// One ACL and one DFProperty are shared by every node built in this method.
		AccessControlList acl = new AccessControlList();
		acl.allowAll (0);
		acl.allowAll (3);
		acl.allowAll (4);
		acl.allowAll (1);
		acl.allowAll (2);
		DFProperty dfProperty = new DFProperty ();

		// The agent interior is created under the tree root; every node built below is its child.
		Interior myAgent = new Interior(fTree.getRoot(), acl, dfProperty,
                  "OSGiAgent", "My OSGi Agent", OSGiAgentConstants.textplain, null);

		// The copied URL interior starts empty; setUrlinCopiedList later adds numbered leaves to
		// it.
		new Interior(myAgent, acl, dfProperty,
                                                  OSGiAgentConstants.keyCopiedUrl,
                                                  "My "+OSGiAgentConstants.keyCopiedUrl,
                                                  OSGiAgentConstants.textplain, null);

		// The default account leaf takes the same account ID that addAccount receives below, so it
		// names the account created there.
		new Leaf(myAgent, acl, dfProperty,
                                                 OSGiAgentConstants.keyDefaultAccountID,
                                                 "My "+OSGiAgentConstants.keyAccountID,
                                                 OSGiAgentConstants.textplain,0,(String)settings.get(OSGiAgentConstants.keyAccountID), null);

		new Leaf(myAgent, acl, dfProperty,
                                           OSGiAgentConstants.keyTempFileLoc,
                                           "My "+OSGiAgentConstants.keyTempFileLoc, OSGiAgentConstants.textplain, 0,
                                           (String)settings.get(OSGiAgentConstants.keyTempFileLoc), null);

		// handle the polling settings
		if ( settings.get(OSGiAgentConstants.keyPollingInterval).equals("00:00") ||
			 settings.get(OSGiAgentConstants.keyPollingInterval).equals("0:00") ||
			 settings.get(OSGiAgentConstants.keyPollingInterval).equals("0") ||
			 settings.get(OSGiAgentConstants.keyPollingEnabled).equals("false") )
		{
			// An interval of "00:00", "0:00" or "0", or an enabled value of exactly "false",
			// disables polling: all four leaves are written as "false" or "00:00", and the file's
			// start and end times are not used.
			new Leaf(myAgent, acl, dfProperty,
                       				OSGiAgentConstants.keyPollingEnabled,
                       				"My "+OSGiAgentConstants.keyPollingEnabled,
                       				OSGiAgentConstants.textplain, 0, "false", null);
			new Leaf(myAgent, acl, dfProperty,
                       				OSGiAgentConstants.keyPollingInterval,
                       				"My "+OSGiAgentConstants.keyPollingInterval,
                       				OSGiAgentConstants.textplain, 0, "00:00", null);
			new Leaf(myAgent, acl, dfProperty,
                       				OSGiAgentConstants.keyPollingStart,
                       				"My "+OSGiAgentConstants.keyPollingStart,
                       				OSGiAgentConstants.textplain, 0, "00:00", null);
			new Leaf(myAgent, acl, dfProperty,
                       				OSGiAgentConstants.keyPollingEnd,
                       				"My "+OSGiAgentConstants.keyPollingEnd,
                       				OSGiAgentConstants.textplain, 0, "00:00", null);
			log.log(log.DEBUG, "Set polling enable to false......");
		}
		else
		{
			// Otherwise the four leaves take the values as read; with no properties file that
			// gives enabled "true", interval "04:00", and start and end "02:00".
			new Leaf(myAgent, acl, dfProperty,
                       				OSGiAgentConstants.keyPollingEnabled,
                       				"My "+OSGiAgentConstants.keyPollingEnabled,
                       				OSGiAgentConstants.textplain, 0, (String)settings.get(OSGiAgentConstants.keyPollingEnabled), null);
			new Leaf(myAgent, acl, dfProperty,
                       				OSGiAgentConstants.keyPollingInterval,
                       				"My "+OSGiAgentConstants.keyPollingInterval,
                       				OSGiAgentConstants.textplain, 0, (String)settings.get(OSGiAgentConstants.keyPollingInterval), null);
			new Leaf(myAgent, acl, dfProperty,
                       				OSGiAgentConstants.keyPollingStart,
                       				"My "+OSGiAgentConstants.keyPollingStart,
                       				OSGiAgentConstants.textplain, 0, (String)settings.get(OSGiAgentConstants.keyPollingStart), null);
			new Leaf(myAgent, acl, dfProperty,
                       				OSGiAgentConstants.keyPollingEnd,
                       				"My "+OSGiAgentConstants.keyPollingEnd,
                       				OSGiAgentConstants.textplain, 0, (String)settings.get(OSGiAgentConstants.keyPollingEnd), null);
			log.log(log.DEBUG, "Set polling enable to true......");
		}

		// The seconds leaf is written in both branches; getPollingInterval reads it when the HH:mm
		// interval is zero.
		new Leaf(myAgent, acl, dfProperty,
                       				OSGiAgentConstants.keyPollingIntervalSeconds,
		                       		"My "+OSGiAgentConstants.keyPollingIntervalSeconds,
                       				OSGiAgentConstants.textplain, 0, (String)settings.get(OSGiAgentConstants.keyPollingIntervalSeconds), null);

		// ensure the common log properties are set
		int logSize = Integer.parseInt( settings.get(OSGiAgentConstants.keyLogSize).toString());
		// For "I" keys the table holds Integer objects, hence toString and parseInt above; the
		// value goes to the ConfigurationAdmin log configuration, not to the tree, for example the
		// default log size of 200.
		setConfigProperties(OSGiAgentConstants.PARM_LOG_SIZE, logSize);

		int logThreshold = Integer.parseInt( settings.get(OSGiAgentConstants.keyLogThreshold).toString());
		setConfigProperties(OSGiAgentConstants.PARM_LOG_THRESHOLD, logThreshold);

		int connTimeout = Integer.parseInt( settings.get(OSGiAgentConstants.keyConnectionTimeout).toString());
		// The connection timeout goes into the ./DevDetail/ConnectionTimeout node instead; it is
		// skipped with only a log line when that node is missing.
		setConnectionTimeout(connTimeout);

		// The whole settings table is passed as account info; addAccount copies only keys that
		// match child names of the account node, and it writes the tree to the file itself.
		addAccount((String)settings.get(OSGiAgentConstants.keyAccountID), settings);
		// Device info keys are matched the same way against the name list held by ./DevInfo.
		setDeviceInfo(settings);

		// Delete properties file if necessary
		try
		{
            // The properties file is deleted once its values are in the tree, unless tracing is
            // on; later starts read the saved tree and do not come back here unless that file
            // cannot be loaded.
            if (!log.gettraceEnabled()) {
				pfile.delete();
				log.log(log.DEBUG, "Deleted properties file");
			}
		} catch (Exception ex) {
			log.log(log.DEBUG, "Did not find properties file to delete");
		}

		log.log(log.DEBUG, "EXIT");
	}

   /***************************************************************/
	// Retrieves the account names
	// @return 	A Vector of account names
   /***************************************************************/
	public Vector getAccounts ()
	{
		log.log(log.DEBUG, "ENTRY");
		Vector children = new Vector();
		Node node = null;

		// Each child's toString is taken as an account name; if the node is not an interior, the
		// Vector is returned empty.
		node = fTree.getNode("./SyncML/DMAcc");
		if (node.isInterior())
		{
			Enumeration e = ((AbstractInterior)node).children();
			while (e.hasMoreElements())
			{
				children.add(e.nextElement().toString());
			}

			log.log(log.DEBUG, "accounts = "+children);
		}
		log.log(log.DEBUG, "EXIT");
		return children;
	}

	/***************************************************************/
	// Sets the Device Information
	// @param	key		Key for the Device Information
	// @param	value	Value of the Device Information
   /***************************************************************/
	public void setDeviceInfo(String key, String value)
	{
		log.log(log.DEBUG, "ENTRY");
		// The key is appended directly to ./DevInfo/, so it must be a single child name; a missing
		// node is only logged.
		Node node = fTree.getNode("./DevInfo/"+key);

		if (node != null)
		{
			node.setValue(false, 0, OSGiAgentConstants.textplain, value, null);
		}
		else
		{
			log.log(log.DEBUG, "Device node key "+key+" is null!");
		}
		log.log(log.DEBUG, "EXIT");
	}

	/***************************************************************/
	// Sets the Device Information
	// @param	ht		Device Information values
   /***************************************************************/
	public void setDeviceInfo(Hashtable ht)
	{
		log.log(log.DEBUG, "ENTRY");
		Node node = null;

		node = fTree.getNode("./DevInfo");
		if (node != null)
		{
			String k = null, v = null, name = null;

			// The DevInfo node's value is read as a "/"-separated list of child names, for example
			// "a/b" gives a and b; keys in ht that are not in this list are ignored.
			k = node.getValue(null);
			StringTokenizer st = new StringTokenizer(k, "/");
			while (st.hasMoreElements())
			{
				name = st.nextToken();
				v = (String)ht.get(name);
				if (v != null)
				{
					setDeviceInfo(name, v);
				}
			}
		}
		else
		{
			log.log(log.DEBUG, "Device node is null!");
		}
		log.log(log.DEBUG, "EXIT");
	}

	/***************************************************************/
	// Gets the device information
	// @return 	A Hashtable containing device details
   /***************************************************************/
	public Hashtable getDeviceInfo()
	{
		log.log(log.DEBUG, "ENTRY");
		Node node = null;
		Hashtable deviceinfo = new Hashtable();

		node = fTree.getNode("./DevInfo");
		if (node != null)
		{
			String k = null, v = null, name = null;

			// The same name list is walked; names whose node is missing or has a null value are
			// left out, and a missing DevInfo node gives an empty table.
			k = node.getValue(null);
			StringTokenizer st = new StringTokenizer(k, "/");
			while (st.hasMoreElements())
			{
				name = st.nextToken();
				node = fTree.getNode("./DevInfo/"+name);
				if (node != null)
				{
					v = node.getValue(null);
					if (v != null)
					{
						deviceinfo.put(name, v);
					}
				}
				else
				{
					log.log(log.DEBUG, "The device node name "+name
						+" does not exist.");
				}
			}
		}
		log.log(log.DEBUG, "EXIT");
		return deviceinfo;
	}

	/***************************************************************/
	// Retrieves account information
	// @param	accountID		The account to retrieve
	// @return 	A Hashtable containing account details
   /***************************************************************/
	public Hashtable getAccountInfo (String accountID)
	{
		log.log(log.DEBUG, "ENTRY");
		Node node = null;
		// Stays null when the ID is null or the account does not exist, so callers must tell that
		// apart from an empty table.
		Hashtable accountInfo = null;

		if (accountID != null)
		{
			node = fTree.getNode("./SyncML/DMAcc/"+accountID);
			if (node != null)
			{
				Node n = null;
				String k = null, v = null;
				Enumeration e = null;
				accountInfo = new Hashtable();

				e = ((AbstractInterior)node).children();
				while (e.hasMoreElements())
				{
					n = (Node)e.nextElement();
					k = n.toString();
					v = n.getValue(null);
					// A Hashtable cannot hold null values, so children without a value are
					// skipped.
					if (v != null)
					{
						accountInfo.put(k, v);
					}
				}
				log.log(log.DEBUG, "accountInfo = "+accountInfo);
			}
		}
		else
		{
			log.log(log.DEBUG, "The account is null!");
		}
		log.log(log.DEBUG, "EXIT");
		return accountInfo;
	}

   /***************************************************************/
	// Adds account to the device.
	// @param	accountID		Account name
	// @param	accountInfo		Account details
  	/***************************************************************/
	public void addAccount (String accountID, Hashtable accountInfo)
	{
		log.log(log.DEBUG, "ENTRY");
		Node node;
		String k, v;

		if (accountID != null)
		{
			// Writes triggered while the account is built are suppressed until the single writeDB
			// at the end.
			doWrite = false;

			node = fTree.getNode("./SyncML/DMAcc/"+accountID);
			if (node == null) { // account does not exist, add it.
				log.log(log.DEBUG, "Creating account: "+accountID);
				// A missing account is first created with "none" placeholders; the loop below
				// replaces those whose names appear as keys in accountInfo.
				fTree.addAccount(false, accountID, "none", accountID, "none", "none", "none");
				node = fTree.getNode("./SyncML/DMAcc/"+accountID);
			} else {
				log.log(log.DEBUG, "Updating account: "+accountID);
			}

			// The account node's value is read as a "/"-separated list of child names; each child
			// whose name is a key in accountInfo gets that value, and the others keep what they
			// had.
			k = node.getValue(null);
			StringTokenizer st = new StringTokenizer(k, "/");
			while (st.hasMoreElements())
			{
				k = st.nextToken();
				v = (String)accountInfo.get(k);
				if (v != null)
				{
					fTree.replace(false, "./SyncML/DMAcc/"+accountID+"/"+k, 0,
						OSGiAgentConstants.textplain, v, null);
				}
			}

			// The flag must be reset before writeDB, or the write below would be skipped as well.
			doWrite = true;
			writeDB();

		}
		else
		{
			log.log(log.DEBUG, "The account is null!");
		}
		log.log(log.DEBUG, "EXIT");
	}

   /***************************************************************/
	// Updates the account data
	// @param	accountID 		Name of the account to be updated
	// @param	accountInfoName		The key for the account data
	// @param	accountInfoValue 	Account data
 	/***************************************************************/
	public void updateAccount (String accountID, String accountInfoName, String accountInfoValue)
	{
		log.log(log.DEBUG, "ENTRY accountID = "+accountID+", key = "
			+accountInfoName+", "+accountInfoValue);
		Node node = null;

		// Nothing is created when the account or key node is missing, and the change is not
		// written here; it reaches the file on the next writeDB.
		node = fTree.getNode("./SyncML/DMAcc/"+accountID+"/"+accountInfoName);
		if (node != null)
		{
			node.setValue(false, 0, OSGiAgentConstants.textplain,
				accountInfoValue, null);
		}
		log.log(log.DEBUG, "EXIT");
	}

   /***************************************************************/
   // Deletes an account from the device
   // @param	accountID	Account name
  /***************************************************************/
	public void deleteAccount(String accountID)
	{
		log.log(log.DEBUG, "ENTRY");

		Node node = null;

		if (accountID != null)
		{
			node = fTree.getNode("./SyncML/DMAcc/"+accountID);
			if (node != null)
			{
				// The account subtree is removed from memory only; the file changes on the next
				// writeDB.
				node.delete(false, null);
			}
		}
		else
		{
			log.log(log.DEBUG, "The account is null!");
		}
		log.log(log.DEBUG, "EXIT");
	}

   /***********************************************************/
	// Retrieves the temp file location
	// @return	retrieved file location
   /***********************************************************/
	public String getTempFileLoc()
	{
		log.log(log.DEBUG, "ENTRY");
		String retval = null;
		Node node = fTree.getNode(OSGiAgentConstants.syncml_TEMPFILELOC_nodename);
		if (node != null)
		{
			retval = node.getValue(null);
		}
		else
		{
			log.log(log.DEBUG, "The node was not found.");
		}
		log.log(log.DEBUG, "EXIT");

		return retval;
	}

   /***********************************************************/
	// Sets the temp files location
	// @param fileloc	The file location
   /***********************************************************/
	public boolean setTempFileLoc(String fileloc)
	{
		log.log(log.DEBUG, "ENTRY");
		boolean retval = true;
		if (fileloc != null)
		{
			Node node = fTree.getNode(OSGiAgentConstants.syncml_TEMPFILELOC_nodename);
			if (node != null)
			{
				// An unchanged value is not rewritten; the method returns false only for a null
				// argument or a missing node.
				if (!node.getValue(null).equals(fileloc))
				{
					node.setValue(false, 0, OSGiAgentConstants.textplain,
							fileloc, null);
				}
			}
			else
			{
				log.log(log.DEBUG, "The temp file loc node was not found!");
				retval = false;
			}
		}
		else
		{
			log.log(log.DEBUG, "The temp file location is null");
			retval = false;
		}
		log.log(log.DEBUG, "EXIT");

		return retval;
	}

   /***********************************************************/
	// Gets a copied url from the syncml tree
	// @param	The url index.
   /***********************************************************/
	public String getUrlFromCopiedList(int num)
	{
		log.log(log.DEBUG, "ENTRY copiedurl number = "+num);
		String retval = null;
		// Copied URLs are leaves named by their decimal index, so num 3 reads the child "3" of the
		// copied URL node.
		Node node = fTree.getNode(OSGiAgentConstants.syncml_COPIEDURL_nodename+"/"+num);
		if (node != null)
		{
			retval = node.getValue(null);
		}
		else
		{
			log.log(log.DEBUG, "The node was not found.");
		}
		log.log(log.DEBUG, "EXIT");
		return retval;
	}

   /***********************************************************/
	// Adds a url to the list of urls copied to the server.
   /***********************************************************/
	public boolean setUrlinCopiedList(int num, String copiedUrl)
	{
		log.log(log.DEBUG, "ENTRY copiedUrl = "+copiedUrl);
		boolean retval = true;

		if (copiedUrl != null)
		{
			// This ACL gets no allowAll calls, unlike the one used for the nodes built in
			// initializeData.
			AccessControlList acl = new AccessControlList();
			DFProperty dfProperty = new DFProperty ();

			// locate the copiedurl node
			Node copiedListNode = fTree.getNode(OSGiAgentConstants.syncml_COPIEDURL_nodename);
			if (copiedListNode != null)
			{
				// The leaf's name is the decimal index, the same name that getUrlFromCopiedList
				// and removeUrlfromCopiedList look up.
				new Leaf((AbstractInterior)copiedListNode, acl, dfProperty,
                              String.valueOf(num), "My copied url",
                              OSGiAgentConstants.textplain, 0, copiedUrl, null);
			}
			else
			{
				log.log(log.DEBUG, "No node found for: "+
					OSGiAgentConstants.syncml_COPIEDURL_nodename);
				retval = false;
			}
		}
		else
		{
			log.log(log.DEBUG, "The copied url is null!");
			retval = false;
		}
		log.log(log.DEBUG, "EXIT");
		return retval;
	}

   /***********************************************************/
   // Removes a url from the list of urls copied to the server.
   /***********************************************************/
	public boolean removeUrlfromCopiedList(int num)
	{
		log.log(log.DEBUG, "ENTRY");
		boolean retval = true;
		Node node = fTree.getNode(OSGiAgentConstants.syncml_COPIEDURL_nodename+"/"+num);
		if (node != null)
		{
			// Removes the leaf from memory; the file changes on the next writeDB.
			node.delete(false, null);
		}
		else
		{
			log.log(log.DEBUG, "Couldn't delete node: "+node+" which is "+
				OSGiAgentConstants.syncml_COPIEDURL_nodename+"/"+num);
			retval = false;
		}
		log.log(log.DEBUG, "EXIT");
		return retval;
	}

   /***********************************************************/
	// Gets the polling enable property
	// @return boolean indicating if polling is enabled
   /***********************************************************/
	public boolean getPollingEnabled()
	{
		log.log(log.DEBUG, "ENTRY");
		// Returns false when the node is missing, empty or holds anything other than "true" in any
		// letter case.
		boolean poll = getBooleanValue(OSGiAgentConstants.syncml_POLLINGENABLED_nodename);
		log.log(log.DEBUG, "EXIT");
		return poll;
	}

   /***********************************************************/
	// Sets the polling enable property
	// @param enabled
   /***********************************************************/
	public boolean setPollingEnabled(boolean value)
	{
		log.log(log.DEBUG, "ENTRY");
		boolean retval = true;
		String temp = "false";

		temp = String.valueOf(value);

		if (temp != null)
		{
			Node node = fTree.getNode(OSGiAgentConstants.syncml_POLLINGENABLED_nodename);
			if (node != null)
			{
				// Only a real change acts: off to on writes the value and then starts the thread,
				// on to off writes it and then stops it; a call with the current state changes
				// nothing and returns true.
				boolean oldval = getBooleanValue(OSGiAgentConstants.syncml_POLLINGENABLED_nodename);
				if (value && !oldval) { // polling off, and turned on
					node.setValue(false, 0, OSGiAgentConstants.textplain,
									temp, null);

					// start the polling thread
					parent.startPollingThread();

				} else if ( !value && oldval) { // polling on, and turned off
					node.setValue(false, 0, OSGiAgentConstants.textplain,
									temp, null);


					// shutdown the polling thread
					parent.stopPollingThread();

				}
			}
			else
			{
				log.log(log.DEBUG, "The polling enable node was not found!");
				retval = false;
			}
		}
		else
		{
			log.log(log.DEBUG, "The polling enable string is null");
			retval = false;
		}
		log.log(log.DEBUG, "EXIT");

		return retval;
	}

   /***********************************************************/
	// Gets the polling interval property
	// @return polling interval in seconds
   /***********************************************************/
	public int getPollingInterval()
	{
		log.log(log.DEBUG, "ENTRY");
		String temp = null;
		int pollingInterval = 0;

		Node node = fTree.getNode(OSGiAgentConstants.syncml_POLLINGINTERVAL_nodename);
		if (node != null)
		{
			temp = node.getValue(null);
		}
		else
		{
			log.log(log.DEBUG, "The node was not found - POLLINGINTERVAL.");
		}

		if ( (temp != null) && (!temp.equals(""))) {

			// The value must be hours, a colon and exactly two minute digits, so "04:00" gives
			// 4*3600 = 14400 seconds and "1:30" gives 3600 + 1800 = 5400.
			int hoursEnd = temp.indexOf(":");
			String hours = temp.substring(0,hoursEnd);
			String minutes = temp.substring(hoursEnd + 1, hoursEnd + 3);

			pollingInterval = Integer.parseInt(hours) * 60 * 60;
	 		pollingInterval = pollingInterval + Integer.parseInt(minutes) * 60;

			// An interval of zero hands over to the seconds node, default 60 and never below 60,
			// so a stored "25" yields 60 and "300" yields 300.
			if (pollingInterval == 0) { // check for the polling interval (secs)

				pollingInterval = getIntValue(OSGiAgentConstants.syncml_POLLINGINTERVALSECONDS_nodename, 60);
				if (pollingInterval < 60) {
					pollingInterval = 60;
				}

			}
		}
		else
		{
			// A missing or empty HH:mm value takes the same seconds path as a zero interval.
			pollingInterval = getIntValue(OSGiAgentConstants.syncml_POLLINGINTERVALSECONDS_nodename, 60);
			if (pollingInterval < 60) {
				pollingInterval = 60;
			}
		}

		log.log(log.DEBUG, "EXIT");
                return pollingInterval;

	}

   /***********************************************************/
	// Sets the polling interval property
	// @param poll interval
   /***********************************************************/
	public boolean setPollingInterval(String temp)
	{
		log.log(log.DEBUG, "ENTRY");
		boolean retval = false;
		int newPollingInterval = 0;
		int oldPollingInterval = 0;

		// Hours, a colon and two minute digits are needed below.
		if ( (temp != null) && (temp.indexOf(":") >= 0) && (temp.length() >= temp.indexOf(":") + 3)) {

			Node node = fTree.getNode(OSGiAgentConstants.syncml_POLLINGINTERVAL_nodename);
			if (node != null) {

				// The stored value is parsed with the same hours-colon-two-digits rule as the
				// argument, so it must also have that form.
				String oldval = node.getValue(null);

				int hoursEnd = oldval.indexOf(":");
				String hours = oldval.substring(0,hoursEnd);
				String minutes = oldval.substring(hoursEnd + 1, hoursEnd + 3);

				oldPollingInterval = Integer.parseInt(hours) * 60 * 60;
		 		oldPollingInterval = oldPollingInterval + Integer.parseInt(minutes) * 60;

				hoursEnd = temp.indexOf(":");
				hours = temp.substring(0,hoursEnd);
				minutes = temp.substring(hoursEnd + 1, hoursEnd + 3);

				newPollingInterval = Integer.parseInt(hours) * 60 * 60;
		 		newPollingInterval = newPollingInterval + Integer.parseInt(minutes) * 60;

				// Totals are compared, not strings, so "4:00" against a stored "04:00" (both
				// 14400) returns true without writing anything.
				if (newPollingInterval != oldPollingInterval) {

					if (newPollingInterval > 0) {

						node.setValue(false, 0, OSGiAgentConstants.textplain,
							temp, null);

						// Coming from zero means polling was off, so setPollingEnabled(true)
						// starts the thread; otherwise the parent only reapplies the new settings.
						if (oldPollingInterval == 0) {
							setPollingEnabled(true);
						} else {
							parent.setPollingPropertiesNow();
						}

						retval = true;

					} else if (newPollingInterval  == 0) {

						// A zero interval is stored in the canonical "00:00" form, and
						// setPollingEnabled(false) stops the thread only if polling was on.
						node.setValue(false, 0, OSGiAgentConstants.textplain,
							"00:00", null);
							setPollingEnabled(false);

						retval = true;

					} else {
						// A negative total, for example "-1:00" = -3600, stores "04:00" instead,
						// still restarts or reapplies polling, and returns false.
						node.setValue(false, 0, OSGiAgentConstants.textplain,
							"04:00", null);

						if (oldPollingInterval == 0) {
							setPollingEnabled(true);
						} else {
							parent.setPollingPropertiesNow();
						}

						retval = false;
					}
				} else {
					retval = true;
				}

			} else {
				log.log(log.DEBUG, "The node was not found - POLLINGINTERVAL.");
				retval = false;
			}

		} else {
			log.log(log.DEBUG, "The polling interval parameter was null, empty or not HH:mm.");
			retval = false;
		}

		log.log(log.DEBUG, "EXIT");
                return retval;

	}

   /***********************************************************/
	// Sets the polling interval (seconds) property
	// @param poll interval (seconds)
   /***********************************************************/
	public boolean setPollingIntervalSeconds(String temp)
	{
		log.log(log.DEBUG, "ENTRY");
		boolean retval = false;
		int newPollingInterval = 0;
		int oldPollingInterval = 0;

		if ( (temp != null) && (!temp.equals(""))) {

			Node node = fTree.getNode(OSGiAgentConstants.syncml_POLLINGINTERVALSECONDS_nodename);
			if (node != null) {

				String oldval = node.getValue(null);

		 		// Both the stored value and the argument must be decimal integers; otherwise
		 		// NumberFormatException reaches the caller.
		 		oldPollingInterval = Integer.parseInt(oldval);

				newPollingInterval = Integer.parseInt(temp);

				if (newPollingInterval != oldPollingInterval) {

					// Values below 60 are raised: "45" stores "60" and returns false; in both
					// cases the parent reapplies the polling settings.
					if (newPollingInterval >= 60) {

						node.setValue(false, 0, OSGiAgentConstants.textplain,
							temp, null);

						retval = true;

					} else {
						node.setValue(false, 0, OSGiAgentConstants.textplain,
							"60", null);

						retval = false;
					}

					parent.setPollingPropertiesNow();
				} else {
					retval = true;
				}

			} else {
				log.log(log.DEBUG, "The node was not found - POLLINGINTERVAL.");
				retval = false;
			}

		} else {
			log.log(log.DEBUG, "The polling interval (seconds) parameter was null or empty.");
			retval = false;
		}

		log.log(log.DEBUG, "EXIT");
                return retval;

	}

   /***********************************************************/
	// Gets the polling start time property
	// @return polling start time in minutes
   /***********************************************************/
	public int getPollingStartTime()
	{
		log.log(log.DEBUG, "ENTRY");
		String temp = getStringValue(OSGiAgentConstants.syncml_POLLINGSTART_nodename);

		// A missing or empty value is treated as "02:00", the same time as the 120 returned for
		// unparseable numbers below.
		if ( (temp == null) || (temp.equals("")) ) {
			temp = "02:00";
			log.log(log.DEBUG, "Polling start default value is set: "+temp);
		}

		try {
			// The result is minutes since midnight: "02:00" gives 2*60 + 0 = 120 and "13:45" gives
			// 780 + 45 = 825.
			int hours = Integer.parseInt( temp.substring(0, temp.indexOf(':')) ) * 60;
			int mins = Integer.parseInt( temp.substring(temp.indexOf(':') + 1) );
			int total = hours + mins;

			// Anything from 24:00 up, such as "24:00" = 1440, is capped at 1439, the last minute
			// of the day.
			if ( total >= 1440 ) { // disallow 24:00 hours
				total = 1439;
			}

			log.log(log.DEBUG, "EXIT");
			return total;

		} catch (NumberFormatException nfe) {
			log.log(log.DEBUG, "EXIT");
			return 120;
		}
	}

  /***********************************************************/
	// Sets the polling start time
	// @param  time
   /***********************************************************/
	public boolean setPollingStartTime(String time)
	{
		log.log(log.DEBUG, "ENTRY");
		boolean retval = false;
		String oldVal = null;

		Node node = fTree.getNode(OSGiAgentConstants.syncml_POLLINGSTART_nodename);
		if (node != null) {

			if ( (time != null) && (!time.equals("")) ) {

				oldVal = node.getValue(null);

				// Both sides are trimmed before comparing, so " 02:00" equals "02:00"; the stored
				// value must not be null.
				oldVal = oldVal.trim();
				time = time.trim();

				if ( !time.equals(oldVal) ) { // do not update if same

					// Only the colon's position is checked, accepting "2:30" and "14:00"; the text
					// around it is parsed later by getPollingStartTime.
					if ( ( (time.indexOf(":") == 1) || (time.indexOf(":") == 2) ) ) { // verify a colon

						node.setValue(false, 0, OSGiAgentConstants.textplain,
							time, null);

						retval = true;

						// The parent is told only after the new value is stored, and only when it
						// differs from the old one.
						parent.setPollingPropertiesNow();

					} else {
						retval = false;
					}

				} else {
					retval = true;
				}

			} else {
				log.log(log.DEBUG, "The polling start time parameter was null or empty.");
				retval = false;
			}

		} else {
			retval = false;
			log.log(log.DEBUG, "The node was not found - PollingStartTime.");
		}

		return retval;
	}

   /***********************************************************/
	// Gets the polling end time property
	// @return polling end time in minutes
   /***********************************************************/
	public int getPollingEndTime()
	{
		log.log(log.DEBUG, "ENTRY");
		// Parsed exactly as getPollingStartTime does, with the same "02:00" default, the same 1439
		// cap and the same 120 fallback.
		String temp = getStringValue(OSGiAgentConstants.syncml_POLLINGEND_nodename);

		if ( (temp == null) || (temp.equals("")) ) {
			temp = "02:00";
			log.log(log.DEBUG, "Polling end default value is set: "+temp);
		}

		try {
			int hours = Integer.parseInt( temp.substring(0, temp.indexOf(':')) ) * 60;
			int mins = Integer.parseInt( temp.substring(temp.indexOf(':') + 1) );
			int total = hours + mins;

			if ( total >= 1440 ) { // disallow 24:00 hours
				total = 1439;
			}

			log.log(log.DEBUG, "EXIT");
			return total;

		} catch (NumberFormatException nfe) {
			log.log(log.DEBUG, "EXIT");
			return 120;
		}
	}

   /***********************************************************/
	// Sets the polling end time
	// @param  time
   /***********************************************************/
	public boolean setPollingEndTime(String time)
	{
		log.log(log.DEBUG, "ENTRY");
		boolean retval = false;
		String oldVal = null;

		Node node = fTree.getNode(OSGiAgentConstants.syncml_POLLINGEND_nodename);
		if (node != null) {

			if ( (time != null) && (!time.equals("")) ) {

				oldVal = node.getValue(null);

				oldVal = oldVal.trim();
				time = time.trim();

				if ( !time.equals(oldVal) ) { // do not update if same

					// Same colon-position check as setPollingStartTime; the parent is told only
					// when a changed value is stored.
					if ( ( (time.indexOf(":") == 1) || (time.indexOf(":") == 2) ) ) { // verify a colon

						node.setValue(false, 0, OSGiAgentConstants.textplain,
							time, null);

						retval = true;

						parent.setPollingPropertiesNow();

					} else {
						retval = false;
					}

				} else {
					retval = true;
				}

			} else {
				log.log(log.DEBUG, "The polling end time parameter was null or empty.");
				retval = false;
			}

		} else {
			retval = false;
			log.log(log.DEBUG, "The node was not found - PollingEndTime.");
		}

		return retval;
	}

	/***********************************************************/
	// gets the int syncml node value for the node name allowed
	// returns the default value if the node or its value is missing or invalid
	/***********************************************************/
	public int getIntValue(String nodeName, int defaultValue)
	{
		log.log(log.DEBUG, "ENTRY");
		String temp;
		// Any failure, from the lookup or from parseInt, falls back to defaultValue, so this never
		// throws for a bad value.
		int retval = defaultValue;
		try {
			Node node = fTree.getNode(nodeName);
			if (node != null) {
				temp = node.getValue(null);
				if ( (temp == null) || (temp.equals("")) ) {
					retval = defaultValue;
					log.log(log.DEBUG, "No value found for: "+nodeName);
				} else {
					retval = Integer.parseInt(temp);
				}
			} else {
				retval = defaultValue;
				log.log(log.DEBUG, "The node was not found for: "+nodeName);
			}
		} catch (Exception ex2) {
			retval = defaultValue;
			log.log(log.DEBUG, "Exception getting int value for: "+nodeName);
		}

		log.log(log.DEBUG, "EXIT");
		return retval;
	}

	/***********************************************************/
	// gets the string syncml node value for the node name allowed
	/***********************************************************/
	public String getStringValue(String nodeName)
	{
		log.log(log.DEBUG, "ENTRY");
		String retval = null;
		try {
			Node node = fTree.getNode(nodeName);
			if (node != null) {
				// Returns null when the node is missing or the lookup throws; an empty string is
				// returned as it is, after logging.
				retval = node.getValue(null);
				if ( (retval == null) || (retval.equals("")) ) {
					log.log(log.DEBUG, "No value found for: "+nodeName);
				}
			}
		} catch (Exception ex2) {
			log.log(log.DEBUG, "Exception getting String value for: "+nodeName);
		}

		log.log(log.DEBUG, "EXIT");
		return retval;
	}

	/***********************************************************/
	// gets the boolean syncml node value for the node name allowed
	/***********************************************************/
	public boolean getBooleanValue(String nodeName)
	{
		log.log(log.DEBUG, "ENTRY");

		boolean retval = false;
		String temp = null;

		try {
			Node node = fTree.getNode(nodeName);
			if (node != null) {
				temp = node.getValue(null);
				if ( (temp != null) && (!temp.equals("")) ) {
					// Boolean.valueOf is true only for "true" in any letter case, so "yes" or "1"
					// give false.
					retval = Boolean.valueOf(temp).booleanValue();
				} else {
					retval = false;
					log.log(log.DEBUG, "No value found for: "+nodeName);
				}
			}
		} catch (Exception ex2) {
			retval = false;
			log.log(log.DEBUG, "Exception getting boolean value for: "+nodeName);
		}

		log.log(log.DEBUG, "EXIT");
		return retval;
	}

   // Deletes the OSGi registry and inventory nodes from the tree
	public void deleteOSGi()
	{
		log.log(log.DEBUG, "ENTRY");
		// Each subtree is deleted only if present, so calling this on a tree without them does
		// nothing.
		if (fTree.getNode(OSGiAgentConstants.syncml_REGISTRY_nodename) != null)
		{
			fTree.delete(false, OSGiAgentConstants.syncml_REGISTRY_nodename, null);
		}

		if (fTree.getNode(OSGiAgentConstants.syncml_INVENTORY_nodename) != null)
		{
			fTree.delete(false, OSGiAgentConstants.syncml_INVENTORY_nodename, null);
		}
		log.log(log.DEBUG, "EXIT");
	}

   // set ECU properties
	public void setECUProperties(Dictionary dic) {

		log.log(log.DEBUG, "ENTRY");

		Interior node = null;
		// A null dictionary clears every ECU under this node; a non-null one adds or updates
		// entries and never removes any.
		node = (Interior)fTree.getNode("./OSGi/Inv/HW/ECUs");
		if (node != null)
		{
			if (dic == null) {

				log.log(log.DEBUG, "Deleting ECU syncml data");

				/* delete all child nodes at this level */
				String[] children = node.childrenNames();

				// Names are collected before the loop, so deleting children does not disturb the
				// iteration.
				for (int i=0; i < children.length; i++) {

					log.log(log.DEBUG, "Deleting ECU: "+children[i]);

					node.childNamed(children[i]).delete(false, null);
				}

			} else { /* populate with the dictionary data */

				log.log(log.DEBUG, "Adding ECU syncml data");

				AccessControlList acl = new AccessControlList ();

				acl.allowAll (0);
				acl.allowAll (3);
				acl.allowAll (4);
				acl.allowAll (1);
				acl.allowAll (2);

				new DFProperty ();

				Enumeration en = dic.keys();
				String keyVal;
				String ecuNum = null;
				String ecuKey = null;
				String ecuVal = null;
				Interior ecuHolderNum = null;

				while (en.hasMoreElements()) {

					keyVal = (String)en.nextElement();

					// keys have the form <ecu number>/<key>
					StringTokenizer st2 = new StringTokenizer(keyVal, "/");

					// Keys must be "<ecu number>/<key>" with exactly two parts: "1/Name" creates
					// or updates leaf Name under ECU node 1, while "Name" or "1/a/b" are skipped;
					// values are cast to String.
					if (st2.countTokens() == 2) {

						ecuVal = (String)dic.get(keyVal);
						ecuNum = st2.nextToken();
						ecuKey = st2.nextToken();

						log.log(log.DEBUG, "ecuNumber: "+ecuNum+" key: "+ecuKey+" value: "+ecuVal);

						// The ECU interior is created the first time one of its keys is seen and
						// looked up again on each later key.
						if (node.childNamed(ecuNum) == null) { // add the ecu node

							log.log(log.DEBUG, "Creating ECU node: "+ecuNum);

							node.addChild(false, 7, OSGiAgentConstants.textplain,
										ecuNum, null, null);

						}

						ecuHolderNum = (Interior)node.childNamed(ecuNum);

						/* add or update the new k/v */

						Node keyHolder = ecuHolderNum.childNamed(ecuKey);

						// An existing leaf is updated in place; a missing one is added with the
						// dictionary value.
						if (keyHolder == null) { // add a new k/v

							log.log(log.DEBUG, "Creating key: "+ecuKey);

							ecuHolderNum.addChild(false, 0, OSGiAgentConstants.textplain,
												ecuKey, ecuVal, null);

						} else { // update an existing k/v

							log.log(log.DEBUG, "Updating key: "+ecuKey+" value:"+ecuVal);

							keyHolder.setValue(false, 0, OSGiAgentConstants.textplain,
										ecuVal, null);

						}

					}
				}
			}
		}

		else {
			log.log(log.DEBUG, "ECUs node is null!");
		}

		log.log(log.DEBUG, "EXIT");

	}

	// calls the node in the syncml tree
	// node = ./OSGi/SWDist/AvailableForLoad
	// it returns the software id and description in a hashtable
	// (syncml node name, name:version - description)
	public Hashtable fetchListOfAvailableSoftware() {

		log.log(log.DEBUG, "ENTRY");

 		Enumeration children = ((AgentInterior2)fTree.getNode("./OSGi/SWDist/AvailableForLoad")).children();

		Hashtable softwareList = new Hashtable();

		String key = null, name = null;
		String version = null;
		String description = null;

        while (children.hasMoreElements()) {

                Interior node = (Interior)children.nextElement();

                // Normally the key is the node's own name and the name comes from its Name child;
                // if that throws NullPointerException, the key is taken from the ID child and the
                // name from the node's Name property instead.
                try {
                	key = node.toString(); // get the id name in the meta data / attributes
                        name = node.childNamed("Name").getValue(null);
                } catch (NullPointerException npe) {
			key = node.childNamed("ID").getValue(null);
                        name = node.getProperty("Name", null);
                }

                version = node.childNamed("Version").getValue(null);

				description = node.childNamed("Description").getValue(null);

                // Each entry reads "name:version - description", for example "app:1.0 - tool"; the
                // Version and Description children are read with no fallback.
                softwareList.put(key, name+":"+version+" - "+description);
        }

		log.log(log.DEBUG, "EXIT");
		return softwareList;
	}


	// gets the config properties for a given property
	// if the property does not exist in the config, the given value is set and returned
	public int getConfigProperties(String propertyName, int value) {

		log.log(log.DEBUG, "ENTRY");

		// 0 is returned when the configuration dictionary cannot be obtained.
		int max = 0;
		Dictionary dictionary = getsmfDictionary();

		if (dictionary != null) {

			String temp = dictionary.get(propertyName) == null ? null : dictionary.get(propertyName).toString();

			if (temp != null) {

				// The stored value's string form must be a decimal integer, or
				// NumberFormatException reaches the caller.
				max = Integer.parseInt(temp);

			} else {
				max = value;
				// A missing property is stored with the given value, so later calls read it back
				// from the configuration.
				setConfigProperties(propertyName, max);
			}
		}

		log.log(log.DEBUG, "EXIT");

		return max;
	}

	/**
	 * Puts the value as an Integer and pushes the whole dictionary back through setsmfDictionary;
	 * nothing happens when the dictionary is unavailable or the name is null.
	 */
	public void setConfigProperties(String propertyName, int value) {

		log.log(log.DEBUG, "ENTRY");

		Object o = null;
		Dictionary dictionary = getsmfDictionary();
		Integer newInt = new Integer(value);

		if ( (dictionary != null) && (propertyName != null) )  {

			o = dictionary.get(propertyName);

			if ( (o == null) || (o != newInt) ) {

				dictionary.put(propertyName, newInt);
				setsmfDictionary(dictionary);
			}
		}

		log.log(log.DEBUG, "EXIT");

	}


	/**
	 * Reads the properties of the configuration with the fixed PID, bound to this bundle's
	 * location; no properties yet gives a new empty Hashtable, and any exception gives null.
	 */
	public Dictionary getsmfDictionary() // return the smf dictionary
		//if unsuccessful bail out (null)
	{
		log.log(log.DEBUG, "ENTRY");

		String PID = "com.ibm.osg.service.log.Log";
		Dictionary dictionary = null;

		try {

			// get the config admin service dictionary
			String clazzName = ((configurationAdminClass == null) ?
					(configurationAdminClass = classForName("org.osgi.service.cm.ConfigurationAdmin")) : configurationAdminClass).getName();
			ServiceReference cmRef = bc.getServiceReference(clazzName);
			ConfigurationAdmin configuration = (ConfigurationAdmin) bc.getService(cmRef);
			dictionary = configuration.getConfiguration(
									PID, bc.getBundle().getLocation())
									.getProperties();
			// The ConfigurationAdmin service is released after each lookup; it is obtained again
			// on every call.
			bc.ungetService(cmRef);

			if (dictionary == null) {
				log.log("Creating new config properties");
				dictionary = new Hashtable();
			}

		} catch (Exception p) {
			log.log("Exception: "+p.getMessage());
		}

		log.log(log.DEBUG, "EXIT");

		return dictionary;
	}

	/**
	 * update replaces that configuration's properties with the whole dictionary; failures are only
	 * logged.
	 */
	public void setsmfDictionary(Dictionary dictionary) // update the smf dictionary
	{
		log.log(log.DEBUG, "ENTRY");

		String PID = "com.ibm.osg.service.log.Log";

		try {

			// get the config admin service dictionary
			String clazzName = ((configurationAdminClass == null) ?
					(configurationAdminClass = classForName("org.osgi.service.cm.ConfigurationAdmin")) : configurationAdminClass).getName();
			ServiceReference cmRef = bc.getServiceReference(clazzName);
			ConfigurationAdmin configuration = (ConfigurationAdmin) bc.getService(cmRef);

			configuration.getConfiguration(
				PID, bc.getBundle().getLocation())
				.update(dictionary);
			bc.ungetService(cmRef);

		} catch (Exception p) {
			log.log("Exception calling config update: "+p.getMessage());
		}

		log.log(log.DEBUG, "EXIT");
	}

   /***********************************************************/
   // Gets an Account value
   /***********************************************************/
	public String getAccountValue(String accountID, String key)
	{
		log.log(log.DEBUG, "ENTRY");
		String retval = null;
		Node node = null;

		if (key != null)
		{
			// A null account ID means the default account, read from the tree by
			// getDefaultAccountID.
			if ( accountID == null ) {
				accountID = getDefaultAccountID();
			}

			log.log(log.DEBUG, "accountID = "+accountID+", key = "+key);
			node = fTree.getNode("./SyncML/DMAcc/"+accountID+"/"+key);
			if (node != null)
			{
				retval = node.getValue(null);
			}
		}
		else
		{
			log.log(log.DEBUG, "key is null!");
		}
		log.log(log.DEBUG, "EXIT");

		return retval;
	}

	 /**
	  * The event ID is negated before the switch, so case -4 matches event ID 4; that event saves
	  * the tree and returns before the EXIT log, and other IDs are only logged.
	  */
	 public void update(Event event)
	{
		log.log(log.DEBUG, "ENTRY");
		switch (0 - event.eventID) {
		case -4: // Refresh event
			{
				log.log(log.DEBUG, "Event refresh");
				writeDB();
			}	// Refresh event
			return;
		default:
			{
				log.log(log.DEBUG, "Unhandled event: "+event.eventID);
			}	// other events
			break;
		}	// switch

		log.log(log.DEBUG, "EXIT");
	}

	/* return a reference to the syncml bin file */
	public File getTreeBinPath() {

		log.log(log.DEBUG, "ENTRY");
        String path = null, syncmlTreeFileNameFQ;
		// The system property, when set, names a directory for the tree file rather than the file
		// itself.
		String treeBinLoc = System.getProperty(OSGiAgentConstants.TREEBIN_FILE_LOC);

        /* overides the treebin location if necessary */
        if (treeBinLoc != null) {

        	log.log(log.DEBUG, "BIN file path overide, using: "+treeBinLoc);
        	path = treeBinLoc;
			// fTreeBin briefly holds the directory, which is created if missing; a path that
			// exists but is not a directory falls back to the current directory.
			fTreeBin = new File(path);
			if (!fTreeBin.exists()) {
				fTreeBin.mkdir();
			} else if (!fTreeBin.isDirectory()) {
        		log.log(log.DEBUG, "Can not make directory "+path+", using the current directory.");
				path = "."+OSGiAgentConstants.FILE_SEPARATOR;
            }

			if (!path.endsWith(OSGiAgentConstants.FILE_SEPARATOR))
				path += OSGiAgentConstants.FILE_SEPARATOR;

        } else { /* we set it to the current location */
        	log.log(log.DEBUG, "BIN file path is the current directory.");
            path = "."+OSGiAgentConstants.FILE_SEPARATOR;
	    }

	    // fTreeBin is then replaced by the full file path and returned, so readDB and writeDB keep
	    // using it.
	    syncmlTreeFileNameFQ = path+OSGiAgentConstants.SYNCML_TREE_FILENAME;
        fTreeBin = new File(syncmlTreeFileNameFQ);

		log.log(log.DEBUG, "EXIT");

		return fTreeBin;

    }


	/* return the directory of the syncml client properties file */
	public String getPropertiesFilePath() {

		log.log(log.DEBUG, "ENTRY");

        String path = null;
        StringTokenizer st;
        boolean foundConfigFile = false;
        String pathToPropFile = null;

		// Class path entries are split on PATH_SEPARATOR; only directory entries are checked, and
		// the first one holding the properties file wins, returned as the directory rather than
		// the file.
		path = System.getProperty("java.class.path");
		st = new StringTokenizer(path,OSGiAgentConstants.PATH_SEPARATOR);

		while ( (st.hasMoreElements()) && (!foundConfigFile) ) { // check for the folder & file

			path = st.nextToken();
            if (new File(path).isDirectory()) {

				pathToPropFile = (path.endsWith(OSGiAgentConstants.FILE_SEPARATOR)) ?
					(path+OSGiAgentConstants.AGENT_KEY+OSGiAgentConstants.PROPERTIES_SUFFIX) :
					(path+OSGiAgentConstants.FILE_SEPARATOR+OSGiAgentConstants.AGENT_KEY+OSGiAgentConstants.PROPERTIES_SUFFIX);

				if (new File(pathToPropFile).exists()) {
					foundConfigFile = true;
                }

            }
		}


        // Without a match the current directory is returned, not the last class path entry that
        // was checked.
        if (!foundConfigFile) { // file doesn't exist, use the current directory
            path = "."+OSGiAgentConstants.FILE_SEPARATOR;
        }

		log.log(log.DEBUG, "EXIT");

		return path;

    }

    /** return the current connection timeout */
	public int getConnectionTimeout() {

		log.log(log.DEBUG, "ENTRY");

        int value =0;

		// Returns 0 when the node is missing; a non-numeric stored value throws
		// NumberFormatException.
		Node node = fTree.getNode("./DevDetail/ConnectionTimeout");
		if (node == null) { // make sure we have access to the time out node
			log.log(log.DEBUG, "Connection timeout node does not exist!");
		} else {
        	value = Integer.parseInt(node.getValue(null));
        }

        log.log(log.DEBUG, "value: "+value);

        log.log(log.DEBUG, "EXIT");

        return value;
	}

    /** set connection timeout */
	public void setConnectionTimeout(int value) {

		log.log(log.DEBUG, "ENTRY");
		log.log(log.DEBUG, "value: "+value);

		Node node = fTree.getNode("./DevDetail/ConnectionTimeout");
		if (node == null) { // make sure we have access to the time out node
			log.log(log.DEBUG, "Connection timeout node does not exist!");
		} else {
        	// Stored as a decimal string, so getConnectionTimeout can read it back with parseInt.
        	node.setValue(false, 3, OSGiAgentConstants.textplain, (new Integer(value)).toString(), null);
        }

        log.log(log.DEBUG, "EXIT");
	}


    /**
     * get the correlater; each correlater should be unique
     */
    public synchronized String setCorrelater() {

        log.log(log.DEBUG, "ENTRY");

		// Increments the stored long, writes it back and returns the new value, so "41" becomes
		// "42"; synchronized with the object's other synchronized methods so two callers do not
		// get the same number from this object.
		Node node = fTree.getNode("./OSGi/NextCorrelater");
		String value = null;

        if (node == null) {
			log.log(log.DEBUG, "NextCorrelater node does not exist!");
		} else { // update the next correlater

			value = node.getValue(null);

            if (value != null) {

                log.log(log.DEBUG, "old value: "+value);

                long next = (new Long(value)).longValue() + 1; // update the value
                value = (new Long(next)).toString();

                log.log(log.DEBUG, "new value: "+value);

                node.setValue(false, 0, OSGiAgentConstants.textplain, value,
                        null); // update
            } else {
                log.log(log.DEBUG, "value = null!");
            }
        }

        log.log(log.DEBUG, "EXIT");

		return value;
	}

    /**
     * Resets the correlater to 0.
     */
    public synchronized void resetCorrelater() {

        log.log(log.DEBUG, "ENTRY");

		Node node = null;

        // This resets ./OSGi/NextCorrelater, the node that setCorrelater() increments.
        if ( (node = fTree.getNode("./OSGi/NextCorrelater")) == null) {
			log.log(log.DEBUG, "NextCorrelater node does not exist!");
		} else { // reset the correlater
            // After the reset the next setCorrelater call returns "1".
            node.setValue(false, 0, OSGiAgentConstants.textplain, "0", null); // reset
        }

        log.log(log.DEBUG, "EXIT");

	}

    /**
     * Filled on first use by getsmfDictionary or setsmfDictionary and reused by both after that.
     */
    static Class configurationAdminClass; // cached ConfigurationAdmin class

	static Class classForName(String s) {
		try {
			return Class.forName(s);
		} catch (ClassNotFoundException e) {
			// The checked exception becomes NoClassDefFoundError, an Error that the catch
			// Exception blocks in the dictionary methods do not catch.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

}
