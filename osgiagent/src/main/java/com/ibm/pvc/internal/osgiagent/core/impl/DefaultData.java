/*
 * Keeps the agent's SyncML device management tree in memory and stores it in a binary file, with a
 * ".bak" copy beside it. start loads the tree through readDB, which falls back to the backup copy,
 * or builds a fresh tree seeded from an optional agent properties file; stop drops the Registry
 * and Inventory subtrees and writes the tree back. In between, the getters and setters read and
 * change account, device, polling, temp-location, copied-URL, ECU and correlater nodes. Polling
 * changes are passed to the owning service so its polling thread follows them. Logging size and
 * threshold live in the ConfigurationAdmin configuration of the log service, not in the tree, and
 * most tree accessors assume start has already run, because fTree stays null until then.
 */
package com.ibm.pvc.internal.osgiagent.core.impl;

import static com.ibm.pvc.internal.osgiagent.core.impl.OSGiAgentConstants.*;

import com.ibm.pvc.osgiagent.core.impl.LogTracker;
import com.ibm.syncml4j.Device;
import com.ibm.syncml4j.Event;
import com.ibm.syncml4j.EventListener;
import com.ibm.syncml4j.dm.AbstractInterior;
import com.ibm.syncml4j.dm.Interior;
import com.ibm.syncml4j.dm.Leaf;
import com.ibm.syncml4j.dm.Node;
import com.ibm.syncml4j.dm.Tree;
import com.ibm.syncml4j.util.StorableInput;
import com.ibm.syncml4j.util.StorableOutput;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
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
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

/**
  * This class handles the default data in the tree.
  */

public class DefaultData implements EventListener {
    public static final String copyrightString = "\n\nLicensed Materials - Property of Example Corp\n"
            + "5724-B07, 5724-D48\n" + "Package: com.ibm.pvc.osgiagent.core\n"
            + "(C) Copyright Example Corp. 2003,2004. All Rights Reserved.\n"
            + "US Government Users Restricted Rights - Use, duplication or\n"
            + "disclosure restricted by GSA ADP Schedule Contract with Example Corp."
            + "\n\n";

    /**
     * Owning service; the polling setters call its startPollingThread, stopPollingThread and
     * setPollingPropertiesNow so that a stored change also takes effect at run time.
     */
    private OSGiAgentServiceImpl parent = null;

    /**
     * Null until readDB either deserializes a saved tree or builds a new one; every node path used
     * below is resolved against this object.
     */
    private Tree fTree = null;

    /**
     * Copied from the activator's static field when this object is created, so the activator must
     * set it first; a later change to the static is not seen here.
     */
    private LogTracker log = OSGiAgentBundleActivator.log;

    /**
     * Bundle context used to look up the ConfigurationAdmin and log services; like log, it is
     * captured once at construction.
     */
    private BundleContext bc = OSGiAgentBundleActivator.bc;

    /**
     * Gate for writeDB. addAccount clears it while it replaces many leaves, so any writeDB call in
     * that window does nothing, and it sets it again just before its own single write.
     */
    private boolean doWrite = true;

    /**
     * Cached location of the tree file. Null means getTreeBinPath must resolve it again, which
     * readDB forces after it restores the backup.
     */
    private File fTreeBin = null;

    /**
     * Create the default data class
     * 
     * @param parent
     */
    public DefaultData(OSGiAgentServiceImpl parent) {
        log.log(log.DEBUG, "ENTRY");

        this.parent = parent;

        log.log(log.DEBUG, "EXIT");
    }

    /**
     * Read in the default data from the file system or create the default tree
     */
    public synchronized void readDB() {
        log.log(log.DEBUG, "ENTRY");

        StorableInput in = null;
        // The path is resolved once and then reused by every later read and write.
        fTreeBin = (fTreeBin == null ? getTreeBinPath() : fTreeBin);

        try {
            FileInputStream fin = new FileInputStream(fTreeBin);
            in = new StorableInput(new BufferedInputStream(fin));
            // Any failure here, whether a missing file, unreadable content or a stored object that
            // is not a Tree, jumps to the catch block below.
            fTree = (com.ibm.syncml4j.dm.Tree) in.readStorable(); //read in
                                                                  // storable
            log.log(log.DEBUG, "Found existing tree to use");
            // Registry and Inventory subtrees from the saved tree are dropped right after loading,
            // so those parts never carry over from a previous run.
            deleteOSGi();
            in.close();

            // With an existing tree, an account is imported only when a properties file is
            // present; an exception thrown from this call also lands in the catch below and starts
            // the backup fallback.
            initializeData(false);

            fin.close();

        } catch (Exception ex) {
            // Reached for a missing, corrupt or wrongly typed tree file alike; the input is closed
            // before any recovery is tried.
            log.log(log.DEBUG, "Exception: " + ex);

            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignore) {
                }
            }

            // The backup that writeDB refreshes after each complete write.
            File backup = new File(fTreeBin.getAbsolutePath() + ".bak");

