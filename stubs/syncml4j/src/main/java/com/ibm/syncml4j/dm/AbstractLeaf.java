/* Stand-in: replaces the outside library com.ibm.syncml4j (not available); only the members the agent calls. */
package com.ibm.syncml4j.dm;

import com.ibm.syncml4j.SyncMLException;

/**
 * A node with a value. Subclasses keep the value and its format; this class persists only the node
 * itself (name, title, type, ACL, ...), so a subclass that wants its value back writes it itself.
 */
public abstract class AbstractLeaf extends Node {
	protected AbstractLeaf() {
	}

	protected AbstractLeaf(AbstractInterior parent, AccessControlList acl, DFProperty dfp, String name, String title,
			String type, Tree.ServerID owner) {
		super(parent, acl, dfp, name, title, type, owner);
	}

	protected abstract byte[] getValueBytesImpl();

	/**
	 * Sets value and format (-1 is 0; outside 0..6 is 415). Returns a key-10 memento when remember
	 * is true, else null.
	 */
	protected abstract Memento setValueBytesImpl(boolean remember, int format, String type, byte[] value);

	/**
	 * The length of the value in bytes, 0 when unset.
	 */
	public int getSize() {
		byte[] b = getValueBytesImpl();
		return b == null ? 0 : b.length;
	}

	/**
	 * The format code: 0 chr, 1 bool, 2 b64, 3 int, 4 date, 5 time, 6 null.
	 */
	protected int getFormat() {
		return 0;
	}

	/**
	 * Runs the server's Exec on this leaf. A leaf that cannot be executed answers 405.
	 */
	protected Memento execImpl(boolean async, String data) {
		throw SyncMLException.makeSyncMLException(32, 405, this, null);
	}
}
