package com.ibm.pvc.osgiagent.core;

import java.util.Dictionary;

/**
 * This is Agent's Interface to a Platform's ECUService.
 */
public interface ECUService {
	
	/**
	 * Implicitly public static final, inherited by every implementing class.
	 */
	final static String copyrightString = "\n\n(C) Copyright Northwind Systems 2003,2004.\n\n";
	
	/**
	 * Installs flash (firmware).
	 * @param fileName Location of verified local file.
	 */
	public void installFlash(String fileName);
	
	/**
	 * Get BootLoader properties
	 * @return Dictionary
	 */
	public Dictionary getProperties();
}