            // Recovery replaces the main file with the backup and reads again. Once the rename
            // succeeds the ".bak" file no longer exists, so if the restored copy fails as well,
            // the nested call takes the else branch and builds a new tree, which limits the
            // recursion to one extra level.
            if (backup.exists()) {
                log.log(log.DEBUG, "Deleting the original tree bin...");
                fTreeBin.delete();
                log.log(log.DEBUG, "Renaming the backup to original...");
                backup.renameTo(fTreeBin);

                // Cleared so the nested readDB resolves the path afresh.
                fTreeBin = null;
                readDB();
            } else {
                log.log(log.DEBUG, "Tree was not found, creating...");

                // The new tree is built for the device that the activator's device service
                // reports.
                Device device = getDeviceImpl();

                fTree = new Tree(device);

                // True makes initializeData build the OSGiAgent subtree and add an account even
                // when no properties file exists, using the table defaults.
                initializeData(true);

                // Writing at once means the next start finds a tree file, and the write also
                // creates the first backup.
                writeDB();
            }
        }

        log.log(log.DEBUG, "EXIT");
    }

    /**
     * The device a new tree is built for.
     */
    protected Device getDeviceImpl() {
        // Protected so that a subclass can supply a different device; the default asks the
        // activator's static deviceService.
        return OSGiAgentBundleActivator.deviceService.getDevice();
    }

    /**
     * Deletes the imported properties file.
     */
    protected void deleteOSGiAgentFile(File file) {
        // File.delete reports failure by returning false instead of throwing, and that result is
        // not checked here.
        file.delete();
    }

    /**
     * Write the currently used tree to the file system
     */
    public synchronized void writeDB() {
        log.log(log.DEBUG, "ENTRY");

        // When doWrite is false the call returns without touching the file or the backup.
        if (doWrite) {
            if (fTree == null) {
                log.log(log.ERROR, "Tree is null");
                return;
            }

            StorableOutput out = null;
            FileOutputStream fileOut = null;
            boolean written = false;

            try {
                // Resolves the path on first use if readDB has not already done so.
                fTreeBin = (fTreeBin == null ? getTreeBinPath() : fTreeBin);

                fileOut = new FileOutputStream(fTreeBin);
                out = new StorableOutput(new BufferedOutputStream(fileOut));

                // The whole tree is serialized into one file, overwriting the previous contents.
                out.writeStorable(fTree);
                written = true;

            } catch (Exception ex) {
                log.log(log.ERROR, "Exception: " + ex.getMessage());

            } finally {
                try {
                    // Closing flushes the buffered output, and this must come before the copy
                    // below so that the ".bak" file receives the complete content.
                    out.close();
                    fileOut.close();

                    if (written && fTreeBin != null && fTreeBin.exists()) {
                        // Every complete write is followed by copying the file to "<name>.bak".
                        // A failed write leaves the backup as it was, since readDB falls back to
                        // this copy when the main file cannot be read.
                        copyFile(fTreeBin.getAbsolutePath(), fTreeBin
                                .getAbsolutePath()
                                + ".bak");
                    }

                } catch (Exception ex) {
                    // A failure during closing or copying is only logged; the main file may still
                    // hold a full write.
                    log.log(log.ERROR, "Exception closing files: "
                            + ex.getMessage());
                }
            }
        }
        log.log(log.DEBUG, "EXIT");
    }

    /**
     * Start the data handler
     */
    public void start() {
        log.log(log.DEBUG, "ENTRY");

        // Must run before any other tree method, since they dereference fTree.
        readDB();

        log.log(log.DEBUG, "EXIT");
    }

    /**
     * Stop the data handler
     */
    public void stop() {
        log.log(log.DEBUG, "ENTRY");

        // Registry and Inventory are removed before the write, so they are not stored in the tree
        // file.
        deleteOSGi();

        writeDB();

        log.log(log.DEBUG, "EXIT");
    }

    /**
     * Get the current tree
     * 
     * @return the tree
     */
    public Tree getTree() {
        return fTree;
    }

    /**
     * Get the current default account id
     * 
     * @return the id
     */
    public String getDefaultAccountID() {
        log.log(log.DEBUG, "ENTRY");

        String accountID = null;

        // Returns null when the DefaultAccountID node is absent; otherwise it returns its stored
        // text.
        Node node = fTree
                .getNode(syncml_DEFAULTACCOUNTID_nodename);
        if (node != null) {
            accountID = node.getValue(null);
        } else {
            log.log(log.ERROR, "The default account id node was not found!");
        }

        return accountID;
    }

    /**
     * set the current default account ID
     * 
     * @param id the account ID
     */
    public void setDefaultAccountID(String id) {
        log.log(log.DEBUG, "ENTRY");

        if (id != null) {
            Node node = fTree
                    .getNode(syncml_DEFAULTACCOUNTID_nodename);

            if (node != null) {
                String curDefaultId = node.getValue(null);

                // The value is written only when it differs from the stored one; an equal id
                // leaves the node untouched.
                if (!curDefaultId.equals(id)) {
                    node.setValue(false, 0, textplain, id, null);
                }
            } else {
                log.log(log.ERROR, "The default account id node was not found!");
            }
        } else {
            log.log(log.ERROR, "The account ID is null");
        }
    }

    /**
     * Set the Mod leaf
     * 
     * @param mod
     */
    public void setMod(String mod) {
        log.log(log.DEBUG, "ENTRY");
        // A value is filled in only while the stored one is the placeholder "none" or empty, so
        // the first real value is kept. For example, with "none" stored, setMod("A1") writes A1,
        // and a later setMod("B2") leaves A1 in place.
        String currentMod = (String) (getDeviceInfo().get(keyMod));

        if (currentMod.equals("none") || currentMod.equals("")) {
            setDeviceInfo(keyMod, mod);
        }

        log.log(log.DEBUG, "EXIT");
    }

    /**
     * Set the Man leaf
     * 
     * @param man
     */
    public void setMan(String man) {
        log.log(log.DEBUG, "ENTRY");
        // Same fill-once rule as setMod, applied to the manufacturer entry.
        String currentMan = (String) (getDeviceInfo().get(keyMan));

        if (currentMan.equals("none") || currentMan.equals("")) {
            setDeviceInfo(keyMan, man);
        }

        log.log(log.DEBUG, "EXIT");
    }

    /**
     * Set the deviceID leaf
     * 
     * @param deviceID
     */
    public void setDeviceID(String deviceID) {
        log.log(log.DEBUG, "ENTRY");
        // Same fill-once rule as setMod, applied to the device id entry.
        String currentDeviceID = (String) (getDeviceInfo().get(keyDevId));

        if (currentDeviceID.equals("none") || currentDeviceID.equals("")) {
            setDeviceInfo(keyDevId, deviceID);
        }

        log.log(log.DEBUG, "EXIT");
    }

    /**
     * Initialize the tree
     * 
     * @param newTree
     */
    private void initializeData(boolean newTree) {
        log.log(log.DEBUG, "ENTRY");

        // Collects the converted value for each table key; it is later handed to addAccount and,
        // for a new tree, used to build the OSGiAgent nodes.
        Hashtable accountInfo = new Hashtable();

        Object tempObject = null;
        String tempString = null;

        // Type indicates the type of the entry, key, type, default value
        String[][] typeDefault = {
                { keyAccountID, "S", "SampleAccount" },
                { keyAddr, "S", "" },
                { keyServerPW, "S", "" },
                { keyUserName, "S", "" },
                { keyClientPW, "S", "" },
                { keyDevId, "S", "" },
                { keyMod, "S", "" },
                { keyMan, "S", "" },
                { keyPollingStart, "S", "02:00" },
                { keyPollingEnd, "S", "02:00" },
                { keyPollingInterval, "S", "04:00" },
                { keyPollingIntervalSeconds, "S", "60" },
                { keyPollingEnabled, "S", "true" },
                { keyTempFileLoc, "S", "c:\\" },
                { keySSLKeyRing, "S", "KeyRing.p12" },
                { keySSLKeyRingPassword, "S", "sslight" },
                { keyLogSize, "I", "200" },
                { keyLogThreshold, "I", "2" },
                { keyConnectionTimeout, "I", "15" },
                { keyPollOnStartup, "S", "true" } };

        // Properties loaded from the agent file; they stay empty when the file is missing or
        // cannot be read, and then every table row takes its default.
        Properties userProps = new Properties();
        // A system property can name the folder directly; only when it is absent does
        // getPropertiesFilePath search the user and class path folders.
        String filePathName = System
                .getProperty(PROPERTIES_FILE_LOC);

        if (filePathName == null) {
            filePathName = getPropertiesFilePath();
        }

        String propertiesFileName = "";

        // Joins folder and file name without doubling the separator, so "dir" and "dir" followed
        // by FILE_SEPARATOR lead to the same file.
        if (filePathName.endsWith(FILE_SEPARATOR)) {
            propertiesFileName = filePathName + AGENT_KEY
                    + PROPERTIES_SUFFIX;
        } else {
            propertiesFileName = filePathName + FILE_SEPARATOR + AGENT_KEY
                    + PROPERTIES_SUFFIX;
        }

        File userPropsFile = new File(propertiesFileName);

        log.log(log.DEBUG, "Searching for properties file in the location :  "
                + propertiesFileName + "    found?  "
                + userPropsFile.exists());

        // For an existing tree, a missing file means there is nothing to import. A new tree
        // continues anyway so that the defaults still produce an account.
        if (!userPropsFile.exists() && !newTree) {
            log.log(log.DEBUG, "No new properties file found for the OSGiAgent");

        } else {

            FileInputStream fin = null;
            try {
                // With a new tree and no file, this throws FileNotFoundException, an IOException
                // handled below at debug level, and userProps remains empty.
                fin = new FileInputStream(userPropsFile);
                userProps.load(new BufferedInputStream(fin));

                log.log(log.DEBUG, "Read the OSGiAgent properties file");

            } catch (IOException e) {
                if (userPropsFile.exists() == false) {
                    log
                            .log(log.DEBUG,
                                    "No properties file was found for the OSGiAgent");
                } else {
                    log
                            .log(log.ERROR,
                                    "Exception - error occurred reading the OSGiAgent properties file");
                }

            } catch (IllegalArgumentException e) {
                // Properties.load throws IllegalArgumentException for a malformed unicode escape;
                // the keys read before it may stay in userProps.
                log.log(log.ERROR,
                        "Exception - the OSGiAgent properties file contains a malformed escape sequence");
            } finally {
                if (fin != null) {
                    try {
                        fin.close();
                    } catch (IOException ignore) {
                    }
                }
            }

            String accountID = userProps.getProperty(keyAccountID);

            // A new tree may proceed without an account id, because the table row for keyAccountID
            // supplies the default "SampleAccount".
            if (accountID == null && !newTree) {
                log
                        .log(log.ERROR,
                                "No Account name provided in the OSGiAgent properties file");

            } else {

                Vector existingAccounts = getAccounts();

                // Only an existing tree rejects an account it already holds. Because the file
                // deletion sits inside this else branch, a rejected file stays on disk.
                if (!newTree && existingAccounts.contains(accountID)) {
                    log
                            .log(log.ERROR,
                                    "Account name in the OSGiAgent properties file already exists");

                } else {

                    for (int i = 0; i < typeDefault.length; i++) {

                        try {
                            tempObject = null;
                            // Properties.getProperty returns null for an absent key, which the
                            // conversions below turn into an exception.
                            tempString = userProps.getProperty(typeDefault[i][0]);

                            if (typeDefault[i][1].equals("S")) {
                                // An empty property value such as "keyAddr=" is kept as "". An
                                // absent one is null, and Hashtable.put throws
                                // NullPointerException for a null value, so the catch block then
                                // applies the default.
                                tempObject = tempString;
                                accountInfo.put(typeDefault[i][0], tempObject);
                            } else if (typeDefault[i][1].equals("I")) {
                                // Integer parsing fails for null or non-numeric text; for example,
                                // an absent or "abc" log size makes the catch block store the
                                // default 200.
                                tempObject = new Integer(tempString);
                                accountInfo.put(typeDefault[i][0], tempObject);
                            } else if (typeDefault[i][1].equals("B")) {
                                tempObject = new Boolean(tempString);
                                accountInfo.put(typeDefault[i][0], tempObject);
                            }
                        } catch (Exception e) {
                            if (!typeDefault[i][2].equals(null)) {
                                try {
                                    // Defaults are converted with the same type code as the
                                    // property itself.
                                    if (typeDefault[i][1].equals("S")) {

                                        // The temp file location defaults to
                                        // java.io.tmpdir when it is set
                                        if (!typeDefault[i][0].equals(keyTempFileLoc)) {
                                            tempObject = typeDefault[i][2];
                                            accountInfo.put(typeDefault[i][0],
                                                    tempObject);
                                        } else {
                                            // Only a non-empty java.io.tmpdir replaces the table
                                            // default for the temp folder.
                                            String tmpdirVar = System
                                                    .getProperty("java.io.tmpdir");
                                            if (tmpdirVar != null
                                                    && !tmpdirVar.equals("")) {
                                                tempObject = tmpdirVar;
                                                accountInfo.put(
                                                        typeDefault[i][0],
                                                        tempObject);
                                            } else {
                                                tempObject = typeDefault[i][2];
                                                accountInfo.put(
                                                        typeDefault[i][0],
                                                        tempObject);
                                            }
                                        }
                                    } else if (typeDefault[i][1].equals("I")) {
                                        tempObject = new Integer(
                                                typeDefault[i][2]);
                                        accountInfo.put(typeDefault[i][0],
                                                tempObject);
                                    } else if (typeDefault[i][1].equals("B")) {
                                        tempObject = new Boolean(
                                                typeDefault[i][2]);
                                        accountInfo.put(typeDefault[i][0],
                                                tempObject);
                                    }
                                } catch (Exception exc) {
                                    // A default that cannot be converted leaves its key out of
                                    // accountInfo; the error is logged.
                                    log.log(log.ERROR, "Exception ["
                                            + typeDefault[i][0] + "] set error");
                                }
                            }
                        }
                    }

                    // Only a new tree gets the OSGiAgent subtree and its settings. For an existing
                    // tree, only the account and the connection timeout below it come from the
                    // file.
                    if (newTree) {
                        // Each node is created by passing its parent to the constructor; the
                        // locals are not read again.
                        Interior osgiNode = new Interior(fTree.getRoot(), null, null,
                                "OSGiAgent", "My OSGi Agent", textplain, null);
                        Interior copiedUrl = new Interior(osgiNode, null, null, keyCopiedUrl,
                                "My " + keyCopiedUrl, textplain, null);

                        // The default account id leaf takes the imported account's id, so this
                        // account becomes the default for a new tree.
                        Leaf defAccLeaf = new Leaf(osgiNode, null, null,
                                keyDefaultAccountID, "My "
                                        + keyAccountID, textplain, 0,
                                (String) accountInfo.get(keyAccountID), null);
                        Leaf tempFileLoc = new Leaf(osgiNode, null, null,
                                keyTempFileLoc, "My "
                                        + keyTempFileLoc, textplain, 0,
                                (String) accountInfo.get(keyTempFileLoc), null);
                        Leaf pollOnStartup = new Leaf(osgiNode, null, null,
                                keyPollOnStartup, "My "
                                        + keyPollOnStartup, textplain, 0,
                                (String) accountInfo.get(keyPollOnStartup),
                                null);

                        // The temp folder is created at once so that later file operations find
                        // it.
                        File tempFileDir = new File(
                                (String) accountInfo.get(keyTempFileLoc));

                        if (!tempFileDir.exists()) {
                            tempFileDir.mkdirs();
                        }

                        // Polling starts disabled when the interval is "00:00", "0:00" or "0",
                        // when the enabled flag is exactly "false", or when no address is set. For
                        // example, a file with an address but interval "0" gives the leaf "false".
                        // Each get has a value here because the table gives every one of these
                        // keys a string default.
                        if (accountInfo.get(keyPollingInterval).equals("00:00")
                                || accountInfo.get(keyPollingInterval).equals(
                                        "0:00")
                                || accountInfo.get(keyPollingInterval).equals(
                                        "0")
                                || accountInfo.get(keyPollingEnabled).equals(
                                        "false")
                                || accountInfo.get(keyAddr).equals("")) {
                            PollingEnabledLeaf pollEnsLeaf = new PollingEnabledLeaf(
                                    osgiNode, null, null, keyPollingEnabled,
                                    "My " + keyPollingEnabled, textplain, 0,
                                    "false", null);

                            log.log(log.DEBUG, "Set polling enable to false......");

                        } else {
                            PollingEnabledLeaf pollEnsLeaf = new PollingEnabledLeaf(
                                    osgiNode, null, null, keyPollingEnabled,
                                    "My " + keyPollingEnabled, textplain,
                                    0,
                                    (String) accountInfo.get(keyPollingEnabled),
                                    null);

                            log.log(log.DEBUG, "Set polling enable to true......");
                        }
                        // Interval, start, end and seconds are stored as the raw text from the
                        // file or table; the polling getters parse them later.
                        Leaf pollIntLeaf = new Leaf(osgiNode, null, null,
                                keyPollingInterval, "My "
                                        + keyPollingInterval, textplain, 0,
                                (String) accountInfo.get(keyPollingInterval),
                                null);
                        Leaf pollStartLeaf = new Leaf(osgiNode, null, null,
                                keyPollingStart, "My "
                                        + keyPollingStart, textplain, 0,
                                (String) accountInfo.get(keyPollingStart),
                                null);
                        Leaf pollEndLeaf = new Leaf(osgiNode, null, null,
                                keyPollingEnd, "My " + keyPollingEnd,
                                textplain, 0, (String) accountInfo
                                        .get(keyPollingEnd), null);

                        Leaf pollIntervalSeconds = new Leaf(osgiNode, null,
                                null, keyPollingIntervalSeconds, "My "
                                        + keyPollingIntervalSeconds,
                                textplain, 0, (String) accountInfo
                                        .get(keyPollingIntervalSeconds), null);

                        // Log size and threshold are sent to the log service configuration through
                        // ConfigurationAdmin, not to the tree.
                        int logSize = Integer.parseInt(accountInfo.get(
                                keyLogSize).toString());
                        setConfigPropertiesforLogging(PARM_LOG_SIZE, logSize);

                        int logThreshold = Integer.parseInt(accountInfo.get(
                                keyLogThreshold).toString());
                        setConfigPropertiesforLogging(PARM_LOG_THRESHOLD,
                                logThreshold);

                        // Writes ./DevDetail/ConnectionTimeout; this has no effect if the new tree
                        // lacks that node.
                        setConnectionTimeout(Integer.parseInt(accountInfo
                                .get(keyConnectionTimeout).toString()));

                        // Create default connectivity object reference for
                        // 'https'
                        Interior httpsCon = new Interior(osgiNode, null, null,
                                "HTTPSTransport", null, null, null);
                        // Each transport interior holds a TransportFactory leaf naming the class
                        // to use. Account ConRef leaves point at "./OSGiAgent/HTTPSTransport" or
                        // "./OSGiAgent/HTTPTransport", so these two paths must exist for the
                        // references to resolve.
                        Leaf httpsConfFacLeaf = new Leaf(httpsCon, null, null,
                                "TransportFactory", null, null, 0,
                                "com.ibm.pvc.osgiagent.protocol.agentadaptor.https.Transport",
                                null);

                        // Create default connectivity object reference for
                        // 'http'
                        Interior httpCon = new Interior(osgiNode, null, null,
                                "HTTPTransport", null, null, null);
                        Leaf httpConfFacLeaf = new Leaf(httpCon, null, null,
                                "TransportFactory", null, null, 0,
                                "com.ibm.pvc.osgiagent.protocol.agentadaptor.http.Transport",
                                null);
                    }

                    // addAccount runs for new and existing trees alike and ends with writeDB,
                    // which saves the import.
                    addAccount((String) accountInfo.get(keyAccountID), accountInfo);

                    try {
                        // Keep the properties file while tracing is enabled
                        if (log.gettraceEnabled() == false) {
                            // With tracing enabled the file is kept, and the next start with an
                            // existing tree reads it again and logs the duplicate-account error.
                            deleteOSGiAgentFile(userPropsFile);
                            log.log(log.DEBUG,
                                    "Deleted the OSGiAgent properties file");
                        }
                    } catch (Exception e) {
                        log
                                .log(log.DEBUG,
                                        "Did not find the OSGiAgent properties file to delete");
                    }
                }
            }
        }

        log.log(log.DEBUG, "EXIT");
    }

    /**
     * Get the names of the accounts defined in the tree
     * 
     * @return the vector with account names
     */
    public Vector getAccounts() {
        // Collects the child names of ./SyncML/DMAcc in the order its enumeration gives them;
        // nothing is added if that node is not an interior.
        log.log(log.DEBUG, "ENTRY");

        Vector accounts = new Vector();

        Node node = fTree.getNode("./SyncML/DMAcc");

        if (node.isInterior()) {
            Enumeration children = ((AbstractInterior) node).children();
            Object currentChild = null;

            while (children.hasMoreElements()) {
                currentChild = children.nextElement();
                accounts.add(currentChild.toString());
            }

            log.log(log.DEBUG, "accounts = " + accounts);
        }

        log.log(log.DEBUG, "EXIT");

        return accounts;
    }

    /**
     * Set the device info key to the new value
     * 
     * @param key
     * @param value
     */
    public void setDeviceInfo(String key, String value) {
        log.log(log.DEBUG, "ENTRY");

        // Writes one named child of ./DevInfo as text and logs an error instead when that child
        // does not exist.
        Node node = fTree.getNode("./DevInfo/" + key);

        if (node != null) {
            node.setValue(false, 0, textplain, value, null);
        } else {
            log.log(log.ERROR, "Device node key " + key + " is null!");
        }

        log.log(log.DEBUG, "EXIT");
    }

    /**
     * set a new device Info
     * 
     * @param deviceInfo
     */
    public void setDeviceInfo(Hashtable deviceInfo) {
        log.log(log.DEBUG, "ENTRY");

        String key = null;
        String value = null;
        // The DevInfo node's value is read as a "/"-separated list of its child names. Only those
        // names are looked up in the table, so extra keys are ignored and missing ones are
        // skipped. For example, {"Mod":"A1","Foo":"x"} writes only Mod, if DevInfo has a Mod
        // child.
        Node node = fTree.getNode("./DevInfo");

        if (node != null) {
            String nodeValue = node.getValue(null);
            StringTokenizer devInfoTokenizer = new StringTokenizer(nodeValue, "/");

            while (devInfoTokenizer.hasMoreElements()) {
                key = devInfoTokenizer.nextToken();
                value = (String) deviceInfo.get(key);

                if (value != null) {
                    setDeviceInfo(key, value);
                }
            }
        } else {
            log.log(log.ERROR, "Device node is null!");
        }

        log.log(log.DEBUG, "EXIT");
    }

    /**
     * Get the current device Info
     * 
     * @return the devInfo
     */
    public Hashtable getDeviceInfo() {
        log.log(log.DEBUG, "ENTRY");

        // Walks the same "/"-separated child list and skips names without a node or value, so the
        // table holds only the entries that are actually present.
        Hashtable deviceInfo = new Hashtable();

        Node node = fTree.getNode("./DevInfo");

        if (node != null) {
            String nodeValue = node.getValue(null);
            String key = null;
            String value = null;

            StringTokenizer devInfoTokenizer = new StringTokenizer(nodeValue, "/");

            while (devInfoTokenizer.hasMoreElements()) {
                key = devInfoTokenizer.nextToken();

                Node currentNode = fTree.getNode("./DevInfo/" + key);
                if (currentNode == null) {
                    log.log(log.ERROR, "The device node name " + key
                            + " does not exist.");
                    continue;
                }

                value = currentNode.getValue(null);
                if (value != null) {
                    deviceInfo.put(key, value);
                }
            }
        }

        log.log(log.DEBUG, "EXIT");

        return deviceInfo;
    }

    /**
     * Get the properties associated with the account
     * 
     * @param accountID
     * @return the hashtable of account properties
     */
    public Hashtable getAccountInfo(String accountID) {
        log.log(log.DEBUG, "ENTRY");

        // Stays null for a null id or an unknown account; a found account yields a table, possibly
        // empty.
        Hashtable accountInfo = null;

        if (accountID != null) {
            Node node = fTree.getNode("./SyncML/DMAcc/" + accountID);

            if (node != null) {
                // The account node is assumed to be an interior; each child name becomes a key and
                // its text becomes the value.
                Enumeration children = ((AbstractInterior) node).children();
                Node currentChild = null;
                String key = null;
                String value = null;
                accountInfo = new Hashtable();

                while (children.hasMoreElements()) {
                    currentChild = (Node) children.nextElement();
                    key = currentChild.toString();
                    value = currentChild.getValue(null);

                    if (value != null) {
                        // Mirrors the Encrypt step in addAccount and updateAccount, using the same
                        // keyWorthCipher test, so values come back in the form they were given;
                        // empty values are never passed to the cipher.
                        if ((!value.equals("")) && (keyWorthCipher(key))) {
                            value = CipherUtils.Decrypt(value);
                        }

                        accountInfo.put(key, value);
                    }
                }

                log.log(log.DEBUG, "accountInfo = " + accountInfo);
            }
        } else {
            log.log(log.ERROR, "The account is null!");
        }

        log.log(log.DEBUG, "EXIT");

        return accountInfo;
    }

    /**
     * Add a new account to the tree with the associated properties
     * 
     * @param accountID
     * @param accountInfo
     */
    public void addAccount(String accountID, Hashtable accountInfo) {
        log.log(log.DEBUG, "ENTRY");

        if (accountID != null) {
            Node account = null;

            // Suppresses writes until every leaf is replaced; it is restored just before the
            // single writeDB at the end.
            doWrite = false;
            account = fTree.getNode("./SyncML/DMAcc/" + accountID);

            if (account == null) {
                log.log(log.DEBUG, "Creating account: " + accountID);

                // Creates the account with "none" placeholders; the loop below overwrites those
                // the caller supplies.
                fTree.addAccount(accountID, "none", accountID, "none", "none", "none");
                account = fTree.getNode("./SyncML/DMAcc/" + accountID);
                if (String.valueOf(accountInfo.get(keyAddr)).toLowerCase().startsWith(
                        "https")) {
                    log.log(log.DEBUG, "setting HTTPS");
                    account
                            .getNode("ConRef")
                            .setValue(false, 0, null, "./OSGiAgent/HTTPSTransport", null);
                } else {
                    log.log(log.DEBUG, "setting HTTP");
                    account
                            .getNode("ConRef")
                            .setValue(false, 0, null, "./OSGiAgent/HTTPTransport", null);
                }
            } else {
                log.log(log.DEBUG, "Updating account: " + accountID);
            }

            // The account node's value is read as a "/"-separated list of its child names; only
            // those names are looked up in accountInfo.
            String nodeValue = account.getValue(null);
            String key = null;
            String value = null;
            StringTokenizer accountTokenizer = new StringTokenizer(nodeValue, "/");

            while (accountTokenizer.hasMoreElements()) {
                key = accountTokenizer.nextToken();
                value = (String) accountInfo.get(key);

                // Only keys that exist both as account children and in accountInfo are written, as
                // UTF-8 bytes. Other children keep their values, and a failed replace is skipped
                // without a message.
                if (value != null) {
                    if ((!value.equals("")) && (keyWorthCipher(key))) {
                        value = CipherUtils.Encrypt(value);
                    }

                    try {
                        fTree.replace(false, "./SyncML/DMAcc/" + accountID + "/" + key,
                                        0, textplain, value.getBytes("UTF-8"), null);
                    } catch (Exception e) {
                        // error occurred
                    }
                }
            }

            // Reset this again to make sure the connectivity exists. The stored address decides,
            // since accountInfo need not hold one.
            if (account.getNode(keyAddr).getValue(null).toLowerCase().startsWith("https")) {
                log.log(log.DEBUG, "setting HTTPS");
                account
                        .getNode("ConRef")
                        .setValue(false, 0, null, "./OSGiAgent/HTTPSTransport", null);
            } else {
                log.log(log.DEBUG, "setting HTTP");
                account
                        .getNode("ConRef")
                        .setValue(false, 0, null, "./OSGiAgent/HTTPTransport", null);
            }

            // Writes are enabled again before the save, or writeDB would return without saving.
            doWrite = true;
            writeDB();
        } else {
            log.log(log.ERROR, "The account is null!");
        }

        log.log(log.DEBUG, "EXIT");
    }

    /**
     * Update the account's value for the given key
     * 
     * @param accountID
     * @param key
     * @param value
     */
    public void updateAccount(String accountID, String key, String value) {
        // Performs no write and logs nothing when the key's node is absent, but an address key
        // still resets ConRef below.
        log.log(log.DEBUG, "ENTRY");
        log.log(log.DEBUG, "accountID = " + accountID + ", key = " + key + ", "
                + value);

        Node node = fTree.getNode("./SyncML/DMAcc/" + accountID + "/"
                + key);

        if (node != null) {
            // Same cipher test as addAccount, so updated values are stored in the same form.
            if (keyWorthCipher(key)) {
                value = CipherUtils.Encrypt(value);
            }

            node.setValue(false, 0, textplain, value, null);
        }

        // If the user changed the Address, we also need to reset the
        // Connectivity object
        if (key.equals(keyAddr)) {
            log.log(log.DEBUG, "Key = " + key + ", Value = " + value);

            if (value.toLowerCase().startsWith("https")) {
                log.log(log.DEBUG, "setting HTTPS");
                fTree
                        .getNode("./SyncML/DMAcc/" + accountID + "/ConRef")
                        .setValue(false, 0, null, "./OSGiAgent/HTTPSTransport", null);
            } else {
                log.log(log.DEBUG, "setting HTTP");
                fTree
                        .getNode("./SyncML/DMAcc/" + accountID + "/ConRef")
                        .setValue(false, 0, null, "./OSGiAgent/HTTPTransport", null);
            }

        }

        log.log(log.DEBUG, "EXIT");
    }

    /**
     * Delete the account from the tree
     * 
     * @param account
     */
    public void deleteAccount(String account) {
        // Deletes the whole account subtree; an unknown account name does nothing.
        log.log(log.DEBUG, "ENTRY");

        if (account != null) {
            Node node = fTree.getNode("./SyncML/DMAcc/" + account);

            if (node != null) {
                node.delete(false, null);
            }
        } else {
            log.log(log.ERROR, "The account is null!");
        }

        log.log(log.DEBUG, "EXIT");
    }

    /**
     * Get the settable location for temporarily stored files
     * 
     * @return string location
     */
    public String getTempFileLoc() {
        log.log(log.DEBUG, "ENTRY");

        String tempFileLoc = null;

        // Creates the stored folder if it is missing, so callers can write there straight away.
        Node node = fTree.getNode(syncml_TEMPFILELOC_nodename);

        if (node != null) {
            tempFileLoc = node.getValue(null);

            if (tempFileLoc != null) {
                File locFile = new File(tempFileLoc);

                if (!locFile.exists()) {
                    locFile.mkdirs();
                }
            }
        } else {
            log.log(log.ERROR, "The node was not found.");
        }

        log.log(log.DEBUG, "EXIT");

        return tempFileLoc;
    }

    /**
     * Set the location for the temp files
     * 
     * @param tempFileLoc
     * @return true/false
     */
    public boolean setTempFileLoc(String tempFileLoc) {
        log.log(log.DEBUG, "ENTRY");

        boolean succeeded = true;
        if (tempFileLoc != null) {

            Node node = fTree
                    .getNode(syncml_TEMPFILELOC_nodename);

            if (node != null) {
                String oldTempFileLoc = node.getValue(null);

                // Same path: nothing is written and nothing is deleted.
                if (!oldTempFileLoc.equals(tempFileLoc)) {
                    node.setValue(false, 0, textplain, tempFileLoc, null);

                    File locFile = new File(tempFileLoc);

                    if (!locFile.exists()) {
                        locFile.mkdirs();
                    }

                    // remove the old location unless it is the
                    // java.io.tmpdir directory
                    if (!oldTempFileLoc.equals(System.getProperty("java.io.tmpdir"))) {
                        File oldTempFileLocFile = new File(oldTempFileLoc);

                        // File.delete removes only a file or an empty directory; its false result
                        // for a folder that still holds files is ignored.
                        oldTempFileLocFile.delete();
                    }
                }
            } else {
                log.log(log.ERROR, "The temp file loc node was not found!");
                succeeded = false;
            }
        } else {
            log.log(log.ERROR, "The temp file location is null");
            succeeded = false;
        }

        log.log(log.DEBUG, "EXIT");

        return succeeded;
    }

    /**
     * Get a copied url from the copied list
     * 
     * @param num
     * @return url string
     */
    public String getUrlFromCopiedList(int num) {
        log.log(log.DEBUG, "ENTRY copiedurl number = " + num);

        String copiedUrl = null;
        // Copied URLs are children named by their decimal number; for example, num 3 reads the
        // child "3" under the copied-url node.
        Node node = fTree.getNode(syncml_COPIEDURL_nodename + "/" + num);

        if (node != null) {
            copiedUrl = node.getValue(null);
        } else {
            log.log(log.ERROR, "The node was not found.");
        }

        log.log(log.DEBUG, "EXIT");

        return copiedUrl;
    }

    /**
     * Set the copied url to the copied url list
     * 
     * @param copiedUrlNum
     * @param copiedUrl
     * @return true/false
     */
    public boolean setUrlinCopiedList(int copiedUrlNum, String copiedUrl) {
        log.log(log.DEBUG, "ENTRY copiedUrl = " + copiedUrl);

        boolean succeeded = true;
        if (copiedUrl != null) {

            Node copiedUrlNode = fTree
                    .getNode(syncml_COPIEDURL_nodename);

            if (copiedUrlNode != null) {
                // The new leaf is linked under the copied-url node through its constructor; the
                // local is not used again.
                Leaf leaf = new Leaf((AbstractInterior) copiedUrlNode,
                        null, null, String.valueOf(copiedUrlNum),
                        "My copied url", textplain, 0, copiedUrl, null);
            } else {
                log
                        .log(log.ERROR, "No node found for: "
                                + syncml_COPIEDURL_nodename);
                succeeded = false;
            }
        } else {
            log.log(log.ERROR, "The copied url is null!");
            succeeded = false;
        }

        log.log(log.DEBUG, "EXIT");

        return succeeded;
    }

    /**
     * Remove a copied url from the copied url list
     * 
     * @param copiedUrlNum
     * @return true/false
     */
    public boolean removeUrlfromCopiedList(int copiedUrlNum) {
        log.log(log.DEBUG, "ENTRY");
        boolean succeeded = true;

        // Deleting a number with no child returns false and logs the path it looked for.
        Node node = fTree.getNode(syncml_COPIEDURL_nodename + "/" + copiedUrlNum);

        if (node != null) {
            node.delete(false, null);
        } else {
            log.log(log.ERROR, "Couldn't delete node: " + node + " which is "
                    + syncml_COPIEDURL_nodename + "/" + copiedUrlNum);
            succeeded = false;
        }

        log.log(log.DEBUG, "EXIT");

        return succeeded;
    }

    /**
     * Get whether polling is enabled or not
     * 
     * @return true/false
     */
    public boolean getPollingEnabled() {
        log.log(log.DEBUG, "ENTRY");

        // Returns false when the node is missing, empty or not "true".
        boolean pollingEnabled = getBooleanValue(syncml_POLLINGENABLED_nodename);

        log.log(log.DEBUG, "EXIT");

        return pollingEnabled;
    }

    /**
     * Set polling to be on or off
     * 
     * @param enable
     * @return true/false
     */
    public boolean setPollingEnabled(boolean enable) {
        log.log(log.DEBUG, "ENTRY");

        String pollingEnabled = "false";
        boolean returnValue = true;

        log.log(log.DEBUG, "enable: = " + enable);

        pollingEnabled = String.valueOf(enable);

        if (pollingEnabled != null) {

            Node node = fTree.getNode(syncml_POLLINGENABLED_nodename);

            if (node != null) {

                // Only a real change touches the node and the thread. Enabling when already
                // enabled, or disabling when already disabled, returns true without effect.
                boolean bPrevEnabled = getBooleanValue(syncml_POLLINGENABLED_nodename);

                if (enable && (!bPrevEnabled)) {
                    // enable polling
                    node.setValue(false, 0, textplain, pollingEnabled, null);
                    // The flag is stored first and the polling thread is started after it.
                    parent.startPollingThread();

                } else if ((!enable) && bPrevEnabled) {
                    // disable polling
                    node.setValue(false, 0, textplain, pollingEnabled, null);
                    parent.stopPollingThread();
                }

            } else {
                log.log(log.ERROR, "The polling enable node was not found!");
                returnValue = false;
            }
        } else {
            log.log(log.ERROR, "The polling enable string is null");
            returnValue = false;
        }

        log.log(log.DEBUG, "EXIT");

        return returnValue;
    }

    /**
     * GEt the polling interval in seconds
     * 
     * @return seconds
     */
    public int getPollingInterval() {
        log.log(log.DEBUG, "ENTRY");

        String pollingInterval = null;
        int seconds = 0;

        Node node = fTree
                .getNode(syncml_POLLINGINTERVAL_nodename);

        if (node != null) {
            pollingInterval = node.getValue(null);
        } else {
            log.log(log.ERROR, "The node was not found - "
                    + "POLLINGINTERVAL.");
        }

        // An empty interval, or the plain "0" that the properties import takes as a zero
        // interval, hands control to the seconds node, with a floor of 60. For example, a stored
        // "30" gives 60.
        if ((pollingInterval == null) || (pollingInterval.equals(""))
                || (pollingInterval.equals("0"))) {
            seconds = getIntValue(syncml_POLLINGINTERVALSECONDS_nodename, 60);

            // At least 60 seconds
            if (seconds < 60) {
                seconds = 60;
            }
        } else {
            // Expects hours, a colon and two minute digits. For example, "1:30" gives hours "1"
            // and minutes "30", so 3600 + 1800 = 5400 seconds, and "04:00" gives 14400.
            int colonIndex = pollingInterval.indexOf(":");
            String hours = pollingInterval.substring(0, colonIndex);
            String minutes = pollingInterval.substring(colonIndex + 1,
                    colonIndex + 3);
            seconds = (Integer.parseInt(hours) * 60 * 60)
                    + (Integer.parseInt(minutes) * 60);

            // A zero interval falls back to the seconds value
            if (seconds == 0) {
                seconds = getIntValue(syncml_POLLINGINTERVALSECONDS_nodename, 60);
                if (seconds < 60) {
                    seconds = 60;
                }
            }
        }

        log.log(log.DEBUG, "EXIT");

        return seconds;
    }

    /**
     * Set the polling Interval
     * 
     * @param pollingInterval
     * @return true/false
     */
    public boolean setPollingInterval(String pollingInterval) {
        log.log(log.DEBUG, "ENTRY");
        boolean returnValue = true;
        int prevColon = 0;
        int prevHours = 0;
        int prevSeconds = 0;
        int prevMinutes = 0;
        int curColon = 0;
        int curHours = 0;
        int curMinutes = 0;
        int curSeconds = 0;

        // Null, empty, or not hours, a colon and two minute digits
        if ((pollingInterval == null) || (pollingInterval.equals(""))
                || (pollingInterval.indexOf(":") < 0)
                || (pollingInterval.length() < pollingInterval.indexOf(":") + 3)) {
            log.log(log.ERROR, "The polling interval parameter was null, empty or not HH:mm.");
            returnValue = false;
        } else {

            Node node = fTree.getNode(syncml_POLLINGINTERVAL_nodename);

            if (node != null) {
                String prevPollingInterval = node.getValue(null);

                // The properties import keeps a zero interval given as the plain "0".
                if (prevPollingInterval.equals("0")) {
                    prevPollingInterval = "00:00";
                }

                // The stored value is parsed the same way as the new one, so both can be compared
                // in seconds.
                prevColon = prevPollingInterval.indexOf(":");
                prevHours = Integer.parseInt(prevPollingInterval.substring(0,
                        prevColon));

                // We support strings like 00:01, 00:02, ..., 00:09, 01:10,
                // 01:11
                prevMinutes = Integer.parseInt(prevPollingInterval.substring(
                        prevColon + 1, prevColon + 3));

                prevSeconds = (prevHours * 60 * 60) + (prevMinutes * 60);

                curColon = pollingInterval.indexOf(":");
                curHours = Integer.parseInt(pollingInterval.substring(0,
                        curColon));
                curMinutes = Integer.parseInt(pollingInterval.substring(
                        curColon + 1, curColon + 3));

                curSeconds = (curHours * 60 * 60) + (curMinutes * 60);

                // The comparison uses total seconds, not text, so "4:00" against a stored "04:00"
                // is no change, and the method returns true without writing.
                if (curSeconds != prevSeconds) { // polling Interval changed!

                    if (curSeconds > 0) {
                        node.setValue(false, 0, textplain, pollingInterval, null);
                        // A previous total of zero means polling was turned off by a zero
                        // interval, so it is switched on again; otherwise the owner only reloads
                        // its polling settings.
                        if (prevSeconds == 0) { // zero intervals disable
                                                // polling
                            setPollingEnabled(true);
                        } else {
                            parent.setPollingPropertiesNow();
                        }
                    } else if (curSeconds == 0) {
                        // 00:00, disable polling.
                        node.setValue(false, 0, textplain, "00:00", null);
                        setPollingEnabled(false);
                        returnValue = true;
                    } else {
                        // negative interval, use the default
                        node.setValue(false, 0, textplain, "04:00", null);
                        if (prevSeconds == 0) {
                            setPollingEnabled(true);
                        } else {
                            parent.setPollingPropertiesNow();
                        }
                        returnValue = false;
                    }
                }
            } else {
                log.log(log.ERROR, "The node was not found - " + "POLLINGINTERVAL.");
                returnValue = false;
            }
        }

        log.log(log.DEBUG, "EXIT");
        return returnValue;
    }

    /**
     * set the polling interval in seconds, 60 seconds min
     * 
     * @param pollingInterval
     * @return true/false
     */
    public boolean setPollingIntervalSeconds(String pollingInterval) {
        log.log(log.DEBUG, "ENTRY");
        boolean returnValue = true;
        int prevSeconds = 0;
        int curSeconds = 0;

        // Any other text goes straight to Integer.parseInt, so a non-numeric value throws
        // NumberFormatException to the caller.
        if ((pollingInterval == null) || (pollingInterval.equals(""))) { // Null
                                                                         // or
                                                                         // empty
            log
                    .log(log.ERROR, "The polling interval (seconds) "
                            + "parameter was null or empty.");
            returnValue = false;
        } else {

            Node node = fTree.getNode(syncml_POLLINGINTERVALSECONDS_nodename);

            if (node != null) {
                String prevPollingInterval = node.getValue(null);

                prevSeconds = Integer.parseInt(prevPollingInterval);
                curSeconds = Integer.parseInt(pollingInterval);

                if (curSeconds != prevSeconds) { // polling Interval changed!

                    // For example, "30" stores "60" and returns false, while "90" is stored as
                    // given; in both cases the owner reloads its polling settings.
                    if (curSeconds >= 60) {
                        node.setValue(false, 0, textplain, pollingInterval, null);
                    } else {
                        // below the minimum, use 60 seconds
                        node.setValue(false, 0, textplain, "60", null);
                        returnValue = false;
                    }

                    parent.setPollingPropertiesNow();
                }
            } else {
                log.log(log.ERROR, "The node was not found - " + "POLLINGINTERVAL.");
                returnValue = false;
            }
        }

        log.log(log.DEBUG, "EXIT");
        return returnValue;
    }

    /**
     * Get start time of polling in minutes
     * 
     * @return minutes
     */
    public int getPollingStartTime() {
        log.log(log.DEBUG, "ENTRY");
        String startTime = getStringValue(syncml_POLLINGSTART_nodename);

        // Check if the PollingStart parameter was not found
        if ((startTime == null) || (startTime.equals(""))) {
            startTime = "02:00";
            log.log(log.DEBUG, "Polling start default value is set: " + startTime);
        }

        try {
            // Gives minutes since midnight. For example, "02:00" gives 120 and "2:5" gives 125;
            // "25:00" gives 1500, which the cap below turns into 1439.
            int polStart = (Integer.parseInt(startTime.substring(0, startTime
                    .indexOf(':'))) * 60)
                    + Integer.parseInt(startTime.substring(startTime
                            .indexOf(':') + 1));

            if (polStart >= 1440) {
                polStart = 1439;
            }
            log.log(log.DEBUG, "EXIT");
            return polStart;
        } catch (NumberFormatException e) {
            // The value is not in the right format.
            log.log(log.DEBUG, "EXIT");
            // The same 120 minutes as the "02:00" default, returned when either part is not a
            // number.
            return 120;
        }
    }

    /**
     * Set start time of polling
     * 
     * @param startTime
     * @return true/false
     */
    public boolean setPollingStartTime(String startTime) {
        log.log(log.DEBUG, "ENTRY");

        boolean returnValue = true;
        String prevStartTime = null;

        Node node = fTree.getNode(syncml_POLLINGSTART_nodename);

        if (node != null) {

            if ((startTime == null) || (startTime.equals(""))) {
                log.log(log.ERROR, "The polling start time parameter was null or empty.");
                returnValue = false;

            } else {
                // Both sides are trimmed before comparing, so " 9:30" equals a stored "9:30" and
                // nothing is written.
                prevStartTime = node.getValue(null);
                prevStartTime = prevStartTime.trim();
                startTime = startTime.trim();

                if (!startTime.equals(prevStartTime)) {
                    // A colon at index 1 or 2 is the only check. "9:30" and "09:30" are accepted,
                    // while "930" or ":30" return false and leave the node as it was; minutes are
                    // checked only when getPollingStartTime parses them.
                    if ((startTime.indexOf(":") == 1)
                            || (startTime.indexOf(":") == 2)) {
                        node.setValue(false, 0, textplain, startTime, null);
                        parent.setPollingPropertiesNow();
                    } else {
                        returnValue = false;
                    }
                }
            }

        } else {
            log.log(log.ERROR, "The node was not found - " + "PollingStartTime.");
            returnValue = false;
        }

        return returnValue;
    }

    /**
     * Get end time of polling in minutes
     * 
     * @return minutes
     */
    public int getPollingEndTime() {
        log.log(log.DEBUG, "ENTRY");
        String endTime = getStringValue(syncml_POLLINGEND_nodename);

        if ((endTime == null) || (endTime.equals(""))) {
            endTime = "02:00";
            log.log(log.DEBUG, "Polling end default value is set: " + endTime);
        }

        try {
            // Same conversion and cap as getPollingStartTime; for example, "23:59" gives 1439
            // minutes.
            int polEnd = (Integer.parseInt(endTime.substring(0, endTime
                    .indexOf(':'))) * 60)
                    + Integer.parseInt(endTime.substring(endTime.indexOf(':') + 1));

            if (polEnd >= 1440) {
                polEnd = 1439;
            }
            log.log(log.DEBUG, "EXIT");
            return polEnd;
        } catch (NumberFormatException e) {
            // The value is not in the right format.
            log.log(log.DEBUG, "EXIT");
            return 120;
        }
    }

    /**
     * Set the end time for polling
     * 
     * @param endTime
     * @return true/false
     */
    public boolean setPollingEndTime(String endTime) {
        log.log(log.DEBUG, "ENTRY");

        boolean returnValue = true;
        String prevEndTime = null;

        Node node = fTree.getNode(syncml_POLLINGEND_nodename);

        if (node != null) {
            if ((endTime == null) || (endTime.equals(""))) {
                log.log(log.ERROR, "The polling end time parameter was null or empty.");
                returnValue = false;
            } else {
                prevEndTime = node.getValue(null);
                prevEndTime = prevEndTime.trim();
                endTime = endTime.trim();

                if (!endTime.equals(prevEndTime)) {
                    // Same colon-position rule as setPollingStartTime; accepted values are stored
                    // and the owner reloads its polling settings.
                    if ((endTime.indexOf(":") == 1)
                            || (endTime.indexOf(":") == 2)) {
                        node.setValue(false, 0, textplain, endTime, null);
                        parent.setPollingPropertiesNow();
                    } else {
                        returnValue = false;
                    }
                }
            }
        } else {
            log.log(log.ERROR, "The node was not found - " + "PollingEndTime.");
            returnValue = false;
        }

        return returnValue;
    }

    /**
     * Get whether to poll on startup or not
     * 
     * @return boolean
     */
    public boolean getPollOnStartup() {
        log.log(log.DEBUG, "ENTRY");

        // Returns false for a missing, empty or non-"true" value, as getBooleanValue does.
        boolean pollOnStartup = getBooleanValue(syncml_POLLONSTARTUP_nodename);

        log.log(log.DEBUG, "EXIT");

        return pollOnStartup;
    }

    /**
     * Whether or not to enable polling on startup
     * 
     * @param enable
     * @return true/false
     */
    public boolean setPollOnStartup(boolean enable) {
        log.log(log.DEBUG, "ENTRY");

        String pollOnStartup = "false";
        boolean returnValue = true;

        pollOnStartup = String.valueOf(enable);

        if (pollOnStartup != null) {

            Node node = fTree.getNode(syncml_POLLONSTARTUP_nodename);

            if (node != null) {
                // Written on every call, even when unchanged; the owner is not notified.
                node.setValue(false, 0, textplain, pollOnStartup, null);
            } else {
                log.log(log.ERROR, "The Poll on Startup node was not found!");
                returnValue = false;
            }
        } else {
            log.log(log.ERROR, "The Poll on Startup enable string is null");
            returnValue = false;
        }

        log.log(log.DEBUG, "EXIT");

        return returnValue;
    }

    /**
     * Get the int value associated with the nodeName
     * 
     * @param nodeName
     * @param defaultVal
     * @return integer
     */
    public int getIntValue(String nodeName, int defaultVal) {
        log.log(log.DEBUG, "ENTRY");
        // The default is returned for a missing node, an empty value or unparseable text; for
        // example, "abc" with a default of 60 yields 60.
        int value = defaultVal;

        try {
            Node node = fTree.getNode(nodeName);
            String nodeValue = null;

            if (node != null) {
                nodeValue = node.getValue(null);

                if ((nodeValue == null) || (nodeValue.equals(""))) {
                    log.log(log.ERROR, "No value found for: " + nodeName);
                } else {
                    value = Integer.parseInt(nodeValue);
                }
            } else {
                log.log(log.ERROR, "The node was not found for: " + nodeName);
            }
        } catch (Exception e) {
            log.log(log.ERROR, "Exception getting int value for: " + nodeName);
        }

        log.log(log.DEBUG, "EXIT");

        return value;
    }

    /**
     * Get the String value associated with the key
     * 
     * @param nodeName
     * @return string
     */
    public String getStringValue(String nodeName) {
        log.log(log.DEBUG, "ENTRY");

        // Null for a missing node or a failed lookup; an empty value is returned as "" after an
        // error is logged.
        String value = null;
        try {

            Node node = fTree.getNode(nodeName);

            if (node != null) {
                value = node.getValue(null);

                if ((value == null) || (value.equals(""))) {
                    log.log(log.ERROR, "No value found for: " + nodeName);
                }
            }
        } catch (Exception e) {
            log.log(log.ERROR, "Exception getting String value for: " + nodeName);
        }

        log.log(log.DEBUG, "EXIT");

        return value;
    }

    /**
     * Get the boolean value associated with the nodeName
     * 
     * @param nodeName
     * @return boolean
     */
    public boolean getBooleanValue(String nodeName) {
        log.log(log.DEBUG, "ENTRY");
        boolean value = false;
        Node node = null;

        if (fTree == null) { // No tree loaded
            return value;
        }

        try {
            node = fTree.getNode(nodeName);
            String nodeValue = null;

            if (node != null) {
                nodeValue = node.getValue(null);

                if ((nodeValue == null) || (nodeValue.equals(""))) {
                    log.log(log.ERROR, "No value found for: " + nodeName);
                } else {
                    // Boolean's string constructor gives true only for "true" in any case, so
                    // "TRUE" is true and "yes" is false.
                    value = new Boolean(nodeValue).booleanValue();
                }
            }
        } catch (Exception e) {
            log.log(log.ERROR, "Exception getting boolean value for: " + nodeName);
        }

        log.log(log.DEBUG, "EXIT");

        return value;
    }

    /**
     * Delete the OSGi node and children
     */
    public void deleteOSGi() {
        log.log(log.DEBUG, "ENTRY");

        // Delete the Registry and the Inventory nodes
        if ((fTree != null)
                && (fTree.getNode(syncml_REGISTRY_nodename) != null)) {
            fTree.delete(false, syncml_REGISTRY_nodename, null);
        }

        if ((fTree != null)
                && (fTree.getNode(syncml_INVENTORY_nodename) != null)) {
            fTree.delete(false, syncml_INVENTORY_nodename, null);
        }

        log.log(log.DEBUG, "EXIT");
    }

    /**
     * Set the ECU syncml properties to the tree
     * 
     * @param ecuProperties
     */
    public void setECUProperties(Dictionary ecuProperties) {
        log.log(log.DEBUG, "ENTRY");

        // The ECUs node is cast to Interior; if it is absent, only an error is logged.
        Interior ecus = (Interior) fTree.getNode("./OSGi/Inv/HW/ECUs");
        if (ecus != null) {
            if (ecuProperties == null) {
                // delete all the ECU syncml data
                log.log(log.DEBUG, "Deleting ECU syncml data");
                // A null dictionary clears every ECU child, deleting each one by name.
                String children[] = ecus.childrenNames();

                for (int i = 0; i < children.length; i++) {
                    log.log(log.DEBUG, "Deleting ECU: " + children[i]);
                    Node node = ecus.childNamed(children[i]);

                    node.delete(false, null);
                }
            }

            else { // update ECU leaves in registry
                log.log(log.DEBUG, "Adding ECU syncml data");
                String ecuNumber = null;
                String key = null;
                String value = null;
                StringTokenizer st = null;

                Enumeration keys = ecuProperties.keys();
                String s = null;

                while (keys.hasMoreElements()) {
                    s = (String) keys.nextElement();
                    st = new StringTokenizer(s, "/");

                    // Keys must split into exactly two "/" tokens, an ECU number and a leaf name.
                    // For example, "2/Serial" updates ECU 2, while "Serial" or "2/a/b" is skipped;
                    // StringTokenizer drops empty tokens, so "/2/Serial" also counts as two.
                    if (st.countTokens() == 2) {

                        value = (String) ecuProperties.get(s);

                        ecuNumber = st.nextToken();
                        key = st.nextToken();
                        log.log(log.DEBUG, "ecuNumber: " + ecuNumber
                                + " key: " + key + " value: " + value);

                        // The ECU interior is created the first time one of its keys arrives.
                        if (ecus.childNamed(ecuNumber) == null) {
                            log.log(log.DEBUG, "Creating ECU node: "
                                    + ecuNumber);
                            ecus.addChild(false, 7, textplain, ecuNumber,
                                    ("ECU node " + ecuNumber).getBytes(), null);
                        }

                        Interior ecu = ((Interior) ecus
                                .childNamed(ecuNumber));

                        // An existing leaf is overwritten with the new value, and a missing one is
                        // created.
                        Node ecuKey = ecu.childNamed(key);
                        if (ecuKey == null) {
                            log.log(log.DEBUG, "Creating key: " + key);
                            ecu.addChild(false, 0, textplain, key, value, null);
                        } else { // Leaf node already exists for this device.
                            log.log(log.DEBUG, "Updating key: " + key + " value:"
                                    + value);
                            ecuKey.setValue(false, 0, textplain, value, null);
                        }
                    }
                }
            }
        } else {
            log.log(log.ERROR, "ECUs node is null!");
        }

        log.log(log.DEBUG, "EXIT");
    }

    /**
     * Fetch a list of the available software for downloading
     * 
     * @return hashtable of the list
     */
    public Hashtable fetchListOfAvailableSoftware() {
        log.log(log.DEBUG, "ENTRY");

        // Retrieve a list of the available software from SyncML
        Node availableSoftware = fTree
                .getNode("./OSGi/SWDist/AvailableForLoad");
        // Each child of AvailableForLoad is read as one software entry.
        Enumeration children = ((AgentInterior2) availableSoftware)
                .children();
        Hashtable availableSoftwareList = new Hashtable();
        while (children.hasMoreElements()) {
            Interior child = (Interior) children.nextElement();
            String id = null;
            String description = null;

            try {
                // Try the Name child first; if it is missing, fall back to
                // the ID child
                id = child.toString();
                // A missing Name child makes this call throw NullPointerException, and the catch
                // then takes the id from the ID child and the description from the node's "Name"
                // property.
                description = (child.childNamed("Name")).getValue(null);
                log.log(log.DEBUG, "New software list format.");
            } catch (NullPointerException e) {
                log.log(log.DEBUG, "Old software list format.");
                id = (child.childNamed("ID")).getValue(null);
                description = child.getProperty("Name", null);
            }

            String version = (child.childNamed("Version")).getValue(null);
            String capability = (child.childNamed("Description")).getValue(null);
            // Entries are keyed by id with text "description:version - capability"; for example,
            // an entry with Name "Editor", Version "1.0" and Description "text tools" becomes
            // "Editor:1.0 - text tools".
            availableSoftwareList.put(id, description + ":" + version + " - "
                    + capability);
        }

        log.log(log.DEBUG, "EXIT");

        return availableSoftwareList;
    }

    /**
     * get the value associated with the key for the logging
     * 
     * @param key
     * @param defLogVal
     * @return integer
     */
    public int getConfigPropertiesforLogging(String key, int defLogVal) {
        log.log(log.DEBUG, "ENTRY");

        Object val = null;
        int intVal = 0;
        Dictionary config = null;

        // The value comes from the log service's ConfigurationAdmin properties, not from the tree.
        config = getsmfDictionaryforLogService();

        if (config != null) {

            val = config.get(key);
            if (val != null) {
                // toString lets both Integer and String entries be parsed.
                intVal = (Integer.parseInt(val.toString()));
            } else {
                intVal = defLogVal;
                // A missing key is filled with the default and stored, so later reads find it; if
                // there is no configuration at all, 0 is returned whatever the default.
                setConfigPropertiesforLogging(key, intVal);
            }
        }
        log.log(log.DEBUG, "EXIT");
        return intVal;
    }

    /**
     * Set the value of the key for the logging
     * 
     * @param key
     * @param defLogVal
     */
    public void setConfigPropertiesforLogging(String key, int defLogVal) {
        log.log(log.DEBUG, "ENTRY");

        Dictionary config = null;
        Object val = null;
        Integer iVal = new Integer(defLogVal);

        // Each write fetches the configuration again, puts one key and pushes the whole dictionary
        // back through setsmfDictionaryforLogService.
        config = getsmfDictionaryforLogService();

        if ((config != null) && (key != null)) {

            val = config.get(key);

            if ((val == null) || (val != iVal)) {

                config.put(key, iVal);
                setsmfDictionaryforLogService(config);
            }
        }
        log.log(log.DEBUG, "EXIT");
        return;
    }

    /**
     * Get the log service properties
     * 
     * @return dictionary with the properties
     */
    @SuppressWarnings("unchecked")
    public Dictionary getsmfDictionaryforLogService() {
        log.log(log.DEBUG, "ENTRY");

        Dictionary logProps = null;

        String pidForLogService = "com.ibm.osg.service.log.Log";
        String logClassName = "org.osgi.service.log.LogService";

        try {

            // The ConfigurationAdmin class is loaded once and kept in the shared static field.
            if (configurationAdminClass == null) {
                configurationAdminClass = loadClass("org.osgi.service.cm.ConfigurationAdmin");
            }

            String cmName = configurationAdminClass.getName();

            ServiceReference cmRef = bc.getServiceReference(cmName);
            ConfigurationAdmin cm = (ConfigurationAdmin) bc.getService(cmRef);
            ServiceReference logRef = bc.getServiceReference(logClassName);
            // Binds the configuration for this pid to the bundle location of the registered log
            // service; if no log service is registered, logRef is null, the call throws, and null
            // is returned.
            Configuration cmProps = cm.getConfiguration(pidForLogService,
                    logRef.getBundle().getLocation());
            logProps = cmProps.getProperties();
            // The ConfigurationAdmin service is released once its properties have been read.
            bc.ungetService(cmRef);
            if (logProps == null) {
                log.log("Creating new config properties");
                // A configuration without properties gets an empty table, so callers can add keys
                // and send it back through update.
                logProps = new Hashtable();
            }

        } catch (Exception e) {
            log.log("Exception: " + e.getMessage());
        }

        log.log(log.DEBUG, "EXIT");

        return logProps;
    }

    /**
     * Set the log service properties
     * 
     * @param properties
     */
    @SuppressWarnings("unchecked")
    public void setsmfDictionaryforLogService(Dictionary properties) {
        log.log(log.DEBUG, "ENTRY");

        String pidForLogService = "com.ibm.osg.service.log.Log";
        String logClassName = "org.osgi.service.log.LogService";

        try {

            if (configurationAdminClass == null) {
                configurationAdminClass = loadClass("org.osgi.service.cm.ConfigurationAdmin");
            }

            String cmName = configurationAdminClass.getName();

            ServiceReference cmRef = bc.getServiceReference(cmName);
            ConfigurationAdmin cm = (ConfigurationAdmin) bc.getService(cmRef);
            ServiceReference logRef = bc.getServiceReference(logClassName);
            Configuration cmProps = cm.getConfiguration(pidForLogService,
                    logRef.getBundle().getLocation());
            // Configuration.update stores the dictionary, and ConfigurationAdmin passes it on to
            // the log service.
            cmProps.update(properties);
            bc.ungetService(cmRef);

        } catch (Exception e) {
            log
                    .log("Exception calling config update: "
                            + e.getMessage());
        }

        log.log(log.DEBUG, "EXIT");
    }

    /**
     * Get the value for the given key in the given account
     * 
     * @param accountKey
     * @param key
     * @return string
     */
    public String getAccountValue(String accountKey, String key) {
        log.log(log.DEBUG, "ENTRY");
        String value = null;
        if (key != null) {

            // A null account means the default account; its id is looked up first.
            if (accountKey == null) { // Use the default account
                accountKey = getDefaultAccountID();
            }
            log.log(log.DEBUG, "accountID = " + accountKey + ", key = " + key);

            Node node = fTree.getNode("./SyncML/DMAcc/" + accountKey
                    + "/" + key);

            if (node != null) {
                // The raw stored text is returned, without the decrypt step that getAccountInfo
                // applies.
                value = node.getValue(null);
            }
        } else {
            log.log(log.ERROR, "key is null!");
        }

        log.log(log.DEBUG, "EXIT");
        return value;
    }

    /**
     * This method is called when an event occurs in the tree. The tree is
     * written on a refresh event.
     */
    public void update(Event event) {
        log.log(log.DEBUG, "ENTRY");

        switch (event.eventID) {
            case 4 : // refresh
                log.log(log.DEBUG, "Event refresh");
                // Saving on refresh keeps the file in step with the tree; other event ids are only
                // logged.
                writeDB();
                break;
            default :
                log.log(log.DEBUG, "Unhandled event: " + event.eventID);
                log.log(log.DEBUG, "EXIT");
                return;
        }
    }

    /**
     * Get the path where the tree should be written and read to/from
     */
    public File getTreeBinPath() {
        log.log(log.DEBUG, "ENTRY");
        String pathName = null;

        // The path is chosen in this order: an explicit tree-file location property, then the OSGi
        // instance area, then the current directory.
        pathName = System.getProperty(OSGiAgentConstants.TREEBIN_FILE_LOC,
                null);

        if (pathName == null) {
            pathName = System.getProperty(
                    OSGiAgentConstants.OSGI_INSTANCE_AREA, null);
            if (pathName != null) {
                log.log(log.DEBUG, "pathName: " + pathName);
                // Strip off the url file: prefix from the string so that a file
                // can be made from it
                if (pathName.startsWith("file:/")) {
                    log.log(log.DEBUG, "pathName starts with file: so remove it...");
                    // Drops the six characters "file:/"; for example, "file:/home/u/ws" becomes
                    // "home/u/ws", and on Linux the leading slash is put back to give
                    // "/home/u/ws".
                    pathName = pathName.substring(6);

                    String osName = System.getProperty("os.name");
                    if ((osName != null)
                            && (osName.toLowerCase().startsWith("linux") == true)) {
                        // for linux, put the leading / back on if it is
                        // not already there
                        if (!pathName.startsWith("/")) {
                            pathName = "/" + pathName;
                            log.log(log.DEBUG, "Adding / at the front of pathname"
                                    + " for linux compatibality");
                        }
                    }
                    log.log(log.DEBUG, "New pathName: " + pathName);
                }
            } else {
                log.log(log.DEBUG, OSGiAgentConstants.OSGI_INSTANCE_AREA
                        + " was not specified");
            }
        }

        if (pathName != null) {
            log.log(log.DEBUG, "BIN file path overide, using: " + pathName);
            // fTreeBin briefly holds the folder here; it is replaced by the file path before the
            // method returns.
            fTreeBin = new File(pathName);

            if (fTreeBin.exists() == true) {
                if (fTreeBin.isDirectory() == false) {
                    log.log(log.DEBUG, "Can not make directory " + pathName
                            + ", using the current directory.");
                    // A path naming an existing file rather than a folder falls back to the
                    // current directory.
                    pathName = "." + FILE_SEPARATOR;
                }
            } else {
                // mkdir creates only the last path element and returns false rather than throwing
                // when it cannot.
                fTreeBin.mkdir();
            }

            if (pathName.endsWith(FILE_SEPARATOR) == false) {
                pathName = pathName + FILE_SEPARATOR;
            }
        } else {
            log.log(log.DEBUG, "BIN file path is the current directory.");
            pathName = "." + FILE_SEPARATOR;
        }

        // The tree file name is appended to the folder, and the result is also cached in fTreeBin
        // as a side effect.
        fTreeBin = new File(pathName + SYNCML_TREE_FILENAME);
        log.log(log.DEBUG, "pathName: " + pathName);

        log.log(log.DEBUG, "EXIT");
        return fTreeBin;
    }

    /**
     * Get the file path for the properties file
     */
    public String getPropertiesFilePath() {
        log.log(log.DEBUG, "ENTRY");

        // Folders are searched in this order, and each property value is split on PATH_SEPARATOR,
        // so each class path entry that is a directory is checked for the agent properties file.
        String searchProperties[] = { "user.home", "user.dir", "java.class.path" };
        String pathName = null;
        String searchStringTemp = null;
        boolean found = false;

        for (int i = 0; i < searchProperties.length && found == false; i++) {
            searchStringTemp = System.getProperty(searchProperties[i]);

            StringTokenizer st = new StringTokenizer(searchStringTemp,
                    PATH_SEPARATOR);

            while (st.hasMoreElements()) {
                pathName = st.nextToken();
                File temp = new File(pathName);

                if (temp.isDirectory() == true) {
                    String agentPropertiesFile = null;

                    // Assemble the Agent properties file path
                    if (pathName.endsWith(FILE_SEPARATOR)) {
                        agentPropertiesFile = pathName + AGENT_KEY
                                + PROPERTIES_SUFFIX;
                    } else {
                        agentPropertiesFile = pathName + FILE_SEPARATOR
                                + AGENT_KEY + PROPERTIES_SUFFIX;
                    }

                    if ((new File(agentPropertiesFile)).exists()) {
                        found = true;
                        // The break leaves only the inner loop; the outer loop's found == false
                        // condition then stops the search, so pathName keeps the matching folder.
                        break;
                    }
                }
            }
        }

        if (found == false) {
            // Without a match the current directory is used; initializeData then looks for the
            // file there.
            pathName = "." + FILE_SEPARATOR;
        }

        log.log(log.DEBUG, "EXIT");

        return pathName;
    }

    /**
     * Get the connection timeout property
     * 
     * @return the timeout
     */
    public int getConnectionTimeout() {
        log.log(log.DEBUG, "ENTRY");

        // Returns 0 when the node is absent; a non-numeric stored value makes parseInt throw to
        // the caller.
        int value = 0;
        Node node = fTree.getNode("./DevDetail/ConnectionTimeout");

        if (node == null) {
            log.log(log.DEBUG, "Connection timeout node does not exist!");
        } else {
            String str_value = node.getValue(null);
            value = Integer.parseInt(str_value);
        }

        log.log(log.DEBUG, "value: " + value);
        log.log(log.DEBUG, "EXIT");

        return value;
    }

    /**
     * Set the connection timeout
     * 
     * @param value
     */
    public void setConnectionTimeout(int value) {
        log.log(log.DEBUG, "ENTRY");

        log.log(log.DEBUG, "value: " + value);
        Node node = fTree.getNode("./DevDetail/ConnectionTimeout");

        if (node == null) {
            log.log(log.DEBUG, "Connection timeout node does not exist!");
        } else {
            node.setValue(false, 3, textplain, new Integer(value).toString(), null);
        }

        log.log(log.DEBUG, "EXIT");
    }

    /**
     * Incremental correlater for messages 
     * 
     * @return string
     */
    public synchronized String setCorrelater() {
        log.log(log.DEBUG, "ENTRY");

        String newStrValue = null;
        // Increments the stored counter and returns the new value; for example, a stored "41"
        // becomes "42". Being synchronized with resetCorrelater, two callers on this object cannot
        // receive the same number.
        Node node = fTree.getNode("./OSGi/NextCorrelater");

        if (node == null) {
            log.log(log.DEBUG, "NextCorrelater node does not exist!");
        } else {
            newStrValue = node.getValue(null);

            if (newStrValue != null) {
                log.log(log.DEBUG, "old value: " + newStrValue);

                newStrValue = (new Long(new Long(newStrValue).longValue() + 1))
                        .toString();

                log.log(log.DEBUG, "new value: " + newStrValue);
                node.setValue(false, 0, textplain, newStrValue, null);
            } else {
                log.log(log.DEBUG, "value = null!");
            }
        }

        log.log(log.DEBUG, "EXIT");
        // Null when the node or its value is missing; nothing is stored in that case.
        return newStrValue;
    }

    /**
     * reset the message correlater to 0
     */
    public synchronized void resetCorrelater() {
        log.log(log.DEBUG, "ENTRY");

        Node node = fTree.getNode("./OSGi/NextCorrelater");

        if (node == null) {
            log.log(log.DEBUG, "NextCorrelater node does not exist!");
        } else {
            // After a reset, the next setCorrelater returns "1".
            node.setValue(false, 0, textplain, "0", null);
        }
        log.log(log.DEBUG, "EXIT");
        return;
    }

    /**
     * Copies in 1024-byte chunks and overwrites the target. Exceptions reach writeDB, which logs
     * them.
     */
    private void copyFile(String infile, String outfile) throws Exception {
        log.log(log.DEBUG, "ENTRY");

        int size = 1024;
        byte bytebuf[] = new byte[size];
        int len;

        BufferedInputStream bis = new BufferedInputStream(new DataInputStream(new FileInputStream(infile)));

        BufferedOutputStream bos = new BufferedOutputStream(new DataOutputStream(new FileOutputStream(outfile)));

        while ((len = bis.read(bytebuf)) != -1) {
            bos.write(bytebuf, 0, len);
        }
        bis.close();
        bos.flush();
        bos.close();
        log.log(log.DEBUG, "EXIT");
    }

    /**
     * Method to decide if a key is worth encryption.
     * 
     * @param key
     *            String key whose status is inquired.
     * @return boolean true if the key is worth encryption, false otherwise.
     */
    private boolean keyWorthCipher(String key) {
        // Called by getAccountInfo, addAccount and updateAccount; returning true for a key would
        // send that key's values through CipherUtils.
        log.log(log.DEBUG, "ENTER");
        log.log(log.DEBUG, "Key = " + key);

        // No key is currently encrypted.

        log.log(log.DEBUG, "EXIT");
        return false;
    }

    /**
     * Converts String class name to a Class
     */
    static Class loadClass(String clsName) {
        try {
            // A missing class becomes NoClassDefFoundError, an Error, which the catch (Exception)
            // blocks in the log configuration methods do not catch.
            return Class.forName(clsName);
        } catch (ClassNotFoundException x) {
            throw new NoClassDefFoundError(x.getMessage());
        }
    }

    /**
     * Shared by all instances and filled lazily by the first log configuration call.
     */
    static Class configurationAdminClass;
}
