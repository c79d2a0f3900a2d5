/* Stand-in: replaces the outside library com.ibm.syncml4j (not available); only the members the agent calls. */
package com.ibm.syncml4j.util;

import java.io.IOException;

/**
 * An object that StorableOutput and StorableInput can save and rebuild. The class needs a public
 * no-arg constructor; read must consume exactly what write produced.
 */
public interface Storable {
	void read(StorableInput in) throws IOException;
	void write(StorableOutput out) throws IOException;
}
