package com.ibm.pvc.osgiagent.core;

import com.ibm.syncml4j.Device;

import java.util.Hashtable;

/**
 * A service to interface with a device specific external service.
 */
public interface DeviceService {
	
	final static String copyrightString = "\n\n(C) Copyright Northwind Systems 2003,2004.\n\n";
	
	public void setDeviceConfig(Hashtable data);
	
	/**
	 * Interface constant above is implicitly public static final.
	 */
	public Device getDevice();
}
