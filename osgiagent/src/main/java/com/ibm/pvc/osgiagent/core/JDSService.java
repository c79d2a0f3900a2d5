package com.ibm.pvc.osgiagent.core;

/**
 * This is Agent's Interface to a Platform's JDSService (Job Descriptor).
 */
public interface JDSService {

}
