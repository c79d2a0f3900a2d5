/* Stand-in: replaces the outside library com.ibm.syncml4j (not available); only the members the agent calls. */
package com.ibm.syncml4j;

/**
 * Receives the events of a session or a tree, on the thread that raised them.
 */
public interface EventListener {
	void update(Event e);
}
