package com.ibm.osg.service.osgiagent;

/**
 * Service interface allows access to the inventory data from the OSGi CM
 * inventory tree.
 */

public interface InventoryService extends com.ibm.pvc.osgiagent.core.InventoryService {

}
