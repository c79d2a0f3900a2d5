/* Stand-in: replaces the outside library com.ibm.syncml4j (not available); only the members the agent calls. */
package com.ibm.syncml4j;

/**
 * An error event (id -1). Its text is the message, so listeners can test its prefix.
 */
public class ExceptionEvent extends Event {
	private String message;

	public ExceptionEvent(Object source, String message) {
		super(source, -1);
		this.message = message;
	}

	public String toString() {
		return message;
	}
}
