package com.ibm.osg.service.osgiagent;

/**
 * A service interface for providing log messages.
 */
public interface OSGiLogService extends com.ibm.pvc.osgiagent.core.OSGiLogService {


}
