/* Stand-in: replaces the outside library com.ibm.syncml4j (not available); only the members the agent calls. */
package com.ibm.syncml4j.dm;

import com.ibm.syncml4j.Element;
import com.ibm.syncml4j.util.StorableInput;
import com.ibm.syncml4j.util.StorableOutput;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A node with children. Subclasses keep the child list; everything here goes through children(),
 * addChild(Node), deleteChild, childNamed and childrenNames().
 */
public abstract class AbstractInterior extends Node {
	protected AbstractInterior() {
	}

	protected AbstractInterior(AbstractInterior parent, AccessControlList acl, DFProperty dfp, String name,
			String title, String type, Tree.ServerID owner) {
		super(parent, acl, dfp, name, title, type, owner);
	}

	public abstract Enumeration children();

	public boolean hasChildren() {
		return children().hasMoreElements();
	}

	/**
	 * Attaches a child; a child of the same name fails with SyncMLException 418.
	 */
	protected abstract void addChild(Node child);

	public String[] childrenNames() {
		Vector v = new Vector();
		for (Enumeration e = children(); e.hasMoreElements();) {
			v.addElement(e.nextElement().toString());
		}
		String[] names = new String[v.size()];
		v.copyInto(names);
		return names;
	}

	/**
	 * Removes a child; returns a key-12 memento when remember is true, else null.
	 */
	protected abstract Memento deleteChild(boolean remember, Node child);

	/**
	 * Makes a child: an interior for format 7, else a leaf of that format. Returns a key-11 memento
	 * when remember is true, else null.
	 */
	public abstract Memento addChild(boolean remember, int format, String type, String name, byte[] value,
			Tree.ServerID id);

	public Memento addChild(boolean remember, int format, String type, String name, String value, Tree.ServerID id) {
		return addChild(remember, format, type, name, value == null ? null : Element.toUTF(value), id);
	}

	public Node childNamed(String name) {
		for (Enumeration e = children(); e.hasMoreElements();) {
			Node n = (Node) e.nextElement();
			if (n.toString().equals(name)) {
				return n;
			}
		}
		return null;
	}

	protected void reset(NodeMemento memento) {
		if (memento.key == 11) {
			deleteChild(false, (Node) memento.value);
		} else if (memento.key == 12) {
			addChild((Node) memento.value);
		}
	}

	/**
	 * A child that comes back without a name wrote nothing (a class that is not persisted) and is
	 * left out.
	 */
	public void read(StorableInput in) throws IOException {
		super.read(in);
		for (int n = in.readInt(); n > 0; n--) {
			Node child = (Node) in.readStorable();
			if (child != null && child.name != null) {
				child.parent = this;
				addChild(child);
			}
		}
	}

	public void write(StorableOutput out) throws IOException {
		super.write(out);
		Vector v = new Vector();
		for (Enumeration e = children(); e.hasMoreElements();) {
			v.addElement(e.nextElement());
		}
		out.writeInt(v.size());
		for (int i = 0; i < v.size(); i++) {
			out.writeStorable(v.elementAt(i));
		}
	}
}
