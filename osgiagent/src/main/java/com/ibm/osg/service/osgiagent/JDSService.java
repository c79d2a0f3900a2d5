package com.ibm.osg.service.osgiagent;

/**
 * Manages the settings for the Job Descriptor.
 */

public interface JDSService extends com.ibm.pvc.osgiagent.core.JDSService {

}
