/*
 * Gives the standard OSGi LogService type an agent-specific name without adding methods.
 */
package com.ibm.pvc.osgiagent.core;

import org.osgi.service.log.LogService;

public interface OSGiLogService extends LogService {

}
