package com.ibm.pvc.internal.osgiagent.core.impl;

import com.ibm.osg.service.osgiagent.EventService;
import com.ibm.pvc.osgiagent.core.BundleInstallLocator;
import com.ibm.pvc.osgiagent.core.InventoryService;
import com.ibm.pvc.osgiagent.core.OSGiAgentService;
import com.ibm.pvc.osgiagent.core.OSGiEventObject;
import com.ibm.pvc.osgiagent.core.impl.LogTracker;
import com.ibm.pvc.osgiagent.core.impl.OSGiModel;
import com.ibm.syncml4j.SyncMLException;
import com.ibm.syncml4j.dm.AbstractInterior;
import com.ibm.syncml4j.dm.Node;
import com.ibm.syncml4j.dm.Tree;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;

public class OSGiAgentServiceImpl implements OSGiAgentService
{

    public static final String copyrightString = "\n\nLicensed Materials - Property of Example Vendor\n5724-B07, 5724-D48\nPackage: com.ibm.pvc.osgiagent.core\n(C) Copyright Example Vendor 2003,2004. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Vendor.\n\n";
    private BundleContext bc = OSGiAgentBundleActivator.bc;      
    private boolean softwareListAvailable = false;
    private boolean softwareSelectionAvailable = false;
    private String idOfSoftwareSelection = null;
    private Agent fAgent = null;
    /**
     * fTree and dd are static, so they are shared by every instance, and the most recent start()
     * sets them.
     */
    public static Tree fTree = null;
    private boolean fRunning = true;
    public static DefaultData dd = null;
    private OSGiModel osgiModel = null;
    private LogTracker log = OSGiAgentBundleActivator.log;
    private static EventServiceImpl eventServiceImpl = null;
    private OSGiAgentPollingThread pollingThread = null;
    private BundleInstallLocator bil = null;
    private com.ibm.pvc.osgiagent.core.JDSService jdsService = null;
    
    

    public OSGiAgentServiceImpl(){
        log.log(LogTracker.DEBUG, "");
    }
    
  
    /**
     * Called when an event service is being added on the bundle context. The agent
     * will store the service and pass it the events happening in the system. The event
     * service should not register itself as a service. 
     */
    public void addEventService(EventService es)
    {
        log.log(LogTracker.DEBUG, "ENTRY");
        eventServiceImpl.addEventService(es);
        log.log(LogTracker.DEBUG, "EXIT");
    }

    public void addEventService(com.ibm.pvc.osgiagent.core.EventService es)
    {
        log.log(LogTracker.DEBUG, "ENTRY");
        eventServiceImpl.addEventService(es);
        log.log(LogTracker.DEBUG, "EXIT");        
    }
    

    public void removeEventService(EventService es)
    {
        log.log(LogTracker.DEBUG, "ENTRY");
        eventServiceImpl.removeEventService(es);
        log.log(LogTracker.DEBUG, "EXIT");        
    }

    public void removeEventService(com.ibm.pvc.osgiagent.core.EventService es)
    {
        log.log(LogTracker.DEBUG, "ENTRY");
        eventServiceImpl.removeEventService(es);
        log.log(LogTracker.DEBUG, "EXIT");        
    }
    
    /**
     * Fires the event twice, once as each OSGiEventObject type, so listeners of either
     * EventService interface receive it. Like the other sendEvent methods, this needs start() to
     * have run, since eventServiceImpl is created there.
     */
    public static void sendEvent(Object source, String description)
    {
        OSGiEventObject eo = new OSGiEventObject(source, description, null, null, null);
        eventServiceImpl.triggerEvent(eo);

        // send the same event for the other event object type
        com.ibm.osg.service.osgiagent.OSGiEventObject eo1 = 
            new com.ibm.osg.service.osgiagent.OSGiEventObject(source, description, null, null, null);
        eventServiceImpl.triggerEvent(eo1);        
    }

    public static void sendEvent(OSGiEventObject eo)
    {
        eventServiceImpl.triggerEvent(eo);
    }

