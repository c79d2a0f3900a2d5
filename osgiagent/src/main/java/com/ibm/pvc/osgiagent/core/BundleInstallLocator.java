package com.ibm.pvc.osgiagent.core;

/**
 * The definition of a service to define the location of where the bundle to be installed
 * can be found.
 */
public interface BundleInstallLocator {
		
	/**
	 * Interface fields are implicitly public static final, so every implementer inherits this
	 * constant.
	 */
	final static String copyrightString = "\n\n(C) Copyright Northwind Systems 2003,2004.\n\n";
	
	/**
	 * Identifies the location of where the bundle to be installed lives.
	 * @param bundleFileStringFound The bundle file string that was found.
	 * @return The location of where the bundle to be installed lives.
	 */
	public String locateBundle(String bundleFileStringFound);
}
