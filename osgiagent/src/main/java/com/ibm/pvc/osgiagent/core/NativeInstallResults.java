package com.ibm.pvc.osgiagent.core;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.Bundle;

/**
 * The class is used to accumulate the results of the native code installation 
 * for an OSGi bundle.
 *
 */
public class NativeInstallResults {
	
	/**
	 * RC_OK indicates that the native installation was successful.
	 */
	public static final int RC_OK = 1;
	
	/**
	 * RC_FAILED indicates that the native installation failed.
	 */
	public static final int RC_FAILED = 4;
	
	/**
	 * Set only by the Bundle constructor; the Hashtable constructor and setHashtable leave it as
	 * it was.
	 */
	private Bundle bundle;
	/**
	 * All state lives in this table under fixed keys, and the getters cast from it. A table
	 * supplied from elsewhere must use the same keys and value types, or the getters throw.
	 */
	private Hashtable nativeInstallResults;
	
	/**
	 * Construct an instance of the NativeInstallResults class from the 
	 * supplied Hashtable representation of a NativeInstallResults object.
	 * 
	 * @param nativeInstallResults A Hashtable representation of a NativeInstallResults
	 *                             object.
	 */
	public NativeInstallResults(Hashtable nativeInstallResults) {
		// Wraps the given table without copying, so later changes through either reference are
		// seen by both.
		this.nativeInstallResults = nativeInstallResults;
	}
	
	/**
	 * Construct an instance of NativeInstallResults for the specified Bundle.
	 * Note that the RC_OK return code will be set, and the message parameters
	 * will be set to an empty list.
	 * 
	 * @param bundle The Bundle for which the native code installation results are
	 *               to be gathered.
	 */
	public NativeInstallResults(Bundle bundle) {
		nativeInstallResults = new Hashtable();
		this.bundle = bundle;
	    // Headers are read once here. Hashtable rejects null values, so a bundle lacking
	    // Bundle-Name or Bundle-Version gets an empty name or version.
	    Dictionary manifest = this.bundle.getHeaders();	    
		nativeInstallResults.put("bundle", this.bundle);
		nativeInstallResults.put("bundleName", (null == manifest.get("Bundle-Name")) ? "" : (String) manifest.get("Bundle-Name"));
		nativeInstallResults.put("bundleVersion", (null == manifest.get("Bundle-Version")) ? "" : (String) manifest.get("Bundle-Version"));
		// Starts as RC_OK (1) with an empty parameter list; statusMsgKey stays unset until
		// setResutls.
		nativeInstallResults.put("statusCode", new Integer(RC_OK));
		nativeInstallResults.put("statusMsgParms", new ArrayList());
	}
	
	/**
	 * Set the native code installation status results for the bundle.
	 * 
	 * @param statusCode A status code as defined in NativeInstallResults.RC_*  
	 * @param statusMsgKey The message key associated with the statusCode
	 * @param statusMsgParms The message parameters (if any) associated with the
	 *                       statusCode.  The parameters must be ordered such that the
	 *                       first element in the list corresponds to the first
	 *                       message replacement token, the second element corresponds
	 *                       to the second replacement token, etc.
	 *                     
	 */
	public void setResutls(int statusCode, String statusMsgKey, ArrayList statusMsgParms) {
		// A null key or null parameter list throws NullPointerException from Hashtable.put.
		this.nativeInstallResults.put("statusCode", new Integer(statusCode));
		this.nativeInstallResults.put("statusMsgKey", statusMsgKey);
		this.nativeInstallResults.put("statusMsgParms", statusMsgParms);
	}
	
	/**
	 * Set the accumulated NativeResults for running the preinstall script for 
	 * the bundle.
	 * 
	 * @param preInstall A Hashtable representation of a NativeResults object.
	 */
	public void setPreInstall(Hashtable preInstall) {
		this.nativeInstallResults.put("preInstall", preInstall);
	}
	
	/**
	 * Set the accumulated NativeResults for running the install script for 
	 * the bundle.
	 * 
	 * @param install A Hashtable representation of a NativeResults object.
	 */
	public void setInstall(Hashtable install) {
		this.nativeInstallResults.put("install", install);
	}
	
	/**
	 * Set the accumulated NativeResults for running the postinstall script for 
	 * the bundle.
	 * 
	 * @param postInstall A Hashtable representation of a NativeResults object.
	 */
	public void setPostInstall(Hashtable postInstall) {
		this.nativeInstallResults.put("postInstall", postInstall);
	}
	
	/**
	 * Get the status code associated with the native installation.
	 * @return The status code associated with the native installation.
	 */
	public int getStatusCode() {
		// Throws NullPointerException if the table has no "statusCode" entry, which can happen
		// with a table given to the Hashtable constructor.
		return ((Integer) this.nativeInstallResults.get("statusCode")).intValue();
	}
	
	/**
	 * Get the status message key associated with the native installation.
	 * @return The status message key associated with the native installation.
	 * Can be null.
	 */
	public String getMsgKey() {
		// Null after the Bundle constructor until setResutls is called.
		return (String) this.nativeInstallResults.get("statusMsgKey");
	}
	
	/**
	 * Get the status message parameters associated with the native installation.
	 * @return The status message parameters associated with the native installation. 
	 * Can be null.
	 */
	public ArrayList getMsgParms() {
		return (ArrayList) this.nativeInstallResults.get("statusMsgParms");
	}
	
	/**
	 * Get the accumulated NativeResults for the preinstall script.
	 * @return A Hashtable representation of a NativeResults object.
	 */
	public Hashtable getPreInstall() {
		// Null until setPreInstall is called; the same holds for install and postInstall.
		return (Hashtable) this.nativeInstallResults.get("preInstall");
	}
	
	/**
	 * Get the accumulated NativeResults for the install script.
	 * @return A Hashtable representation of a NativeResults object.
	 */
	public Hashtable getInstall() {
		return (Hashtable) this.nativeInstallResults.get("install");
	}
	
	/**
	 * Get the accumulated NativeResults for the postinstall script.
	 * @return A Hashtable representation of a NativeResults object.
	 */ 
	public Hashtable getPostInstall() {
		return (Hashtable) this.nativeInstallResults.get("postInstall");
	}
	
	
	/**
	 * Get the native bundle name.
	 * @return The native bundle name.
	 */
	public String getBundleName() {
		return (String) this.nativeInstallResults.get("bundleName");
	}
	
	
	/**
	 * Get the native bundle version string.
	 * @return The native bundle version string.
	 */
	public String getBundleVersion() {
		return (String) this.nativeInstallResults.get("bundleVersion");
	}
	
	/**
	 * Return the Hashtable representation of this NativeInstallResults object.
	 * @return The Hashtable representation of this NativeInstallResults object.
	 */
	public Hashtable getHashtable() {
		// Returns the live table, not a copy.
		return this.nativeInstallResults;
	}
	
	/**
	 * Set the Hashtable which contains the NativeInstallResults components.
	 * 
	 * @param nativeInstallResults The Hashtable which contains the NativeInstallResults
	 *                             components.
	 */
	public void setHashtable(Hashtable nativeInstallResults) {
		// Replaces the whole table; the bundle field is not updated to match.
		this.nativeInstallResults = nativeInstallResults;
	}

}
