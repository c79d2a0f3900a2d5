package com.ibm.osg.service.osgiagent;

/**
 * Manages the extendible configuration values.
 */

public interface ECUService extends com.ibm.pvc.osgiagent.core.ECUService {

}
