/*
 * Publishes the internal core agent service implementation as this package's OSGiAgentService,
 * adding no behaviour.
 */
package com.ibm.osg.service.osgiagentimpl;

import com.ibm.osg.service.osgiagent.OSGiAgentService;

public class OSGiAgentServiceImpl extends com.ibm.pvc.internal.osgiagent.core.impl.OSGiAgentServiceImpl implements OSGiAgentService {

}
