package com.ibm.pvc.osgiagent.core;

import java.util.EventObject;

/**
 * The class is the Event passed from the OSGiAgent
 * to the interested party
 *
 */
public class OSGiEventObject extends EventObject {
	
	public static final String copyrightString = "\n\n" +
			"Licensed Materials - Property of Northwind Systems\n" +
			"5724-B07, 5724-D48\n" +
			"Package: com.ibm.pvc.osgiagent.core\n" +
			"(C) Copyright Northwind Systems 2003,2004." +
			" All Rights Reserved.\n" +
			"US Government Users Restricted Rights" +
			" - Use, duplication or\n" +
			"disclosure restricted by GSA ADP Schedule" +
			" Contract with Northwind Systems.\n\n" ;
	
	private String message;
	private String correlater;
	private String statusCode;
	private String statusMessage;
	
	/**
	 * The status argument is stored as statusCode. EventObject rejects a null source with
	 * IllegalArgumentException.
	 */
	public OSGiEventObject(Object source, String message, String correlater,
			              String status, String statusMessage) {
		super(source);
		this.message = message;
		this.correlater = correlater;
		this.statusCode = status;
		this.statusMessage = statusMessage;
	}

	/**
	 * Fields are joined by single spaces; a null field appears as "null".
	 */
	public String toString() {
		return message + " " + correlater + " " +
		       statusCode + " " + statusMessage;
	}
	/**
	 * Get the message.
	 *
	 * @return the message
	 */
	public String getMessage() {
		return message;
	}
	
	/**
	 * Get the value used to correlate calls.
	 * 
	 * @return the correlater
	 */
	public String getCorrelater() {
		return correlater;
	}
	
	public String getStatusCode() {
		return statusCode;
	}

	public String getStatusMessage() {
		return this.statusMessage;	
	}
	
}
