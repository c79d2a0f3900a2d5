package com.ibm.osg.service.osgiagentimpl;

/**
 Use these format Strings to include the Java string formatted copyright notice for all files
 */

public class Copyright
//=================
{
	public static final String IBM_COPYRIGHT_SHORT = "\n\n(C) Copyright Example Corp. 2003,2004.\n\n";
	public static final String IBM_COPYRIGHT_LONG =  "\n\nLicensed Materials - Property of Example Corp\n5724-B07, 5724-D48\nPackage: com.ibm.osg.service.osgiagentimpl\n(C) Copyright Example Corp. 2003,2004. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
}
