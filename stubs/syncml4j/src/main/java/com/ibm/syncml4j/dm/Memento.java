/* Stand-in: replaces the outside library com.ibm.syncml4j (not available); only the members the agent calls. */
package com.ibm.syncml4j.dm;

/**
 * Remembers one change of the tree so that it can be taken back (Atomic rollback).
 */
public interface Memento {
	void undo();
}
