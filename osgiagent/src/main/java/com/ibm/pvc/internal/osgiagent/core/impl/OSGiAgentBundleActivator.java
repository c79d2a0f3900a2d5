/*
 * Wires an agent implementation to the OSGi services it depends on, and exposes the bundle
 * context, log tracker, configuration admin and device service as public static fields. start
 * picks the agent implementation, registers the log service and creates one tracker per
 * dependency, each using this class as its customizer, but opens only the device and log trackers
 * at first. When a device service arrives, addingService starts the agent, registers it under two
 * class names and opens the other trackers. From then on addingService, modifiedService and
 * removedService dispatch on each service's class names to feed or clear the agent's inventory,
 * ECU, event, JDS and configuration state. Losing the last device service undoes the start.
 * bundleChanged registers URL protocol handlers once this bundle has started, and wakes a thread
 * waiting on OSGiModel.waitLock when the bundle it expects is installed.
 */
package com.ibm.pvc.internal.osgiagent.core.impl;

import com.ibm.pvc.osgiagent.core.JDSService;
import com.ibm.pvc.internal.osgiagent.core.multipleagents.OsgiAgentServiceImplMultiple;
import com.ibm.pvc.osgiagent.core.DeviceService;
import com.ibm.pvc.osgiagent.core.ECUService;
import com.ibm.pvc.osgiagent.core.EventService;
import com.ibm.pvc.osgiagent.core.InventoryService;
import com.ibm.pvc.osgiagent.core.impl.LogTracker;
import com.ibm.pvc.osgiagent.core.impl.OSGiModel;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Properties;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.url.URLStreamHandlerService;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class OSGiAgentBundleActivator implements BundleActivator,
												 BundleListener,
												 ServiceTrackerCustomizer {

	public static final String copyrightString =
    	"\n\nLicensed Materials - Property of Sample Vendor\n" +
    	"5724-B07, 5724-D48\n" +
    	"Package: com.ibm.pvc.osgiagent.core\n" +
    	"(C) Copyright Sample Vendor 2003,2004. All Rights Reserved.\n" +
    	"US Government Users Restricted Rights - Use, duplication or\n" +
    	"disclosure restricted by GSA ADP Schedule Contract with Sample Vendor.\n\n";


    /**
     * Set in start and read by every callback and helper; being static, it holds the context of
     * the most recent start.
     */
    public static BundleContext bc = null;

	/**
	 * The agent object is registered under both this name and the deprecated one below, so clients
	 * of either interface name get the same instance.
	 */
	private static final String osgiAgentServiceClass="com.ibm.pvc.osgiagent.core.OSGiAgentService";
    private static final String deprecatedOsgiAgentServiceClass="com.ibm.osg.service.osgiagent.OSGiAgentService";

    private static final String ecuServiceClass = "com.ibm.pvc.osgiagent.core.ECUService";
    private static final String inventoryServiceClass = "com.ibm.pvc.osgiagent.core.InventoryService";
    private static final String eventServiceClass = "com.ibm.pvc.osgiagent.core.EventService";
    private static final String deprecatedEventServiceClass = "com.ibm.osg.service.osgiagent.EventService";
    private static final String deviceServiceClass = "com.ibm.pvc.osgiagent.core.DeviceService";
    private static final String logServiceClass="com.ibm.pvc.osgiagent.core.OSGiLogService";
    private static final String deprecatedLogServiceClass="com.ibm.osg.service.osgiagent.OSGiLogService";
    private static final String jdsServiceClass="com.ibm.pvc.osgiagent.core.JDSService";
    private static final String deprecatedjdsServiceClass="com.ibm.osg.service.osgiagent.JDSService";    

    /**
     * Besides tracking the registration, a non-null value marks the agent as started;
     * addingService tests it before starting, and removedService and stop reset it.
     */
    private ServiceRegistration osgiAgentServiceRegistration = null;
    private ServiceRegistration deprecatedOsgiAgentServiceRegistration = null;
    private ServiceRegistration ftprServiceRegistration = null;
    private ServiceRegistration httprServiceRegistration = null;
    private ServiceRegistration logServiceRegistration = null;
    private ServiceRegistration deprecatedLogServiceRegistration = null;
    /**
     * Chosen in start between the scalability-test subclass and the plain implementation; stop
     * calls stop on it and clears it.
     */
    private com.ibm.osg.service.osgiagentimpl.OSGiAgentServiceImpl  osgiAgentServiceImpl = null;
    private EventServiceImpl eventServiceImpl = null;
    private OSGiConfiguration osgiConfiguration = null;

	/**
	 * Assigned by addingService when a configuration admin service is tracked, just before
	 * OSGiConfiguration is created.
	 */
	public static ConfigurationAdmin configAdminService=null;
    public static DeviceService deviceService= null;

    private ServiceTracker ecuServiceTracker = null;
    private ServiceTracker inventoryServiceTracker = null;
    private ServiceTracker eventServiceTracker = null;
    private ServiceTracker deprecatedEventServiceTracker = null;
    private ServiceTracker configAdminTracker = null;
    private ServiceTracker deviceServiceTracker = null;
    private ServiceTracker logServiceTracker = null;
    private ServiceTracker deprecatedLogServiceTracker = null;
    private ServiceTracker jdsServiceTracker = null;
    private ServiceTracker deprecatedjdsServiceTracker = null;    
    
    /**
     * Created in start writing to System.err, registered as the log service, and closed at the
     * very end of stop.
     */
    public static LogTracker log = null;
    public static com.ibm.osg.service.osgiagentimpl.LogTracker deprecatedLog = null;
   
	/**
	 * starts the OSGiAgentServiceImpl and registers bundle listener and 
	 * service trackers for required services.
	 */

	public void start(BundleContext bc) {
		// Assigning through this still writes the static field, so every other method sees this
		// context.
		this.bc = bc;
        log = new LogTracker(bc,System.err);
        deprecatedLog = new com.ibm.osg.service.osgiagentimpl.LogTracker(bc,System.err);
		
		if( OsgiAgentServiceImplMultiple.isThisScalibilityTest() ) {
			osgiAgentServiceImpl = new OsgiAgentServiceImplMultiple();
		} else {	
			osgiAgentServiceImpl = new com.ibm.osg.service.osgiagentimpl.OSGiAgentServiceImpl();
		}
		
		// Added during start, while the bundle is STARTING; the framework sends this bundle's
		// STARTED event after start returns, so the listener receives it and bundleChanged then
		// sets up the protocols.
		bc.addBundleListener(this);
	
		//create service trackers for the services required
        inventoryServiceTracker = new ServiceTracker(bc, inventoryServiceClass, this);
		ecuServiceTracker = new ServiceTracker(bc, ecuServiceClass, this);
        jdsServiceTracker = new ServiceTracker(bc, jdsServiceClass, this);
        deprecatedjdsServiceTracker = new ServiceTracker(bc, deprecatedjdsServiceClass, this);
        eventServiceTracker = new ServiceTracker(bc, eventServiceClass, this);
        deprecatedEventServiceTracker = new ServiceTracker(bc, deprecatedEventServiceClass, this);
		
		// trackers for required services
		configAdminTracker = new ServiceTracker(bc, ConfigurationAdmin.class.getName(), this);
        deviceServiceTracker = new ServiceTracker(bc, deviceServiceClass, this);
		// Done before the device tracker opens, because opening it can synchronously call
		// addingService for an already registered device service and start the agent inside this
		// method.
		setSSLProperties();
		deviceServiceTracker.open();		

		log.log(log.DEBUG, "registering Log Service");
		// Both log services are registered together, so the null check on the first covers the
		// second.
		if( logServiceRegistration == null ) {
		    logServiceRegistration = bc.registerService( logServiceClass, log, null);
		    deprecatedLogServiceRegistration = bc.registerService( deprecatedLogServiceClass, deprecatedLog, null);
		}
	   	// addingService has no branch for the log class names, so it returns null for these
	   	// services and, per ServiceTracker, they are not kept as tracked.
	   	logServiceTracker = new ServiceTracker( bc, logServiceClass, this );
	    logServiceTracker.open();
        deprecatedLogServiceTracker = new ServiceTracker( bc, deprecatedLogServiceClass, this );
        deprecatedLogServiceTracker.open();
	}

    /**
	 * stops the OSGiAgentServiceImpl and close all required service trackers.
	 */
	public void stop(BundleContext context) {
		log.log(log.DEBUG, "ENTRY");

        // close required service trackers.
        inventoryServiceTracker.close();
        ecuServiceTracker.close();
        jdsServiceTracker.close();
        deprecatedjdsServiceTracker.close();
        eventServiceTracker.close();
        deprecatedEventServiceTracker.close();
        configAdminTracker.close();
        deviceServiceTracker.close();


	   // Only the non-deprecated registration is set to null; the guard tests that one alone.
	   if( logServiceRegistration != null ) {
			log.log(log.DEBUG, "Unregister Log service");
		    logServiceRegistration.unregister();
		    deprecatedLogServiceRegistration.unregister();
		    logServiceRegistration = null;
		}
	    logServiceTracker.close();
        deprecatedLogServiceTracker.close();
		
		// Stopped only after every tracker is closed, so no removedService callback can reach the
		// agent after it has stopped.
		if( osgiAgentServiceImpl != null ) {
			osgiAgentServiceImpl.stop();
			osgiAgentServiceImpl = null;
		}			
		
		if( osgiConfiguration != null ) {
			osgiConfiguration.stop();
			osgiConfiguration = null;
		}			

		// Unregisters the agent under both class names; the deprecated registration exists
		// whenever the main one does, because addingService creates them together.
		if( osgiAgentServiceRegistration != null ) {
			log.log(log.DEBUG, "Unregister OSGi agent service");
			osgiAgentServiceRegistration.unregister();
            deprecatedOsgiAgentServiceRegistration.unregister();
		}

		if( ftprServiceRegistration != null ) {
	   		ftprServiceRegistration.unregister();
		}
		if( null != httprServiceRegistration ) {
	   		httprServiceRegistration.unregister();
		}	    
		
		osgiAgentServiceRegistration = null;
		// unregister bundle listener 
		bc.removeBundleListener(this);
		log.log(log.DEBUG, "EXIT");	
		// Closed last because every earlier step logs through it.
		log.close();
		deprecatedLog.close();
	}

	public void bundleChanged(BundleEvent event) {
		this.log.log(this.log.DEBUG, "ENTRY");
		// Only this bundle's own STARTED event triggers protocol setup; events from other bundles
		// fall through.
		if( (event.getBundle() == bc.getBundle()) && (event.getType() == BundleEvent.STARTED) ){
			this.log.log(this.log.DEBUG, "Bundle started");
			setupProtocols();
		}
		
		// checking if the bundle the control bundle is waiting for on OSGiModel has been installed
		if( event.getType() == BundleEvent.INSTALLED ){
			this.checkIfEclipseBundleisStarted(event);
		}
		this.log.log(this.log.DEBUG, "EXIT");
	}

	/**
	 * adds the correct service to the OSGiAgentServiceImpl object and starts
	 * the OSGiAgentServiceImpl object when the device service becomes available.
	 */
	public Object addingService(ServiceReference sr) {
		OSGiAgentBundleActivator.log.log(OSGiAgentBundleActivator.log.DEBUG, "ENTRY");
		Object o = null;
		// A service may be registered under several class names. Each matching name runs its
		// branch, and o keeps the object from the last match. A service registered under both
		// event names is passed to addEventService twice.
		String[] classes = (String[])sr.getProperty(Constants.OBJECTCLASS);

		for (int i=0; i < classes.length; i++) {
            
            if( classes[i].equals(inventoryServiceClass)) {
				OSGiAgentBundleActivator.log.log(OSGiAgentBundleActivator.log.DEBUG, "Adding inventory service");
				InventoryService service = (InventoryService)bc.getService(sr);
				osgiAgentServiceImpl.setInventoryService(service);
				o = service;
		    } else if (classes[i].equals(ecuServiceClass)) {
				OSGiAgentBundleActivator.log.log(OSGiAgentBundleActivator.log.DEBUG, "Adding ecu service");
				ECUService service = (ECUService)bc.getService(sr);
				// The properties are read once, when the service is added; modifiedService reads
				// them again whenever the ECU service's properties change.
				Dictionary ecuProps = service.getProperties();
				//set the ecu properties here
				osgiAgentServiceImpl.setECUProperties(ecuProps);
				o = service;
			 } else if( classes[i].equals(eventServiceClass)) {
				OSGiAgentBundleActivator.log.log(OSGiAgentBundleActivator.log.DEBUG, "Adding Event service");
				EventService service = (EventService)bc.getService(sr);
				osgiAgentServiceImpl.addEventService(service);
				o = service;					            
			 } else if( classes[i].equals(deprecatedEventServiceClass)) {
                OSGiAgentBundleActivator.log.log(OSGiAgentBundleActivator.log.DEBUG, "Adding Event service");
                com.ibm.osg.service.osgiagent.EventService service = (com.ibm.osg.service.osgiagent.EventService)bc.getService(sr);
                osgiAgentServiceImpl.addEventService(service);
                o = service;                                            
            } else if( classes[i].equals(ConfigurationAdmin.class.getName())) {
				OSGiAgentBundleActivator.log.log(OSGiAgentBundleActivator.log.DEBUG, "Adding config admin service");
				// Stored in the static field before OSGiConfiguration is created and started.
				configAdminService = (ConfigurationAdmin)bc.getService(sr);
		      	osgiConfiguration = new OSGiConfiguration();		    
			  	osgiConfiguration.start();
				o = configAdminService;
			 } else if( classes[i].equals(deviceServiceClass)) {
				OSGiAgentBundleActivator.log.log(OSGiAgentBundleActivator.log.DEBUG, "Adding device service");
				// Each arriving device service overwrites the static field, even when the agent is
				// already running.
				deviceService = (DeviceService)bc.getService(sr);
			
		      	// The agent is started, and its services registered under both class names, before
		      	// the remaining trackers open. Services those trackers find are therefore always
		      	// handed to an agent that has already started. A further device service does not
		      	// start it again.
		      	if( osgiAgentServiceRegistration == null ) {
		      	osgiAgentServiceImpl.start();
 
                this.osgiAgentServiceRegistration = bc.registerService(osgiAgentServiceClass, osgiAgentServiceImpl, null );
                this.deprecatedOsgiAgentServiceRegistration = bc.registerService(deprecatedOsgiAgentServiceClass, osgiAgentServiceImpl, null );
                inventoryServiceTracker.open();
				ecuServiceTracker.open();
                jdsServiceTracker.open();
                deprecatedjdsServiceTracker.open();
				eventServiceTracker.open();
				deprecatedEventServiceTracker.open();
				configAdminTracker.open();			
		      	}
				o = deviceService;
			 } else if( classes[i].equals(jdsServiceClass) || classes[i].equals(deprecatedjdsServiceClass)) {				
				OSGiAgentBundleActivator.log.log(OSGiAgentBundleActivator.log.DEBUG, "Adding JDS service");
				JDSService service = (JDSService)bc.getService(sr);
				osgiAgentServiceImpl.addJDSService(service);	
				o = service;
			 }
		}		
		OSGiAgentBundleActivator.log.log(OSGiAgentBundleActivator.log.DEBUG, "EXIT");
		// A null result tells the tracker not to track the service, which is what happens when no
		// class name matches.
		return o;
	}

	/**
	 * o is the object addingService returned for this reference; only ECU services are acted on,
	 * and their properties are pushed to the agent again.
	 */
	public void modifiedService(ServiceReference sr, Object o) {
		OSGiAgentBundleActivator.log.log(OSGiAgentBundleActivator.log.DEBUG, "ENTRY");		
		String[] classes = (String[])sr.getProperty(Constants.OBJECTCLASS);
		
		for (int i=0; i < classes.length; i++) {  
		  	if( classes[i].equals(ecuServiceClass) ) {
				OSGiAgentBundleActivator.log.log(OSGiAgentBundleActivator.log.DEBUG, "Modified ecu service");
				ECUService service = (ECUService)o;
				Dictionary ecuProps = service.getProperties();
				//set the ecu properties here
				osgiAgentServiceImpl.setECUProperties(ecuProps);
			}
    	}
		OSGiAgentBundleActivator.log.log(OSGiAgentBundleActivator.log.DEBUG, "EXIT");
	}

	public void removedService(ServiceReference sr, Object o) { 
		OSGiAgentBundleActivator.log.log(OSGiAgentBundleActivator.log.DEBUG, "ENTRY");
		String[] classes = (String[])sr.getProperty(Constants.OBJECTCLASS);
		
		for (int i=0; i < classes.length; i++) {
		    if (classes[i].equals(ecuServiceClass)) {
				OSGiAgentBundleActivator.log.log(OSGiAgentBundleActivator.log.DEBUG, "Removing ECU service");
				// Setting the properties to null clears the agent's ECU data until another ECU
				// service is added.
				bc.ungetService(sr); 
				osgiAgentServiceImpl.setECUProperties(null);
			} else if( classes[i].equals(eventServiceClass)) {
				OSGiAgentBundleActivator.log.log(OSGiAgentBundleActivator.log.DEBUG, "Removing Event service");
				// The agent drops the service before it is released, so it never holds a service
				// this bundle has ungotten.
				osgiAgentServiceImpl.removeEventService((EventService)o);		
				bc.ungetService(sr);
			} else if( classes[i].equals(deprecatedEventServiceClass)) {
                OSGiAgentBundleActivator.log.log(OSGiAgentBundleActivator.log.DEBUG, "Removing Event service");
                osgiAgentServiceImpl.removeEventService((com.ibm.osg.service.osgiagent.EventService)o);     
                bc.ungetService(sr);
            } else if( classes[i].equals(ConfigurationAdmin.class.getName())) {
				OSGiAgentBundleActivator.log.log(OSGiAgentBundleActivator.log.DEBUG, "Removing config admin service");
				osgiConfiguration.stop();
				osgiConfiguration = null;
				bc.ungetService(sr);
			 } else if( classes[i].equals(inventoryServiceClass)) {
				OSGiAgentBundleActivator.log.log(OSGiAgentBundleActivator.log.DEBUG, "Removing inventory service");
				bc.ungetService(sr);
			 } else if( classes[i].equals(jdsServiceClass) || classes[i].equals(deprecatedjdsServiceClass)) {
				OSGiAgentBundleActivator.log.log(OSGiAgentBundleActivator.log.DEBUG, "Removing JDS service");
				// Passing null to addJDSService clears the agent's JDS service for either JDS
				// name.
				osgiAgentServiceImpl.addJDSService(null);
				bc.ungetService(sr);
			 } else if( classes[i].equals(deviceServiceClass)) {
				OSGiAgentBundleActivator.log.log(OSGiAgentBundleActivator.log.DEBUG, "Removing device service");
				// Yields another device service still being tracked, or null once none is left;
				// the static field is updated either way.
				deviceService = (DeviceService)deviceServiceTracker.getService();
				// When the last device service goes, what adding one started is undone, so that the
				// next one starts the agent again. At bundle stop, stop() does this itself.
				if( deviceService == null && bc.getBundle().getState() != Bundle.STOPPING ) {
					inventoryServiceTracker.close();
					ecuServiceTracker.close();
					jdsServiceTracker.close();
					deprecatedjdsServiceTracker.close();
					eventServiceTracker.close();
					deprecatedEventServiceTracker.close();
					configAdminTracker.close();
					osgiAgentServiceImpl.stop();
					osgiAgentServiceRegistration.unregister();
					deprecatedOsgiAgentServiceRegistration.unregister();
					osgiAgentServiceRegistration = null;
				}
				bc.ungetService(sr);
			 }
		}		
		OSGiAgentBundleActivator.log.log(OSGiAgentBundleActivator.log.DEBUG, "EXIT");
	}
	
	private void setSSLProperties() {
			// First add the sslite package to the property list
			Properties p = System.getProperties();
			// The handler package is put first while keeping the existing list; for an existing
			// value "a.b" the result is "com.ibm.pvc.wea.sslite|a.b".
			String pkg = System.getProperty("java.protocol.handler.pkgs");
			if (pkg == null) {
				p.put("java.protocol.handler.pkgs","com.ibm.pvc.wea.sslite");
			} else {
				p.put("java.protocol.handler.pkgs","com.ibm.pvc.wea.sslite|"+pkg);
			}
			// p is the live system properties object, so the put above has already taken effect;
			// this call stores the same object back.
			System.setProperties(p);
	}
	
	private void setupProtocols() {
		try {
			com.ibm.pvc.osgiagent.protocol.ftpr.Handler ftprHandler =
				new com.ibm.pvc.osgiagent.protocol.ftpr.Handler();
			com.ibm.pvc.osgiagent.protocol.httpr.Handler httprHandler =
				new com.ibm.pvc.osgiagent.protocol.httpr.Handler();
			// One table serves both registrations; the framework copies the properties when
			// registering, so clearing and refilling it leaves the ftpr registration unchanged.
			Hashtable	ht = new Hashtable(); 
	
			// The URL handler service property takes an array of protocol names, and each handler
			// here is registered for exactly one.
			ht.put("url.handler.protocol",new String[]{"ftpr"});
			ftprServiceRegistration = bc.registerService(URLStreamHandlerService.class.getName(), ftprHandler, ht);
			ht.clear();		
			ht.put("url.handler.protocol",new String[]{"httpr"});
			httprServiceRegistration = bc.registerService(URLStreamHandlerService.class.getName(), httprHandler, ht);

		} catch (NoClassDefFoundError err) {
			// Probably SMF 3.5 or earlier so don't bother
			this.log.log(this.log.DEBUG, "Not SMF 3.5.2 or greater!");	
		} catch (Exception e) {
			// On any other exception nothing more is registered, so a failure on httpr leaves only
			// ftpr registered.
			e.printStackTrace();
		}
	}

	/**
	 * Matches when the installed bundle's location ends with the expected name; a null name means
	 * no thread is waiting, or the match already happened.
	 */
	private void checkIfEclipseBundleisStarted(BundleEvent event){
		// if given string is not null notify the wait lock
		if ( (OSGiModel.eclipseControlBundle != null) && event.getBundle().getLocation().endsWith(OSGiModel.eclipseControlBundle)){
			// notify needs the monitor of waitLock, otherwise it throws
			// IllegalMonitorStateException. It wakes only one waiting thread; the cleared name tells
			// a thread that is not waiting yet that the control bundle is already installed.
			synchronized (OSGiModel.waitLock) {
				// Cleared inside the monitor, so a thread checking the name under the same lock
				// sees either the pending name or null, never a stale value.
				OSGiModel.eclipseControlBundle = null;
				OSGiModel.waitLock.notify();
			}
		}
	}
	
}
