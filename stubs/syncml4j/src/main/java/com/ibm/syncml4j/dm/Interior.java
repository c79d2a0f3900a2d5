/* Stand-in: replaces the outside library com.ibm.syncml4j (not available); only the members the agent calls. */
package com.ibm.syncml4j.dm;

import com.ibm.syncml4j.SyncMLException;

import java.util.Enumeration;
import java.util.Vector;

/**
 * An interior node with its own list of children.
 */
public class Interior extends AbstractInterior {
	private Vector kids = new Vector();

	public Interior() {
	}

	public Interior(AbstractInterior parent, AccessControlList acl, DFProperty dfp, String name, String title,
			String type, Tree.ServerID owner) {
		super(parent, acl, dfp, name, title, type, owner);
	}

	public Enumeration children() {
		return kids.elements();
	}

	public synchronized boolean hasChildren() {
		return kids.size() > 0;
	}

	protected synchronized void addChild(Node child) {
		if (childNamed(child.toString()) != null) {
			throw SyncMLException.makeSyncMLException(19, 418, child, null);
		}
		kids.addElement(child);
	}

	protected synchronized Memento deleteChild(boolean remember, Node child) {
		kids.removeElement(child);
		return remember ? new NodeMemento(this, 12, child) : null;
	}

	public synchronized Memento addChild(boolean remember, int format, String type, String name, byte[] value,
			Tree.ServerID id) {
		Node child;
		if (format == 7) {
			child = new Interior(this, null, null, name, null, type, id);
		} else {
			child = new Leaf(this, null, null, name, null, type, format, value, id);
		}
		return remember ? new NodeMemento(this, 11, child) : null;
	}

	public synchronized Node childNamed(String name) {
		for (int i = kids.size(); i-- > 0;) {
			Node n = (Node) kids.elementAt(i);
			if (n.toString().equals(name)) {
				return n;
			}
		}
		return null;
	}
}