    public static void sendEvent(com.ibm.osg.service.osgiagent.OSGiEventObject eo)
    {
        eventServiceImpl.triggerEvent(eo);
    }

    public static Tree getTree()
    {
        return fTree;
    }

    public static DefaultData getDD()
    {
        return dd;
    }

    /**
     * Keeps the JDS service handed on by the activator.
     */
    public void addJDSService(com.ibm.pvc.osgiagent.core.JDSService js)
    {
        log.log(LogTracker.DEBUG, "ENTRY");
        jdsService = js;
        log.log(LogTracker.DEBUG, "EXIT");
    }

    /**
     * Set an inventory service on the bundle by injection
     */
    public void setInventoryService(InventoryService is)
    {
        log.log(LogTracker.DEBUG, "ENTRY");
        log.log(LogTracker.DEBUG, "Adding tree nodes...");
        is.addTreeNodes(fTree);          
        log.log(LogTracker.DEBUG, "EXIT");
    }




    /**
     * The order matters: the model reads the tree that dd produces, fAgent needs dd's default
     * account, and the polling thread needs fAgent. Attaching dd to the tree comes last, after the
     * polling setup.
     */
    public void start() {
        
        log.log(LogTracker.DEBUG, "ENTRY");
        // eventServiceImpl is static and replaced on every start, so event services added before a
        // restart are not kept.
        eventServiceImpl = new EventServiceImpl();
        dd = new DefaultData(this);
        dd.start();
        
        //Get a pointer to the shared OSGi agent tree.
        fTree = dd.getTree();
        
        // If the tree has nodes from a previous run, just use them and don't create new nodes.
        if(fTree.getNode(OSGiAgentConstants.syncml_OSGI_nodename) == null)
        {
            osgiModel = new OSGiModel();
            OSGiModel.setCoreAgentServiceImpl(this);
            OSGi osgi = new OSGi();
            osgi.setModel(osgiModel);
            osgi.subTree();
        }
        else
        {
            OSGiModel.setCoreAgentServiceImpl(this);
        }
        
        fAgent = new Agent();
        
        //Set the Agent to make our connections.
        fAgent.setAccountID(dd.getDefaultAccountID());    
        
        // If polling is enabled, start the recurring polling thread
        if (dd.getPollingEnabled()){
            startPollingThread();
        
        }else{
            // Agent property PollOnStartup is true - perform a poll now!
            if(dd.getPollOnStartup()){
                log.log(LogTracker.DEBUG, "Polling once on startup....");
                PollOnStartupThread pThread = new PollOnStartupThread(this);
                pThread.start();
            }
        }
        //Listen for tree changes.
        fTree.attach(dd);
                      

        log.log(LogTracker.DEBUG, "EXIT");
        
    }
    
    /**
     * Method stop.
     */
    public void stop(){
        // Just return if the log object is null.
        if(log == null)
        {
            return;
        }
        
        log.log(LogTracker.DEBUG, "ENTRY");
        
        if (dd == null)
        {
            return;
        }
        
        stopPollingThread();
        
        
        //Stop listening for tree changes.
        if(fTree == null)
        {
            return;
        }
        fTree.detach(dd);
        dd.stop();
        
        log.log(LogTracker.DEBUG, "EXIT");
        
    }
   
    /**
     * At most one polling thread exists at a time; a second call while one is held only logs.
     */
    public void startPollingThread(){
        log.log(LogTracker.DEBUG, "ENTRY");
        if(pollingThread == null){ 
            
            pollingThread = new OSGiAgentPollingThread(fAgent,dd.getPollingInterval(), this); 
            if ( pollingThread != null) {
                pollingThread.start();
                log.log(LogTracker.DEBUG, "Started Polling thread.");
            }
        }else{
            log.log(LogTracker.DEBUG, "Polling thread already running.  Cannot start another.");
        }
        
        log.log(LogTracker.DEBUG, "EXIT");
    }
    /**
     * The reference is cleared after stopit(), so startPollingThread can create a new thread
     * afterwards.
     */
    public void stopPollingThread(){
        log.log(LogTracker.DEBUG, "ENTRY");
        if(pollingThread != null){
            pollingThread.stopit();
            pollingThread = null;
            log.log(LogTracker.DEBUG, "Stopped Polling thread.");
        }else{
            log.log(LogTracker.DEBUG, "Polling thread not running.");
            
        }
        log.log(LogTracker.DEBUG, "EXIT");
    }
    
