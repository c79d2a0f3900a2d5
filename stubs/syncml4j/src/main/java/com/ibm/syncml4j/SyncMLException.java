/* Stand-in: replaces the outside library com.ibm.syncml4j (not available); only the members the agent calls. */
package com.ibm.syncml4j;

/**
 * A failed DM operation. code is the DM status code (404, 405, 415, 418, 425, 500, ...).
 */
public class SyncMLException extends RuntimeException {
	public int code;

	private SyncMLException(int where, int status, Object culprit, Throwable cause) {
		super("status " + status + " (at " + where + ", " + culprit + ")", cause);
		code = status;
	}

	/**
	 * Builds the exception; the caller throws it.
	 * @param where a number telling which operation failed
	 * @param status the DM status code
	 * @param culprit the node or key concerned
	 * @param cause the underlying exception or null
	 */
	public static SyncMLException makeSyncMLException(int where, int status, Object culprit, Throwable cause) {
		return new SyncMLException(where, status, culprit, cause);
	}
}
