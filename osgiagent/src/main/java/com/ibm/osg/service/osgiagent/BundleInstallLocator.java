package com.ibm.osg.service.osgiagent;

/**
 * This interface allows determining the location of a bundle (JAR) 
 * provided by the server.
 */

public interface BundleInstallLocator extends com.ibm.pvc.osgiagent.core.BundleInstallLocator  {

}