    /**
     * Has effect only while a polling thread is held; otherwise the new properties are not pushed
     * anywhere.
     */
    public void setPollingPropertiesNow(){
        log.log(LogTracker.DEBUG, "ENTRY");
        if(pollingThread != null){
            pollingThread.setPollingPropertiesNow();
            log.log(LogTracker.DEBUG, "Set the polling properties.");
        }else{
            log.log(LogTracker.DEBUG, "Polling thread not running - cannot set polling properties in thread.");
        }
        log.log(LogTracker.DEBUG, "EXIT");
    }
    
    public String requestSoftwareList(String accountID) throws BundleException    
    {
        log.log(LogTracker.DEBUG, "ENTRY");
        // Refresh the list of available software
        AgentInterior2 node = (AgentInterior2)fTree.getNode("./OSGi/SWDist/AvailableForLoad");
        String[] names = node.childrenNames();
        for (int i=0; i < names.length ; i++){
            node.deleteChild(true, node.childNamed(names[i]));
        }
        
        // Start the sync session
        Vector v = new Vector();
        v.add(new String("RequestSoftwareList"));
               
        // Add the correlator if it exists
        String correlator = dd.setCorrelater();
        if(correlator != null)
        {
            log.log(LogTracker.DEBUG, "Correlator: " + correlator);        
            v.add(correlator);
        }
        else
        {
            log.log(LogTracker.DEBUG, "Correlator was null!"); 
        }
        
        connectToManagementServer(accountID, v);
        log.log(LogTracker.DEBUG, "EXIT");
        return correlator;

    }

    public void requestEdgeletApplicationList(String accountID)
        throws BundleException
    {
        log.log(LogTracker.DEBUG, "ENTRY");

        // Start the sync session
        Vector v = new Vector();
        v.add(new String("RequestEdgeletApplicationList"));
        
        connectToManagementServer(accountID, v);
        log.log(LogTracker.DEBUG, "EXIT");        
    }

    public Hashtable getSoftwareList()
    {
        log.log(LogTracker.DEBUG, "ENTRY");
        Hashtable ht = null;
        
        ht = dd.fetchListOfAvailableSoftware();
        log.log(LogTracker.DEBUG, "EXIT");
        return ht;
        
    }
    

    public String installBundle(String accountID, String bundleName) throws BundleException
    {
        log.log(LogTracker.DEBUG, "ENTRY");
        // Start the sync session
        Vector v = new Vector();
        v.add(new String("RequestSoftware"));
        v.add(bundleName);
        
        // Add the correlator if it exists
        String correlator = dd.setCorrelater();
        if(correlator != null)
        {
            log.log(LogTracker.DEBUG, "Correlator: " + correlator);        
            v.add(correlator);
        }
        else
        {
            log.log(LogTracker.DEBUG, "Correlator was null!"); 
        }
        
        connectToManagementServer(accountID, v);
        
        log.log(LogTracker.DEBUG, "EXIT");
        return correlator;
            
    }
    
