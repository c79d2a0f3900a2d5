/* Stand-in: replaces the outside library com.ibm.syncml4j (not available); only the members the agent calls. */
package com.ibm.syncml4j.dm;

import com.ibm.syncml4j.util.Storable;
import com.ibm.syncml4j.util.StorableInput;
import com.ibm.syncml4j.util.StorableOutput;

/**
 * Description-framework properties of a node. The agent passes null; nothing is kept.
 */
public class DFProperty implements Storable {
	public DFProperty() {
	}

	public void read(StorableInput in) {
	}

	public void write(StorableOutput out) {
	}
}
