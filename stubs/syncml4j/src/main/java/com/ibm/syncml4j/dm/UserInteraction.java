/* Stand-in: replaces the outside library com.ibm.syncml4j (not available); only the members the agent calls. */
package com.ibm.syncml4j.dm;

/**
 * Hook for the server's user-interaction alerts; the agent passes none.
 */
public interface UserInteraction {
}