    public String copyBundle(String accountID, String bundleName) throws BundleException
    {
        log.log(LogTracker.DEBUG, "ENTRY");
        // Start the sync session
        Vector v = new Vector();
        v.add(new String("RequestSoftware"));
        v.add(bundleName);
        
        // Add the correlator if it exists
        String correlator = dd.setCorrelater();
        if(correlator != null)
        {
            log.log(LogTracker.DEBUG, "Correlator: " + correlator);        
            v.add(correlator);
        }
        else
        {
            log.log(LogTracker.DEBUG, "Correlator was null!"); 
        }
        
        connectToManagementServer(accountID, v);
        log.log(LogTracker.DEBUG, "EXIT");
        return correlator;  
    }
    
    
    /**
     * Prints the subtree depth first, one line per node showing its URI and, if requested, its
     * value. A SyncMLException from one child is printed, and the remaining siblings are still
     * visited.
     */
    public void display(Node node, boolean displayValue)
    {
        AbstractInterior i;
        System.out.print(node.getURI());
        if (displayValue)
        {
            System.out.println(" : " + node.getValue(null));
        }
        else
        {
            System.out.println("...");
        }
        if (node.isInterior() == true)
        {
            i = (AbstractInterior)node;
            Enumeration e = i.children();
            // An interior node whose children() is null is treated as having no children.
            if (e == null) return;
            while (e.hasMoreElements())
            {
                try
                {
                    display((Node)e.nextElement(), displayValue);
                }
                catch (SyncMLException ex)
                {
                    System.out.println(" SyncMLException Reading current node.  SyncML DM reason code = " + ex.code ); 
                }   
            }
        }
        
    }
    
    /**
     * Indicate whether the bundle should wait for the result of its native install
     * before returning control to the agent.
     * 
     * @param b true if the bundle is to wait for the native install result
     */
    public void setWaitForNativeInstallToComplete(boolean b)
    {
        log.log(LogTracker.DEBUG, "ENTRY");
        OSGiModel.setWaitForNativeInstallToComplete(b);
        log.log(LogTracker.DEBUG, "EXIT");
    }
    
    /**
     * Informs the bundle installer that a native installation is 
     * complete.
     * 
     * @param info the list of URLs and their installation success status. 
     */
    public void setNativeInstallCompletionResults(Hashtable info)
    {
        log.log(LogTracker.DEBUG, "ENTRY");
        OSGiModel.setNativeInstallCompletionResults(info);
        log.log(LogTracker.DEBUG, "EXIT");
    }
    
    /**
     * Connects only when the default account ID appears in the account list; otherwise it logs an
     * error and returns without throwing, so callers cannot tell this from a successful sync.
     */
    public void connectToManagementServer() throws BundleException
    {
        log.log(LogTracker.DEBUG, "ENTRY");
        // first verify if the default one is valid
        String id = dd.getDefaultAccountID();
        Vector accounts = dd.getAccounts();
        if (accounts.contains(id) == true){
            fAgent.setAccountID(dd.getDefaultAccountID());
            connectToManagementServer((Vector)null);            
        }else{
            log.log(LogTracker.ERROR, "DefaultAccountID for OSGiAgent is invalid.");
        }
        log.log(LogTracker.DEBUG, "EXIT");
    }
    
    /**
     * Fails with BundleException when Mod or DevId is "none" or blank; both keys must be present
     * in the device info, since get() is called on them directly. This check runs before the
     * server address is looked at, so a bad device identity is reported even when no server is
     * set.
     */
    public void connectToManagementServer(Vector nonFota) throws BundleException
    {
        log.log(LogTracker.DEBUG, "ENTRY");
        Hashtable devInfo = getDeviceInfo();
        
        // Falls back to the default account when fAgent has no account ID.
        String id = fAgent.getAccountID();
        if (id == null) 
            id = dd.getDefaultAccountID(); 
        Hashtable acctInfo = dd.getAccountInfo(id);
        
        String serverURL = "";
        if (acctInfo != null)
            serverURL = (String) acctInfo.get(OSGiAgentConstants.keyAddr);
        
        if(devInfo.get(OSGiAgentConstants.keyMod).equals("none") || devInfo.get(OSGiAgentConstants.keyDevId).equals("none") ||
                devInfo.get(OSGiAgentConstants.keyMod).equals("") || devInfo.get(OSGiAgentConstants.keyDevId).equals("") ){
            
            log.log(LogTracker.ERROR, "Error: " + OSGiAgentConstants.AGENT_ERROR_1201 + " - DevId or Mod is set to none or blank.");
            throw new BundleException(OSGiAgentConstants.AGENT_ERROR_1201);
        }else{
        	// A missing account, a null or blank address, or the address "none" skips the sync
        	// quietly; unlike the device check above, no exception reaches the caller.
        	if(serverURL == null || serverURL.equals("") || serverURL.equals("none"))
        		log.log(LogTracker.DEBUG, "Agent server address is null. Hence not syncing");
        	else
        		fAgent.iterate(nonFota);
        }
        log.log(LogTracker.DEBUG, "EXIT");
    }
    

