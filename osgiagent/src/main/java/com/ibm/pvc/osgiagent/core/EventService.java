/*
 * Declares one callback through which an implementer receives an OSGiEventObject.
 */
package com.ibm.pvc.osgiagent.core;

public interface EventService {

	public final static String copyrightString = "\n\n(C) Copyright Northwind Systems 2003,2004.\n\n";
	
	public void eventCallBack( OSGiEventObject eventObject);
	
}
