package com.ibm.osg.service.osgiagent;

/**
 * Service interface allows access to the information about a device.
 */

public interface DeviceService extends com.ibm.pvc.osgiagent.core.DeviceService {

}