    /**
     * Sets this account on fAgent before syncing, so it stays the agent's account for later
     * connections too.
     */
    public void connectToManagementServer(String accountID) throws BundleException
    {
        log.log(LogTracker.DEBUG, "ENTRY accountID = " + accountID);
        fAgent.setAccountID(accountID);
        connectToManagementServer((Vector)null);
        log.log(LogTracker.DEBUG, "EXIT");
    }

    public void connectToManagementServer(String accountID, Vector v) throws BundleException
    {
        log.log(LogTracker.DEBUG, "ENTRY");
        fAgent.setAccountID(accountID);
        connectToManagementServer(v);
        log.log(LogTracker.DEBUG, "EXIT");
    }

    public void showTree() throws BundleException
    {
        log.log(LogTracker.DEBUG, "ENTRY");
        display(fTree.getNode("."), true);
        log.log(LogTracker.DEBUG, "EXIT");        
    }


    /**
     * Adds an account to the DM Agent. 
     * @param accountID The accountID of the account.
     * @param accountInfo The account information.
     */
    public void addAccount(String accountID, Hashtable accountInfo)
    {
        log.log(LogTracker.DEBUG, "ENTRY accountInfo = " + accountInfo);
        dd.addAccount(accountID, accountInfo);
        log.log(LogTracker.DEBUG, "EXIT");
    }
    
    public void deleteAccount(String accountID)
    {
        log.log(LogTracker.DEBUG, "ENTRY accountID = " + accountID);
        dd.deleteAccount(accountID);
        log.log(LogTracker.DEBUG, "EXIT");
    }
    
    public void updateAccount(String accountID, String key, String value)
    {
        log.log(LogTracker.DEBUG, "ENTRY key = " + key + ", value = " + value);
        dd.updateAccount(accountID, key, value);
        log.log(LogTracker.DEBUG, "EXIT");
    }

    public void setDefaultAccountID(String accountID)
    {
        log.log(LogTracker.DEBUG, "ENTRY accountID = " + accountID);
        dd.setDefaultAccountID(accountID);   	
        log.log(LogTracker.DEBUG, "EXIT") ;  
    }

    public String getDefaultAccountID()
    {
    	
        return dd.getDefaultAccountID();        
    }

    /**
     * If the agent is in a session, this method returns <tt>true</tt>.
     * Otherwise, it returns <tt>false</tt>.
     */
    private boolean getSessionState(){
    	return fAgent.getSessionStatus();
    }

    /**
     * The counters are included only while a session is active. Otherwise the table holds just
     * STATE = "false". Counts are Integer and byte counts and time stamps are Long.
     */
    public  Hashtable getAgentStatus()
    {
    	Hashtable agentStatus = new Hashtable();
    	
    	String state =  "false";
    	if(getSessionState()){
    		agentStatus.put("STATE", "true");
    		agentStatus.put("URL_COUNT", new Integer(OSGiModel.getURLCount()));
    		agentStatus.put("XFER_COUNT", new Integer(OSGiModel.getXferCount()));
    		agentStatus.put("XFER_BYTE_COUNT", new Long(OSGiModel.getXferByteCount()));
    		agentStatus.put("INSTALL_COUNT", new Integer(OSGiModel.getInstallCount()));
    		agentStatus.put("XFER_START_TIME", new Long(OSGiModel.getStartTimeStamp()));
    		agentStatus.put("XFER_STOP_TIME", new Long(OSGiModel.getStopTimeStamp()));    		
    	}
    	else
    		agentStatus.put("STATE", state);
    	
    	
    	
    	return agentStatus;
    }

    public Hashtable getAccountInfo(String accountID)
    {
        log.log(LogTracker.DEBUG, "ENTRY");    	
        Hashtable ht = dd.getAccountInfo(accountID);
        log.log(LogTracker.DEBUG, "EXIT");
        return ht;
    }

