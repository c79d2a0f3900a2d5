/* Stand-in: replaces the outside library com.ibm.syncml4j (not available); only the members the agent calls. */
package com.ibm.syncml4j.dm;

import com.ibm.syncml4j.util.Storable;
import com.ibm.syncml4j.util.StorableInput;
import com.ibm.syncml4j.util.StorableOutput;

import java.io.IOException;

/**
 * Holds the values of LeafField nodes, one per key.
 */
public interface Model extends Storable {
	String get(int key);
	Memento set(boolean moreToCome, int key, int count, String value);
	void undo(Memento m);
	void read(StorableInput in) throws IOException;
	void write(StorableOutput out) throws IOException;
}
