package com.ibm.pvc.internal.osgiagent.core.impl;

import com.ibm.pvc.osgiagent.core.impl.LogTracker;
import com.ibm.syncml4j.util.BASE64Decoder;
import com.ibm.syncml4j.util.BASE64Encoder;

public class CipherUtils
	{
	
	private static CipherUtils singleton = null;	
	private static boolean initialized = false; 
	private static LogTracker       log = OSGiAgentBundleActivator.log;
    
   	private static final byte    [] key = {(byte)0x01,(byte)0x02,(byte)0x03,(byte)0x04,(byte)0x05,(byte)0x06,(byte)0x07,(byte)0x08};
	private static final String     xorTag = "[xor] ";

	/**
	 * Encode a string using a simple xor encoding followed by Base64,
	 * prefixed with the xor tag, so that it is not given in the clear.
	 * Null and empty strings are returned unchanged.
	 */
	public static String Encrypt(String inString) 
	{
		log.log(log.DEBUG, "ENTRY" );

	   	if(inString == null || inString.equals("")) 
	   	{
		   	 log.log(log.DEBUG, "EXIT" );
	     		return inString;
	   	}
	   	else 
	   	{
	   		byte[] valBytes = inString.getBytes();
	       	doXor(valBytes , key);
	   	     
		   	String retstr = new StringBuffer().append(xorTag).append(new String(BASE64Encoder.encode(valBytes))).toString();
	   	  
	     	log.log(log.DEBUG, "EXIT" );
	     	return retstr;
	   	}
    } // end Encrypt method

	/*
	 * Decrypt the password. If by any chance data is not properly 
	 * decoded then code has to manipulate null values correctly.
	 * Hence returning here null value on exception path.
	 * Values without the xor tag are returned unchanged.
	 */
	public static String Decrypt(String inString) 
	{
		log.log(log.DEBUG, "ENTRY" );

  		if(inString == null || inString.equals("")) 
  		{
		  	log.log(log.DEBUG, "EXIT" );
			return inString;
  		}
	  	else if(inString.startsWith(xorTag))
	  	{
	    	byte[] valBytes = null;
	    	try 
	    	{
	    	   	valBytes = BASE64Decoder.decode(inString.substring(xorTag.length()));
	    	}
	    	catch (Exception e) 
	    	{
	    		e.printStackTrace();
	    		return null;
	    	}
	    	doXor(valBytes, key);
		  	log.log(log.DEBUG, "EXIT" );
	    	return new String(valBytes);
	  	}
		else
		{
			log.log(log.DEBUG,"Unencrypted value passed. Hence value was not decrypted, returning the old value" );
		  	log.log(log.DEBUG, "EXIT" );

			return (inString);
		}
	
    } //End Decrypt

	private static void doXor(byte[] data, byte[] key) 
	{
	   	for (int i = 0; i < data.length; i++) 
	   	{
	       	data[i] = (byte)(data[i] ^ key[i % key.length]);
	       	data[i] = (byte)(data[i] & 0xff);
	   	}
	}
	
	} // end class CipherUtils