    public Hashtable getDeviceInfo()
    {
        log.log(LogTracker.DEBUG, "ENTRY");
        Hashtable ht = dd.getDeviceInfo();
        log.log(LogTracker.DEBUG, "EXIT");
        return ht;
    }

    public void setDeviceInfo(Hashtable deviceInfo)
    {
        log.log(LogTracker.DEBUG, "ENTRY");
        dd.setDeviceInfo(deviceInfo);
        log.log(LogTracker.DEBUG, "EXIT");
    }
    

    public void setDeviceInfo(String key, String value)
    {
        log.log(LogTracker.DEBUG, "ENTRY");
        dd.setDeviceInfo(key, value);
        log.log(LogTracker.DEBUG, "EXIT");
    }
    
    /*
     * Retrieve where on node the agent downloads the bundles.
     */    
    public String getTempFileLoc()
    {
        log.log(LogTracker.DEBUG, "ENTRY");
        String tempfileloc = dd.getTempFileLoc();
        log.log(LogTracker.DEBUG, "EXIT");
        return tempfileloc;
    }
    
    /*
     * Sets the Temporary file downloaded location on the node.
     */    

    public boolean setTempFileLoc(String loc){
        log.log(LogTracker.DEBUG, "ENTRY");
        boolean result = dd.setTempFileLoc(loc);
        log.log(LogTracker.DEBUG, "EXIT");
        return result;    		
    }

    /**
     * getPollingEnabled() method
     *   Obtains whether or not OSGiAgent polling is enabled.
     * @return <code>true</code> if polling is enabled, <code>false</code> otherwise.
     */

    public boolean getPollingEnabled(){
        log.log(LogTracker.DEBUG, "ENTRY");
        boolean bool = dd.getPollingEnabled();
        log.log(LogTracker.DEBUG, "EXIT");
        return bool;
    }
    /**
     * setPollingEnabled method
     *   Sets whether or not OSGiAgent polling is enabled.
     * @return <code>true</code> if set operation is successful, <code>false</code> otherwise.
     */

    public boolean setPollingEnabled(boolean enabled){
        log.log(LogTracker.DEBUG, "ENTRY");
        boolean result = dd.setPollingEnabled(enabled);
        log.log(LogTracker.DEBUG, "EXIT");
        return result;    		
    }

    /**
     * getPollingInterval() method
     *    Obtains the polling interval between polling attempts, in the form HH:mm.
     * @return Returns the interval for the recurring polling, in the form HH:mm.
     */
    public String getPollingInterval(){
        log.log(LogTracker.DEBUG, "ENTRY");
        String interval = dd.getStringValue(OSGiAgentConstants.syncml_POLLINGINTERVAL_nodename);
        // A missing or empty node value falls back to "00:00".
        if (interval == null || interval.equals("")){
            
            interval = "00:00";
        }
        log.log(LogTracker.DEBUG, "EXIT");
        return interval;
    }
    
    /**
     * getPollingIntervalSeconds() method
     *    Obtains the polling interval between polling attempts, in the form of seconds.
     * @return Returns the interval for the recurring polling, in the form of seconds.
     */
    public String getPollingIntervalSeconds(){
        log.log(LogTracker.DEBUG, "ENTRY");
        String interval = dd.getStringValue(OSGiAgentConstants.syncml_POLLINGINTERVALSECONDS_nodename);
        // A missing or empty node value falls back to "60".
        if (interval == null || interval.equals("")){
            
            interval = "60";
        }
        log.log(LogTracker.DEBUG, "EXIT");
        return interval;
    }
    
    /**
     * setPollingInterval() method
     *    Sets the polling interval between polling attempts, in the form HH:mm.
     * @param interval A string representing the polling interval in the form HH:mm.
     * @return <code>true</code> if set operation is successful, <code>false</code> otherwise.
     */
    public boolean setPollingInterval(String interval){
        log.log(LogTracker.DEBUG, "ENTRY");
        boolean result = dd.setPollingInterval(interval);
        log.log(LogTracker.DEBUG, "EXIT");
        return result;
    }
    
