package com.ibm.pvc.osgiagent.core;

import org.osgi.framework.Bundle;

/**
 * A service used by the OSGi Agent which should be implemented by the 
 * platform.  Methods in this interface provide the OSGi Agent a means to
 * obtain platform-specific knowledge.
 */
public interface PlatformSpecificService {

	/**
	 * The platform should return the list of fragments for the supplied
	 * bundle.  If there are no fragments for the bundle, the service should
	 * either return null, or a zero-length array of Bundles.  If there are
	 * fragments, the method should return the bundles in priority order where
	 * the fragment with the highest priority should be in element 0 of 
	 * the Bundle[].
	 * 
	 * @param bundle The Bundle which is the host, and for which any bundle fragments
	 *               are to be returned.  
	 * @return Returns the list of fragments for the bundle (can be null), in 
	 *         priority order.
	 */
	public Bundle[] getBundleFragments(Bundle bundle);
	
}
