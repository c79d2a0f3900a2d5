package com.ibm.osg.service.osgiagent;

/**
 * Service interface which performs a Device Manager session.
 */
public interface OSGiAgentService extends com.ibm.pvc.osgiagent.core.OSGiAgentService {


}