    /**
     * setPollingIntervalSeconds() method
     *    Sets the polling interval between polling attempts, in the form of seconds.
     * @param interval A string representing the polling interval in seconds.
     * @return <code>true</code> if set operation is successful, <code>false</code> otherwise.
     */
    public boolean setPollingIntervalSeconds(String interval){
        log.log(LogTracker.DEBUG, "ENTRY");
        boolean result = dd.setPollingIntervalSeconds(interval);
        log.log(LogTracker.DEBUG, "EXIT");
        return result;
    }
    
    /**
     * getPollingStartTime() method
     *   Obtains the time to start the recurring polling, in the form HH:mm.
     * @return Start time of recurring polling in the form HH:mm.
     */
    public String getPollingStartTime(){
        log.log(LogTracker.DEBUG, "ENTRY");
        String start =  dd.getStringValue(OSGiAgentConstants.syncml_POLLINGSTART_nodename);
        // A missing or empty node value falls back to "02:00".
        if (start == null || start.equals("")){
            
            start = "02:00";
        }
        log.log(LogTracker.DEBUG, "EXIT");
        return start;
    }

    /**
     * setPollingStartTime() method
     * Sets the time to start the 24-hour recurring polling with the management server, in the form
     * "HH:mm".
     * @param start A String representing the recurring polling start time in the form
     * HH:mm.
     * @return <code>true</code> if set operation is successful, <code>false</code> otherwise.
     */
    public boolean setPollingStartTime(String start){
        log.log(LogTracker.DEBUG, "ENTRY");
        boolean result = dd.setPollingStartTime(start);
        log.log(LogTracker.DEBUG, "EXIT");
        return result;    		
    }
    /**
     * getPollingEndTime() method
     *     Obtains the time to end the 24-hour recurring polling with the management server, in the form
     *     "HH:mm".
     * @return End time of recurring polling in the form HH:mm.
     */

    public String getPollingEndTime(){
        log.log(LogTracker.DEBUG, "ENTRY");
        String end =  dd.getStringValue(OSGiAgentConstants.syncml_POLLINGEND_nodename);
        // A missing or empty node value falls back to "02:00".
        if (end == null || end.equals("")){
            
            end = "02:00";
        }
        log.log(LogTracker.DEBUG, "EXIT");
        return end;
    }
    
    /**
     * setPollingEndTime() method
     *      Set the time to end the 24-hour recurring polling with the management server, in the form
     *      "HH:mm".
     * @param end A string representing the end time of recurring polling in the form
     *     HH:mm.
     * @return <code>true</code> if set operation is successful, <code>false</code> otherwise.
     */
    public boolean setPollingEndTime(String end){
        log.log(LogTracker.DEBUG, "ENTRY");
        boolean result = dd.setPollingEndTime(end);
        log.log(LogTracker.DEBUG, "EXIT");
        return result;    		
    }
    
    /**
     * getPollOnStartup method
     *   Obtains whether or not OSGiAgent does a poll immediately the first time 
     *   the dm agent is run on startup.
     * @return <code>true</code> if a poll is done on startup, <code>false</code> otherwise.
     */
    public boolean getPollOnStartup(){
        log.log(LogTracker.DEBUG, "ENTRY");
        boolean bool = dd.getPollOnStartup();
        log.log(LogTracker.DEBUG, "EXIT");
    	return bool;
    }
    /**
     * setPollOnStartup method
     *   Sets whether or not OSGiAgent does a poll immediately the first time 
     *   the dm agent is run on startup.
     * @return <code>true</code> if set operation is successful, <code>false</code> otherwise.
     */
    public boolean setPollOnStartup(boolean enabled){
        log.log(LogTracker.DEBUG, "ENTRY");
        boolean result = dd.setPollOnStartup(enabled);
        log.log(LogTracker.DEBUG, "EXIT");
        return result;
    }
    
