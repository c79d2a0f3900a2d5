package com.ibm.pvc.osgiagent.core;

import java.util.Hashtable;

/**
 * This class is a wrapper for the results of native code execution on an
 * OSGi Agent.
 */
public class NativeResults {
	
	/**
	 * The results of an unknown execution
	 */
	public static final String NOTHING_GATHERED = "NOTHING_GATHERED";
	/**
	 * The return code of an unknown execution
	 */
	public static final int NOTHING_GATHERED_RC = -9999;
	/**
	 * Progress values as listed in setProgress; STARTING is also the default.
	 */
	public static final int STARTING = 0;
	public static final int SUCCESS = 1;
	
	/**
	 * Indicates that native code execution failed, but that processing should continue.
	 */
	public static final int FAILED_AND_CONTINUE = 2;
	
	/**
	 * Indicates that native code execution failed, and processing should stop.
	 */
	public static final int FAILED_AND_STOP = 3;
	
	/**
	 * These fields only seed the table in the no-argument constructor. Setters write the table
	 * alone, so these fields keep their initial values and the getters never read them.
	 */
	private boolean ignoreNonZeroRC = false;
	private int progress = STARTING;
	private int returnCode = NOTHING_GATHERED_RC;
	private String stdoutString = NOTHING_GATHERED;
	private String stderrString = NOTHING_GATHERED;
	private Hashtable nativeResults;
	
	
	/**
	 * Construct an instance of a NativeResults object.  Default values are
	 * assigned to all of the attributes:
	 *    returnCode = NOTHING_GATHERED_RC (-9999)
	 *    stdoutString = NOTHING_GATHERED ("NOTHING_GATHERED")
	 *    stderrString = NOTHING_GATHERED ("NOTHING_GATHERED")
	 *    ignoreNonZeroRC = false
	 *    progress = STARTING (0)
	 * 
	 */
	public NativeResults() {
		nativeResults = new Hashtable();
		nativeResults.put("returnCode", new Integer(returnCode));
		nativeResults.put("stdoutString", stdoutString);
		nativeResults.put("stderrString", stderrString);
		nativeResults.put("ignoreNonZeroRC", new Boolean(ignoreNonZeroRC));
		nativeResults.put("progress", new Integer(progress));
	}
	
	/**
	 * Construct an instance of a NativeResults object from the supplied Hashtable
	 * representation of the NativeResults object.
	 * 
	 * @param nativeResults The Hashtable representation of the
	 *                      NativeResults object. 
	 */
	public NativeResults(Hashtable nativeResults) {
		// No defaults are added; a getter whose key is missing throws NullPointerException.
		this.nativeResults = nativeResults;
	}
	
	/**
	 * Sets the return code that is produced by the native code.
	 * @param returnCode The return code that is produced by the native code.
	 */
	public void setReturnCode(int returnCode) {
		this.nativeResults.put("returnCode", new Integer(returnCode));
	}
	
	/**
	 * Sets the console output from the native code.
	 *
	 * @param stdoutString The console output from the native code.
	 */
	public void setStdoutString(String stdoutString) {
			// A null string throws NullPointerException from Hashtable.put; the same applies to
			// setStderrString.
			this.nativeResults.put("stdoutString", stdoutString);
	}
	
	/**
	 * Sets the console error output from the native code.
	 *
	 * @param stderrString The console error output from the native code.
	 */
	public void setStderrString(String stderrString) {
			this.nativeResults.put("stderrString", stderrString);
	}
	
	/**
	 * Set an indication of whether non-zero return codes should be ignored.
	 * 
	 * @param ignoreNonZeroRC True indicates that non-zero return codes should be ignored.
	 */
	public void setIgnoreNonZeroRC(boolean ignoreNonZeroRC) {
		this.nativeResults.put("ignoreNonZeroRC", new Boolean(ignoreNonZeroRC));
	}
	
	/**
	 * Sets an indication of how far along the native code install is.  The
	 * acceptable values are:
	 * 
	 *       STARTING = 0;
	 *       SUCCESS = 1;
	 *       FAILED_AND_CONTINUE = 2;
	 *       FAILED_AND_STOP = 3;
	 * 
	 * @param progress A definition of how far along the native install process has proceeded.
	 *                 See above for list of acceptable values.
	 */
	public void setProgress(int progress) {
		// Any int is stored; nothing checks it against the listed values.
		this.nativeResults.put("progress", new Integer(progress));
	}
	
	/**
	 * Gets the return code produced by native code. The default return code is
	 * NativeResults.NOTHING_GATHERED_RC.
	 * 
	 * @return The return code produced by the native code.
	 */
	public int getReturnCode() {
		return ((Integer) this.nativeResults.get("returnCode")).intValue();
	}
	
	/**
	 * Gets the return code produced by native code as a String. 
	 * 
	 * If the return code is NativeResults.NOTHING_GATHERED_RC, this method
	 * returns NativeResults.NOTHING_GATHERED.  Otherwise it returns the string
	 * representation of the return code.
	 * 
	 * @return The return code produced by the native code.
	 */
	public String getReturnCodeInString() {
		Integer returnCode = (Integer) this.nativeResults.get("returnCode");
		// -9999 gives "NOTHING_GATHERED" and 0 gives "0". A native program that really returns
		// -9999 cannot be told apart from the default.
		if (returnCode.intValue() == NOTHING_GATHERED_RC)
			return NOTHING_GATHERED;
		else
			return "" + returnCode;
	}
	
	/**
	 * Gets the console output for the native code.  The default value for stdout is
	 * NativeResults.NOTHING_GATHERED.
	 * 
	 * @return The console output for the native code. 
	 */
	public String getStdoutString() {
		return (String) this.nativeResults.get("stdoutString");
	}
	
	
	/**
	 * Gets the console error output for the native code.  The default value for stderr is
	 * NativeResults.NOTHING_GATHERED.
	 * 
	 * @return The console error output for the native code.
	 */
	public String getStderrString() {
		return (String) this.nativeResults.get("stderrString");
	}
	
	/**
	 * Gets an indication of whether non-zero return codes should be ignored.
	 * 
	 * @return An indication of whether non-zero return codes should be ignored.
	 * Defaults to false.
	 */
	public boolean getIgnoreNonZeroRC() {
		// Throws if the table lacks a Boolean under "ignoreNonZeroRC".
		return ((Boolean) this.nativeResults.get("ignoreNonZeroRC")).booleanValue();
	}
	
	/**
	 * Gets the current progress of the native code for software install.
	 * See setProgress for acceptable values.
	 * @return The current progress of the native code for software install.
	 */
	public int getProgress() {
		return ((Integer) this.nativeResults.get("progress")).intValue();
	}
	
	/**
	 * Gets the Hashtable representation of the NativeResults.
	 * 
	 * @return The Hashtable representation of the NativeResults object.
	 */
	public Hashtable getHashtable() {
		// Returns the live table, not a copy.
		return this.nativeResults;
	}
	
	/**
	 * Sets the Hashtable representation of the NativeResults.
	 * 
	 * @param nativeResults A Hashtable representation of the NativeResults instance.
	 */
	public void setHashtable(Hashtable nativeResults) {
		this.nativeResults = nativeResults;
	}
}
