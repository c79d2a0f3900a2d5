package com.ibm.pvc.internal.osgiagent.core.impl;

import com.ibm.osg.service.osgiagent.EventService;
import com.ibm.osg.service.osgiagent.OSGiEventObject;
import com.ibm.pvc.osgiagent.core.impl.LogTracker;

import java.util.Vector;

/**
 * This class manages the EventService objects.
 *
 * @see com.ibm.pvc.osgiagent.core.EventService
 */
 
public class EventServiceImpl {
	public static final String copyrightString = "\n\nLicensed Materials - Property of Example Corp.\n5724-B07, 5724-D48\nPackage: com.ibm.pvc.osgiagent.core\n(C) Copyright Example Corp. 2003,2004. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
	/**
	 * List of all registered event services.
	 */
	private Vector eventVector = new Vector(20,20);

	/**
	 * Logger.
	 */
	private LogTracker log = OSGiAgentBundleActivator.log;

	/**
	 * Constructor.
	 */
	public EventServiceImpl()
		{
			log.log(LogTracker.DEBUG, "");
		}

	/** 
	 * Add EventService.
	 * Adds the referenced EventService.
	 * @param aEventService  the referenced EventService.
	 */
	public void addEventService(com.ibm.osg.service.osgiagent.EventService aEventService)
		{
			// There is no duplicate check; a service added twice is called twice per event.
			log.log(LogTracker.DEBUG, "ENTRY");
			
			// Adds the service
			eventVector.addElement(aEventService);
			log.log(LogTracker.DEBUG, "EXIT");
		}

	/** 
	 * Add EventService.
	 * Adds the referenced callback.
	 * @param aEventService  the referenced callback.
	 */
	public void addEventService(com.ibm.pvc.osgiagent.core.EventService aEventService)
		{
			log.log(LogTracker.DEBUG, "ENTRY");
			
			// Adds the service
			eventVector.addElement(aEventService);
			log.log(LogTracker.DEBUG, "EXIT");
		}
		

	/** 
	 * Remove EventService.
	 * Removes the referenced EventService.
	 * @param aEventService  the referenced EventService.
	 */
	public void removeEventService(com.ibm.osg.service.osgiagent.EventService aEventService)
		{
			log.log(LogTracker.DEBUG, "ENTRY");
			
			// Removes the service
			eventVector.remove(aEventService);
			log.log(LogTracker.DEBUG, "EXIT");
		}

	/** 
	 * Remove EventService.
	 * Removes the referenced callback.
	 * @param aEventService the referenced callback.
	 */
	public void removeEventService(com.ibm.pvc.osgiagent.core.EventService aEventService)
		{
			log.log(LogTracker.DEBUG, "ENTRY");
			
			// Removes the service
			eventVector.remove(aEventService);
			log.log(LogTracker.DEBUG, "EXIT");
		}

	/** 
	 * Trigger the CallBack methods for each callback.
	 * @param anEventNotification the event to be sent.
	 */
	public void triggerEvent(OSGiEventObject anEventNotification)
		{
			log.log(LogTracker.DEBUG, "ENTRY");
			// Listeners are called in the order they were added. If one throws, the rest are not
			// called.
			for (int i=0; i < eventVector.size(); i++)
				{
					// EventService here is the imported com.ibm.osg.service.osgiagent type; core
					// listeners in the same list are skipped.
					if(eventVector.elementAt(i) instanceof EventService) {
						EventService aEventSvc = (EventService)eventVector.elementAt(i);
						aEventSvc.eventCallBack(anEventNotification);
					}
				}
			log.log(LogTracker.DEBUG, "EXIT");
		}
	
	public void triggerEvent(com.ibm.pvc.osgiagent.core.OSGiEventObject anEventNotification)
	{
		log.log(LogTracker.DEBUG, "ENTRY");
		for (int i=0; i < eventVector.size(); i++)
			{
				// Only core listeners are called here; com.ibm.osg.service.osgiagent listeners are
				// skipped.
				if(eventVector.elementAt(i) instanceof com.ibm.pvc.osgiagent.core.EventService) {
					com.ibm.pvc.osgiagent.core.EventService aEventSvc = 
								(com.ibm.pvc.osgiagent.core.EventService)eventVector.elementAt(i);
					aEventSvc.eventCallBack(anEventNotification);
				}
			}
		log.log(LogTracker.DEBUG, "EXIT");
	}			
}
