package com.ibm.pvc.osgiagent.core;

/**
 * This service interface defines a service that allows the OSGi agent to do a 
 * device reboot.
 */
public interface DeviceController {
	/**
	 * Returns nothing, so callers get no indication whether the reboot happened.
	 */
	public void doReboot(String reason);
}
