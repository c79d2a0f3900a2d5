package com.ibm.pvc.internal.osgiagent.core.msgs;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Messages. Convenience class to access the resource bundle
 */
public class Messages {
    private static final String BUNDLE_NAME = "com.ibm.pvc.internal.osgiagent.core.msgs.osgiagentMessages";//$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	/**
	 * Do not instantiate
	 */
	private Messages() {
	}

	/**
	 * Returns the message for the key, or the key between '!' if it is missing
	 */
	public static String getString(String key)
	{
		try
		{
			return RESOURCE_BUNDLE.getString(key);
		}
		catch (MissingResourceException e)
		{
			return "!" + key + "!"; //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
}
