/*
 * Keeps a list of EventService listeners and passes each triggered event to every registered
 * listener in the order they were added. Adding the same listener twice makes it receive each
 * event twice.
 */
package com.ibm.osg.service.osgiagentimpl;

import com.ibm.osg.service.osgiagent.EventService;
import com.ibm.pvc.internal.osgiagent.core.impl.OSGiAgentBundleActivator;
import com.ibm.pvc.osgiagent.core.impl.LogTracker;

import java.util.Vector;

public class EventServiceImpl {
	
	
	/**
	 * Starts with room for 20 listeners and grows by 20 at a time. Vector methods are
	 * synchronized, but triggerEvent iterates without holding the lock.
	 */
	private Vector eventVector = new Vector(20, 20);
	
	//tracing
	private LogTracker log = OSGiAgentBundleActivator.log;

	public EventServiceImpl() {
		super();
		log.log(log.DEBUG, "");
	}
	
	public void addEventService(EventService anEventS) {
		log.log(log.DEBUG, "ENTRY");
		eventVector.addElement(anEventS);
		log.log(log.DEBUG, "EXIT");
	}
	
	public void removeEventService(EventService anEventS){
		log.log(log.DEBUG, "ENTRY");
		eventVector.remove(anEventS);
		log.log(log.DEBUG, "EXIT");
	}
	
	public void triggerEvent(com.ibm.osg.service.osgiagent.OSGiEventObject anEvent) {
		log.log(log.DEBUG, "ENTRY");
		
			for(int i=0; i<eventVector.size(); i++){
			EventService serv = (EventService) eventVector.elementAt(i);
			serv.eventCallBack(anEvent);
		}
			
		log.log(log.DEBUG, "EXIT");
	
	}	
}
