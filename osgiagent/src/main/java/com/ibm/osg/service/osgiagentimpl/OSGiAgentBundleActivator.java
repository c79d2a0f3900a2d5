/*
 * Wires the agent bundle into the framework in two phases: start only creates the logger, the
 * agent service object and four service trackers, and registers itself as a bundle listener. The
 * real work waits until the framework reports this bundle as STARTED. At that point bundleChanged
 * adjusts the JVM protocol handler property, registers the ftpr and httpr URL handlers if their
 * classes load, starts and registers the agent service, and only then opens the trackers. All four
 * trackers share this object's customizer callbacks, which feed inventory, ECU properties, event
 * services and ConfigurationAdmin into the agent service. stop closes the trackers and tears the
 * rest down in order.
 */
package com.ibm.osg.service.osgiagentimpl;

import com.ibm.osg.service.osgiagent.ECUService;
import com.ibm.osg.service.osgiagent.EventService;
import com.ibm.osg.service.osgiagent.InventoryService;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Properties;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.url.URLConstants;
import org.osgi.service.url.URLStreamHandlerService;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Main entry point into the bundle, manages all of the high level objects
 * responsible for doing work
 *
 */
public class OSGiAgentBundleActivator
implements BundleActivator, BundleListener, ServiceTrackerCustomizer {

	/**
	 * Set first thing in start and read by every callback; the static field is shared with the
	 * rest of the package and stays null until start runs.
	 */
	protected static BundleContext bc = null;
	private static final String osgiAgentServiceClass = "com.ibm.osg.service.osgiagent.OSGiAgentService";
	private static final String ecuServiceClass = "com.ibm.osg.service.osgiagent.ECUService";
	private static final String inventoryServiceClass = "com.ibm.osg.service.osgiagent.InventoryService";
	private static final String eventServiceClass = "com.ibm.osg.service.osgiagent.EventService";
	private ServiceRegistration osgiAgentServiceRegistration = null;
	private ServiceRegistration ftprServiceRegistration = null;
	private ServiceRegistration httprServiceRegistration = null;
	private OSGiAgentServiceImpl osgiAgentServiceImpl = null;
	private OSGiConfiguration osgiConfiguration = null;
	/**
	 * Filled when the ConfigurationAdmin tracker adds a service, just before OSGiConfiguration is
	 * created and started.
	 */
	protected static ConfigurationAdmin configAdminService = null;

	private ServiceTracker ecuServiceTracker = null;
	private ServiceTracker inventoryServiceTracker = null;
	private ServiceTracker eventServiceTracker = null;
	private ServiceTracker configAdminTracker = null;

	/**
	 * Created at the top of start and closed at the very end of stop; every method here logs
	 * through it, so none may run before start.
	 */
	public static LogTracker log = null;

	public void start(BundleContext bundleContext) {

		// Must be assigned before anything else, because the LogTracker and all four trackers are
		// built from it.
		bc = bundleContext;

		//
		// Start logging right away
		//
		log = new LogTracker(bc, System.err);

		// Only constructed here; it is started later in bundleChanged, once the bundle reaches
		// STARTED.
		osgiAgentServiceImpl = new OSGiAgentServiceImpl();

		// This listener drives the second phase; without it, bundleChanged never sees this
		// bundle's STARTED event and the trackers are never opened.
		bc.addBundleListener(this);

		// Create the service trackers; they are opened once the bundle has started
		inventoryServiceTracker = new ServiceTracker(bc, inventoryServiceClass, this);
		// Each tracker is given this object as its customizer, so one set of callbacks serves all
		// four and tells them apart by objectClass.
		ecuServiceTracker = new ServiceTracker(bc, ecuServiceClass, this);
		eventServiceTracker = new ServiceTracker(bc, eventServiceClass, this);
		configAdminTracker = new ServiceTracker(bc, ConfigurationAdmin.class.getName(), this);
	}

	public void stop(BundleContext context) {

		// Assumes start has run, since log and the trackers are dereferenced without null checks.
		log.log(log.DEBUG, "ENTRY");

		// Close the services tracker
		inventoryServiceTracker.close();
		// Closing a tracker calls removedService for each service it still tracks, so ECU
		// properties are cleared, event services detached and OSGiConfiguration stopped while the
		// agent service is still running.
		ecuServiceTracker.close();
		eventServiceTracker.close();
		configAdminTracker.close();

		if (osgiAgentServiceImpl != null) {
			osgiAgentServiceImpl.stop();
			osgiAgentServiceImpl = null;
		}

		// Normally already null, because closing configAdminTracker ran removedService, which
		// stops and clears it.
		if (osgiConfiguration != null) {
			osgiConfiguration.stop();
			osgiConfiguration = null;
		}

		if (osgiAgentServiceRegistration != null) {
			osgiAgentServiceRegistration.unregister();
		}

		if (ftprServiceRegistration != null) {
			ftprServiceRegistration.unregister();
		}

		if (httprServiceRegistration != null) {
			httprServiceRegistration.unregister();
		}

		osgiAgentServiceRegistration = null;

		bc.removeBundleListener(this);

		log.log(log.DEBUG, "EXIT");
		log.close();
	}

	public void bundleChanged(BundleEvent event) {

		log.log(log.DEBUG, "ENTRY");

		// Events for other bundles, and this bundle's other event types, fall through to the exit
		// log.
		if (event.getBundle() == bc.getBundle() &&
				event.getType() == BundleEvent.STARTED) {

			log.log(log.DEBUG, "Bundle started");

			setSSLProperties();
			setupProtocols();

			// The service is started before registration and before the trackers open, so
			// callbacks that hand it services find it running.
			osgiAgentServiceImpl.start();

			osgiAgentServiceRegistration = bc.registerService(osgiAgentServiceClass, osgiAgentServiceImpl, null);

			// Open the service tracker to find these services
			inventoryServiceTracker.open();
			// Opening a tracker immediately calls addingService for matching services that are
			// already registered, so this has to come after the agent service is started.
			ecuServiceTracker.open();
			eventServiceTracker.open();
			configAdminTracker.open();

		}
		log.log(log.DEBUG, "EXIT");
	}

	public Object addingService(ServiceReference ref) {

		log.log(log.DEBUG, "ENTRY");

		Object service = null;
		// objectClass holds every interface name the service was registered under; if it matches
		// several tracked names, getService runs once per match and the last match is returned.
		String[] objectClasses = (String[]) ref.getProperty("objectClass");

		for (int i = 0; i < objectClasses.length; i++) {

			if (objectClasses[i].equals(inventoryServiceClass)) {
				log.log(log.DEBUG, "Adding inventory service");
				InventoryService inventoryService = (InventoryService) bc.getService(ref);
				osgiAgentServiceImpl.setInventoryService(inventoryService);
				service = inventoryService;
			} else if (objectClasses[i].equals(ecuServiceClass)) {
				log.log(log.DEBUG, "Adding ecu service");
				ECUService ecuService = (ECUService) bc.getService(ref);
				// The ECU service's property dictionary is handed to the agent here and again in
				// modifiedService whenever the service changes.
				Dictionary env = ecuService.getProperties();
				osgiAgentServiceImpl.setECUProperties(env);
				service = ecuService;
			} else if (objectClasses[i].equals(eventServiceClass)) {
				log.log(log.DEBUG, "Adding Event service");
				EventService eventService = (EventService) bc.getService(ref);
				osgiAgentServiceImpl.addEventService(eventService);
				service = eventService;
			} else if (objectClasses[i].equals(ConfigurationAdmin.class.getName())) {
				log.log(log.DEBUG, "Adding config admin service");
				configAdminService = (ConfigurationAdmin) bc.getService(ref);
				// Take care of the defaults and first time stuff
				osgiConfiguration = new OSGiConfiguration();
				osgiConfiguration.start();
				service = configAdminService;
			}
		}

		log.log(log.DEBUG, "EXIT");
		// A null return makes the tracker ignore this reference, so modifiedService and
		// removedService are never called for it.
		return service;
	}

	public void modifiedService(ServiceReference ref, Object service) {

		log.log(log.DEBUG, "ENTRY");

		// Only ECU changes are acted on; modifications to the other tracked services are ignored.
		String[] objectClasses = (String[]) ref.getProperty("objectClass");

		for (int i = 0; i < objectClasses.length; i++) {

			// Update the environmental settings passed through the ecu service
			if (objectClasses[i].equals(ecuServiceClass)) {
				log.log(log.DEBUG, "Modified ecu service");
				ECUService ecuService = (ECUService) service;
				Dictionary env = ecuService.getProperties();
				osgiAgentServiceImpl.setECUProperties(env);
			}
		}

		log.log(log.DEBUG, "EXIT");
	}

	public void removedService(ServiceReference ref, Object service) {

		log.log(log.DEBUG, "ENTRY");

		String[] objectClasses = (String[]) ref.getProperty("objectClass");

		for (int i = 0; i < objectClasses.length; i++) {

			// Remove the environmental settings passed through the ecu service
			if (objectClasses[i].equals(ecuServiceClass)) {
				log.log(log.DEBUG, "Removing ECU service");
				// Releases the reference obtained in addingService, and null tells the agent that
				// no ECU properties are available.
				bc.ungetService(ref);
				osgiAgentServiceImpl.setECUProperties(null);
			} else if (objectClasses[i].equals(eventServiceClass)) {
				log.log(log.DEBUG, "Removing Event service");
				// The agent drops the event service before the reference is released, so it stops
				// using the service first.
				osgiAgentServiceImpl.removeEventService((EventService) service);
				bc.ungetService(ref);
			} else if (objectClasses[i].equals(ConfigurationAdmin.class.getName())) {
				log.log(log.DEBUG, "Removing config admin service");
				// Shutdown the configuration notification, we can't get it anymore
				osgiConfiguration.stop();
				osgiConfiguration = null;
				bc.ungetService(ref);
			} else if (objectClasses[i].equals(inventoryServiceClass)) {
				log.log(log.DEBUG, "Removing inventory service");
				bc.ungetService(ref);
			}
		}
		log.log(log.DEBUG, "EXIT");
	}

	/**
	 * Check the system properties for the SSL protocol handler package
	 * name and modify it if necessary to enable secure connections.
	 */
	private void setSSLProperties() {
		// java.protocol.handler.pkgs is the JDK's "|"-separated list of packages searched for URL
		// Handler classes; prepending puts the SSL package first, so "a.b" becomes
		// "com.ibm.pvc.wea.sslite|a.b".
		Properties syspros = System.getProperties();
		String handlerPkgs = System.getProperty("java.protocol.handler.pkgs");
		String sslHandlerPkgs = "com.ibm.pvc.wea.sslite";

		if (handlerPkgs == null) {
			syspros.put("java.protocol.handler.pkgs", sslHandlerPkgs);
		}
		else {
			syspros.put("java.protocol.handler.pkgs", sslHandlerPkgs + "|" + handlerPkgs);
		}	
		System.setProperties(syspros);

	}
	private void setupProtocols() {
		try {
			// Register the ftpr and httpr protocol handlers
			// Note: If SMF 3.5 then we will get a NoClassDefFoundError
			com.ibm.osg.service.protocol.ftpr.Handler ftprHandlerService = new com.ibm.osg.service.protocol.ftpr.Handler();
			// Both handlers are built before either is registered, so a NoClassDefFoundError on
			// either class leaves both registrations null.
			com.ibm.osg.service.protocol.httpr.Handler httprHandlerService = new com.ibm.osg.service.protocol.httpr.Handler();

			Hashtable props = new Hashtable();
			// URL_HANDLER_PROTOCOL lists the URL schemes that the framework's URL handler support
			// routes to this handler.
			props.put(URLConstants.URL_HANDLER_PROTOCOL, new String[] { "ftpr" });
			ftprServiceRegistration = bc.registerService(URLStreamHandlerService.class.getName(), ftprHandlerService, props);

			// The same Hashtable is cleared and refilled for the second registration.
			props.clear();
			props.put(URLConstants.URL_HANDLER_PROTOCOL, new String[] { "httpr" });
			httprServiceRegistration = bc.registerService(URLStreamHandlerService.class.getName(), httprHandlerService, props);
		} catch (NoClassDefFoundError ncdfe) {
			// Not SMF 3.5
			log.log(log.DEBUG, "Not SMF 3.5.2 or greater!");
		}

	}
}
