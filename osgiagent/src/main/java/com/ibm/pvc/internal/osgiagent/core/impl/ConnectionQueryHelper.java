/*
 * Decides whether one item field value satisfies a condition stored in a Hashtable under the item
 * key suffixed with "_VALUE" and "_OPERATOR". A null or "NULL" item value is compared as an empty
 * string, and a key with no stored value matches anything.
 */
package com.ibm.pvc.internal.osgiagent.core.impl;

import java.util.Hashtable;

/**
 * Helper for matching item field values against query fields.
 */

public class ConnectionQueryHelper
{
	public final static String copyrightString ="\n\nLicensed Materials - Property of IBM\n5724-B07, 5724-D48\nPackage: com.ibm.pvc.osgiagent.core\n(C) Copyright IBM Corp. 2003,2004. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with IBM Corp.\n\n";

	public static String OP_EQUALS = "=";
	public static String OP_NOT_EQUALS = "!=";
	public static String OP_GREATER_THAN = ">";
	public static String OP_LESS_THAN = "<";

	public static String OP_DELIMITERS = "=!><";
	public static String FIELD_DELIMITERS = "^";

	public static String NULL_STR = "NULL";

	public static boolean queryItemMatches(Hashtable queryFields, String itemKey, String itemFieldValue) 
	{
		boolean result = false;
		String queryFieldValue = null;
		String operator = null;

		if ((itemFieldValue == null) || (itemFieldValue.equalsIgnoreCase(NULL_STR))) {
			itemFieldValue = "";
		}

		// For itemKey "OS" this looks up "OS_VALUE", and the operator below comes from
		// "OS_OPERATOR".
		queryFieldValue = (String) queryFields.get(new StringBuffer().append(itemKey).append("_VALUE").toString());

		if (queryFieldValue == null) {
			result = true;
		} else {
			// An operator that matches none of the four constants leaves result false.
			operator = (String) queryFields.get(new StringBuffer().append(itemKey).append("_OPERATOR").toString());
			if (operator.equalsIgnoreCase(OP_EQUALS)) {
				if (itemFieldValue.equals(queryFieldValue)) {
					result = true;
				}
			} else if (operator.equalsIgnoreCase(OP_NOT_EQUALS)) {
				if (!itemFieldValue.equals(queryFieldValue)) {
					result = true;
				}
			} else if (operator.equalsIgnoreCase(OP_LESS_THAN)) {
				// compareTo orders strings character by character, so "10" counts as less than
				// "9".
				if (itemFieldValue.compareTo(queryFieldValue) < 0) {
					result = true;
				}
			} else if (operator.equalsIgnoreCase(OP_GREATER_THAN)) {
				if (itemFieldValue.compareTo(queryFieldValue) > 0) {
					result = true;
				}
			}
		}

		return result;
	}
}