    /**
     * The locator turns the location into the string given to installBundle. With the default
     * locator, "/tmp/a.jar" becomes "file:/tmp/a.jar". The bundle is started right away; an
     * install failure throws before any start.
     */
    public void installBundleFromURL(String location) throws BundleException {
                
        log.log(LogTracker.DEBUG, "ENTRY");
        log.log(LogTracker.DEBUG, "Location: " + location);
        String fileName = getBundleInstallLocator().locateBundle(location);
        Bundle b = bc.installBundle(fileName);            
        b.start();
        log.log(LogTracker.DEBUG, "EXIT");
        
    }



    public Vector getAccounts()
    {
        return dd.getAccounts();
    }

    public void setECUProperties(Dictionary properties)
    {
        log.log(LogTracker.DEBUG, "ENTRY");
        dd.setECUProperties(properties);
        log.log(LogTracker.DEBUG, "EXIT");
    }


    public int getConfigPropertiesforLogging(String key, int defaultLevel)
    {
        log.log(LogTracker.DEBUG, "ENTRY");
        int level = 0;
        level = dd.getConfigPropertiesforLogging(key, defaultLevel);
        log.log(LogTracker.DEBUG, "EXIT");
        return level;
    }


    public void setConfigPropertiesforLogging(String key, int level )
    {
        log.log(LogTracker.DEBUG, "ENTRY");
        dd.setConfigPropertiesforLogging(key, level);
        log.log(LogTracker.DEBUG, "EXIT");
    }

    /**
     * Zero is accepted. A negative value is rejected before dd is touched.
     */
    public void setConnectionTimeout(int milsec) throws IllegalArgumentException{
        log.log(LogTracker.DEBUG, "ENTRY");
        if(milsec < 0)
        {
            log.log(LogTracker.DEBUG, "Timeout < 0");
            throw new IllegalArgumentException("Timeout must be >= 0");
        }
        dd.setConnectionTimeout(milsec);
        log.log(LogTracker.DEBUG, "EXIT");
    }
    
    public void setBundleInstallLocator(BundleInstallLocator bil)
    {
        log.log(LogTracker.DEBUG, "ENTRY");
        this.bil = bil;
        log.log(LogTracker.DEBUG, "EXIT");
    }
    
    /**
     * Creates the default locator on first use, so setting the locator to null returns to the
     * default.
     */
    public BundleInstallLocator getBundleInstallLocator()
    {
        log.log(LogTracker.DEBUG, "ENTRY");
        if(bil == null)
        {
            bil = new BundleInstallLocator()
            {
                public String locateBundle(String s)
                {
                    return "file:" + s;
                }
            };
        }
        log.log(LogTracker.DEBUG, "EXIT");
       return bil; 
    }

    /**
     * setDeviceID method
     *   Sets the device ID.
     */
    public void setDeviceID(String devid){
        log.log(LogTracker.DEBUG, "ENTRY");
        dd.setDeviceID(devid);
        log.log(LogTracker.DEBUG, "EXIT");
    }
    /**
     * setMan method
     *  Sets the manufacturer.
     */
    public void setMan(String man){
        log.log(LogTracker.DEBUG, "ENTRY");
        dd.setMan(man);
        log.log(LogTracker.DEBUG, "EXIT");
    }

    /**
     * setMod method
     * Sets the model.
     */
    public void setMod(String mod){
        log.log(LogTracker.DEBUG, "ENTRY");
        dd.setMod(mod);
        log.log(LogTracker.DEBUG, "EXIT");
    }

    /**
     * Runs a single poll about 5 seconds (5000 ms) after start. Any exception, including an
     * interrupt during the sleep, is printed and that poll is not retried.
     */
    private static class PollOnStartupThread extends java.lang.Thread {
		OSGiAgentServiceImpl	agentSvc	= null;
		public PollOnStartupThread(OSGiAgentServiceImpl sAgent) {
			agentSvc = sAgent;
		}
		
		public void run() {
			//Sleep for 5 seconds before trying to poll on startup.
			try {
				sleep(5000);
				agentSvc.connectToManagementServer();
			} catch (Exception e) {
				System.out.println("Error trying to poll at startup! " + e);
			}
		}
	}
}
