package com.ibm.pvc.osgiagent.core;

import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.BundleException;

/**
 * The definition of the working interface to an OSGi Agent.
 */
public interface OSGiAgentService {

	/**
	 * Attempt to connect to the Management Server.
	 */
	public void connectToManagementServer() throws BundleException;
	
	/**
	 * Attempt to connect to the Management Server.
	 * 
	 * @param accountID Code in manager server for account specific to a user
	 * 	                (or company for example). 
	 */
	public void connectToManagementServer(String accountID) throws BundleException;	
	
	/**
	 * Get the status for this OSGi Agent object.
	 */
	public Hashtable getAgentStatus();
		
	/**
	 * Get the list of approved software packages for the OSGi Agent.
	 *     
	 * @param accountID Code associated with account definition in managerServer.
	 */
	public String requestSoftwareList(String accountID) throws BundleException; 
	
	/** 
	 * Get the list of software packages that have been negotiated as approved for this endpoint.
	 * 
	 * @return a list of entries for the SWOfferings node.
	 */
	public Hashtable getSoftwareList();
	
	/**
	 * Download and install an OSGi bundle to the endpoint.  
	 * 
	 * @param URLOfSoftwarePackage The URL of an approved software package
	 *          for this endpoint.
	 * @param filePath String that identifies the directory/file for the bundle.
	 * @throws BundleException
	 * @return the status for the install operation
	 */
	public String installBundle(String URLOfSoftwarePackage, String filePath) throws BundleException;
	
	/**
	 * Copy an OSGi bundle to the endpoint.
	 *
	 * @param URLOfSoftwarePackage  URL where the bundle resides.
	 * @param filePath  String that identifies the directory/file for the bundle.
	 * @throws BundleException
	 * @return the status for the copy operation
	 */
	public String copyBundle(String URLOfSoftwarePackage, String filePath) throws BundleException;
	
	/**
	 * Add account info to OSGi Agent configuration.  
	 * @param URLTagged A unique identifier that tags a particular URL.
	 * @param acctInfo list of data associated with this account
	 */
	public void addAccount(String URLTagged, Hashtable acctInfo);
	
	/**
	 * remove account info in OSGi Agent configuration.  
	 * @param URLTagged A unique identifier that tags a particular URL.
	 */
	public void deleteAccount(String URLTagged);
	
	/**
	 * Update the account information for the URLTagged entry.
	 * @param URLTagged The unique identifier that corresponds to a specific URLOfSoftwarePackage.
	 * @param userNamein The userName associated with the specific provisioning server
	 * @param passwdIn The password associated with the specific provisioning server
	 */
	public void updateAccount(String URLTagged, String userNamein, String passwdIn);	

	
	/**
	 * returns the current account id
	 */
	public String getDefaultAccountID();	
	
	/**
	 * sets the current account id
	 * 
	 * @param accountID the current account id
	 */
	public void setDefaultAccountID(String accountID);	
	
	/**
	 * returns a list of accounts
	 * 
	 */
	public Vector getAccounts();	
	
	/**
	 * returns account data
	 * 
	 * @param accountID account identifier
	 */
	public Hashtable getAccountInfo(String accountID);	
		
	/**
	 * Return the device information being used by the OSGi Agent.
	 */
	public Hashtable getDeviceInfo();
	
	/**
	 * return temporary file location
	 * 
	 */
	public String getTempFileLoc();
	
	/**
	 * setup temporary download location
	 * 
	 * @param tmpFileLoc temporary location
	 */
	public boolean setTempFileLoc(String tmpFileLoc);
	
	/**
	 * returns value on whether polling is to be used
	 * 
	 */
	public boolean getPollingEnabled();
	
	/**
	 * sets whether polling is to be used
	 * @param pollenabled true to enable polling, false to disable it.
	 */
	public boolean setPollingEnabled(boolean pollenabled);
		
	/**
	 * return polling interval in hours
	 * 
	 */
	public String getPollingInterval();
	
	/**
	 * return polling interval in seconds
	 * 
	 */
	public String getPollingIntervalSeconds();
	
	/**
	 * set polling interval in hours
	 * 
	 * @param pollinterval time in hours to start to poll
	 */
	public boolean setPollingInterval(String pollinterval);
	
	/**
	 * set polling interval in seconds
	 * 
	 * @param pollintervalseconds time in seconds to start to poll
	 */
	public boolean setPollingIntervalSeconds(String pollintervalseconds);
	
	/**
	 * returns the start time of polling
	 * 
	 */
	public String getPollingStartTime();
	
	/**
	 * sets the start time of polling
	 * 
	 * @param pollstart time to start of polling
	 */
	public boolean setPollingStartTime(String pollstart);
	
	/**
	 * returns the end time of polling
	 * 
	 */
	public String getPollingEndTime();
	
	/**
	 * sets the end time of polling
	 * 
	 * @param pollend time to end polling
	 */
	public boolean setPollingEndTime(String pollend);
	
	/**
	 * returns whether we are to poll on startup
	 * 
	 */
	public boolean getPollOnStartup();
	
	/**
	 * sets whether to poll on startup
	 * 
	 * @param flag true or false
	 */
	public boolean setPollOnStartup(boolean flag);
	
	/**
	 * returns the logging value (numeric) based on the key.
	 * @param loggingKey The logging key
	 * @param default_val The default log level
	 * @return The log level for the key.
	 */
	public int getConfigPropertiesforLogging(String loggingKey, int default_val);
	
	/**
	 * sets the logging value (numeric) based on the key.
	 * @param loggingKey The logging key
	 * @param value the logging value to set
	 */
	public void setConfigPropertiesforLogging(String loggingKey, int value);
	
	/**
	 * Identify the connection timeout value to use for establishing a connection to the
	 * download URL of a software package for the OSGi Agent.
	 * 
	 * @param connectionTimeout Value in milliseconds to use for establishing a connection
	 *        to a software package download URL.
	 * @throws IllegalArgumentException If the value is not valid.
	 */
	public void setConnectionTimeout(int connectionTimeout) throws IllegalArgumentException;
	
	/**
	 * Provide the implementation of the BundleInstallLocator interface to 
	 * identify the location of where the bundle to be installed lives.
	 * @param locate The implementation of the BundleInstallLocator interface
	 *               
	 */
	public void setBundleInstallLocator(BundleInstallLocator locate);
	
	/**
	 * Obtain the reference to the instance that implements the 
	 * BundleInstallLocator interface. 
	 * @return The implementation of the BundleInstallLocator interface
	 */
	public BundleInstallLocator getBundleInstallLocator();
	
	/**
	 * Returns nothing, unlike the polling setters above, which report a boolean.
	 */
	public void setDeviceID(String deviceID);
	/**
	 * Returns nothing; any validation happens inside the implementation.
	 */
	public void setMan(String man);
	public void setMod(String mod);
	/**
	 * The flag is passed as is; this interface defines no matching getter.
	 */
	public void setWaitForNativeInstallToComplete(boolean waitForNativeInstallToComplete);
	/**
	 * Takes a raw Hashtable; the expected keys are not defined in this interface.
	 */
	public void setNativeInstallCompletionResults(Hashtable nativeInstallCompletionResults);
	/**
	 * Throws the checked BundleException, so every caller must catch or declare it.
	 */
	public void showTree() throws BundleException;
	/**
	 * Overload for one entry. Java picks between this and the Hashtable form by argument count and
	 * type.
	 */
	public void setDeviceInfo(String key, String name);
	/**
	 * Overload taking a whole table; getDeviceInfo above returns the same type.
	 */
	public void setDeviceInfo(Hashtable deviceinfo);
	
}
