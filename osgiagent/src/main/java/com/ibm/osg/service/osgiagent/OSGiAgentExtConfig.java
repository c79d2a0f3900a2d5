package com.ibm.osg.service.osgiagent;

/**
 * The extended configuration service interface.
 */
public interface OSGiAgentExtConfig extends com.ibm.pvc.osgiagent.core.OSGiAgentExtConfig {


}
