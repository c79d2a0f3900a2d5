/* Stand-in: replaces the outside library com.ibm.syncml4j (not available); only the members the agent calls. */
package com.ibm.syncml4j;

import java.util.EventObject;

/**
 * An event of a session or of a tree. The id tells what happened (see the callers' switch).
 */
public class Event extends EventObject {
	public int eventID;

	public Event(Object source, int eventID) {
		super(source);
		this.eventID = eventID;
	}
}
