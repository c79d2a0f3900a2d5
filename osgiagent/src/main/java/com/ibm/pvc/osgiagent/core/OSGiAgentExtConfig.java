/*
 * Declares a source of agent extension configuration as a Hashtable whose retrieval may throw,
 * plus three string constants naming configuration keys.
 */
package com.ibm.pvc.osgiagent.core;

import java.util.Hashtable;

public interface OSGiAgentExtConfig {
	public static final String MANUFACTURER = "Manufacturer";
	public static final String REGISTEREDMODELEXTENSION = "RegisteredModelExtension";
	public static final String DEVICEIDEXTENSION = "DeviceIDExtension";
	
	/**
	 * 
	 * @return Configuration
	 * @throws Exception
	 */
	public Hashtable getAgentExtConfig() throws Exception;

}
