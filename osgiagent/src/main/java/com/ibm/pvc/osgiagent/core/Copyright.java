package com.ibm.pvc.osgiagent.core;

public class Copyright {
	
	public static final String IBM_COPYRIGHT_SHORT = 
		"\n\n" +
		"(C) Copyright Northwind Systems 2003,2004.\n\n";
	
	/**
	 * Extends the short notice with license and use-restriction lines; both notices start and end
	 * with a blank-line pair.
	 */
	public static final String IBM_COPYRIGHT_LONG =
		"\n\n" +
		"Licensed Materials - Property of Northwind Systems\n" +
		"5724-B07, 5724-D48\n" +
		"Package: com.ibm.pvc.osgiagent.core\n" +
		"(C) Copyright Northwind Systems 2003,2004." +
		" All Rights Reserved.\n" +
		"US Government Users Restricted Rights" +
		" - Use, duplication or\n" +
		"disclosure restricted by GSA ADP Schedule" +
		" Contract with Northwind Systems.\n\n" ;
	
}
