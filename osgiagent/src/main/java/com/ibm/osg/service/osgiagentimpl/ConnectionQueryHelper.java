package com.ibm.osg.service.osgiagentimpl;

import java.util.Hashtable;

public class ConnectionQueryHelper
{	
	private static final String copyrightString = Copyright.IBM_COPYRIGHT_LONG;

	public static String OP_EQUALS = "=";
	public static String OP_NOT_EQUALS = "!=";
	public static String OP_GREATER_THAN = ">";
	public static String OP_LESS_THAN = "<";
	public static String OP_DELIMITERS = "=!><";
	public static String FIELD_DELIMITERS = "^";
	public static String NULL_STR = "NULL";
	
	/**
	 * Looks up name+"_VALUE" and name+"_OPERATOR" in qpo. With no _VALUE entry, everything
	 * matches. A null or "NULL" (any case) value is compared as "". An _OPERATOR entry must exist
	 * whenever _VALUE does. An unknown operator never matches.
	 */
	public static boolean queryItemMatches(Hashtable qpo, String name, String v)
	{
		String value = v;
		if(value == null || value.equalsIgnoreCase(NULL_STR))
			value = "";
		
		boolean match = false;
		String op = null;
		String lookfor = (String)qpo.get(name + "_VALUE");
		if(lookfor == null)
			match = true;
		else
		{

			op = (String)qpo.get(name + "_OPERATOR");
			
			if (op.equalsIgnoreCase(OP_EQUALS))
			{
				if(value.equals(lookfor))
					match = true;					
			}
			else if (op.equalsIgnoreCase(OP_NOT_EQUALS))
			{
				if(!value.equals(lookfor))
					match = true;					
			}
			else if (op.equalsIgnoreCase(OP_LESS_THAN))
			{
				// Comparison is lexicographic, so "10" < "9".
				if(value.compareTo(lookfor) < 0) // value < lookfor
					match = true;					
			}
			else if (op.equalsIgnoreCase(OP_GREATER_THAN))
			{
				if(value.compareTo(lookfor) > 0) // value > lookfor
					match = true;					
			}							
		}
		return match;
	}
}
