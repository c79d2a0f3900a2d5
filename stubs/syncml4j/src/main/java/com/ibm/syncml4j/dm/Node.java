/* Stand-in: replaces the outside library com.ibm.syncml4j (not available); only the members the agent calls. */
package com.ibm.syncml4j.dm;

import com.ibm.syncml4j.Element;
import com.ibm.syncml4j.SyncMLException;
import com.ibm.syncml4j.util.Storable;
import com.ibm.syncml4j.util.StorableInput;
import com.ibm.syncml4j.util.StorableOutput;

import java.io.IOException;
import java.util.StringTokenizer;

/**
 * A node of the management tree. Its name is its toString(). A node made with a parent is attached
 * to it through the parent's addChild(Node).
 */
public abstract class Node implements Storable {
	static final String[] FORMATS = { "chr", "bool", "b64", "int", "date", "time", "null", "node" };

	AbstractInterior parent;
	/** Set on the root only. */
	Tree tree;
	String name;
	String title;
	protected String mimeType;
	AccessControlList acl;
	DFProperty property;
	Tree.ServerID owner;

	protected Node() {
	}

	protected Node(AbstractInterior parent, AccessControlList acl, DFProperty dfp, String name, String title,
			String type, Tree.ServerID owner) {
		this.name = name;
		this.title = title;
		this.mimeType = type;
		this.acl = acl;
		this.property = dfp;
		this.owner = owner;
		if (parent != null) {
			this.parent = parent;
			parent.addChild(this);
		}
	}

	/**
	 * An interior gives its children's names joined with "/", a leaf its value (null stays null).
	 */
	public String getValue(Tree.ServerID id) {
		check(3, id);
		if (isInterior()) {
			String[] names = ((AbstractInterior) this).childrenNames();
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < names.length; i++) {
				sb.append(i > 0 ? "/" : "").append(names[i]);
			}
			return sb.toString();
		}
		byte[] b = ((AbstractLeaf) this).getValueBytesImpl();
		return b == null ? null : Element.fromUTF(b, 0, b.length);
	}

	public Memento setValue(boolean remember, int format, String type, String value, Tree.ServerID id) {
		check(4, id);
		if (isInterior()) {
			throw SyncMLException.makeSyncMLException(26, 405, this, null);
		}
		return ((AbstractLeaf) this).setValueBytesImpl(remember, format, type, value == null ? null : Element.toUTF(value));
	}

	public Memento delete(boolean remember, Tree.ServerID id) {
		if (parent == null) {
			throw SyncMLException.makeSyncMLException(31, 405, this, null);
		}
		check(1, id);
		return parent.deleteChild(remember, this);
	}

	/**
	 * The node at a path relative to this one ("" or "." is this node); null when missing.
	 */
	public Node getNode(String relativeUri) {
		Node n = this;
		StringTokenizer st = new StringTokenizer(relativeUri, "/");
		while (n != null && st.hasMoreTokens()) {
			String segment = st.nextToken();
			if (segment.equals(".")) {
				continue;
			}
			n = n.isInterior() ? ((AbstractInterior) n).childNamed(segment) : null;
		}
		return n;
	}

	public AbstractInterior getParent() {
		return parent;
	}

	public Tree getTree() {
		Node n = this;
		while (n.parent != null) {
			n = n.parent;
		}
		return n.tree;
	}

	public boolean isInterior() {
		return this instanceof AbstractInterior;
	}

	public String getURI() {
		return parent == null ? name : parent.getURI() + "/" + name;
	}

	/**
	 * The DM properties Name, Title, Type, Format, Size and ACL; null for any other.
	 */
	public String getProperty(String propName, Tree.ServerID id) {
		check(3, id);
		if (propName.equals("Name")) {
			return name;
		} else if (propName.equals("Title")) {
			return title;
		} else if (propName.equals("Type")) {
			return mimeType;
		} else if (propName.equals("Format")) {
			return isInterior() ? FORMATS[7] : FORMATS[Math.max(0, ((AbstractLeaf) this).getFormat())];
		} else if (propName.equals("Size")) {
			return isInterior() ? null : Integer.toString(((AbstractLeaf) this).getSize());
		} else if (propName.equals("ACL")) {
			AccessControlList a = nearestAcl();
			return a == null ? "" : a.toString();
		}
		return null;
	}

	/**
	 * The MIME type of the node.
	 */
	public String getType() {
		return mimeType;
	}

	/**
	 * Whether the server may run the command here: the node's ACL, else its nearest ancestor's.
	 * A null id is a local call and always allowed.
	 */
	public boolean isAllowed(int command, Tree.ServerID id) {
		if (id == null) {
			return true;
		}
		AccessControlList a = nearestAcl();
		return a != null && a.isAllowed(command, id);
	}

	private AccessControlList nearestAcl() {
		for (Node n = this; n != null; n = n.parent) {
			if (n.acl != null) {
				return n.acl;
			}
		}
		return null;
	}

	void check(int command, Tree.ServerID id) {
		if (!isAllowed(command, id)) {
			throw SyncMLException.makeSyncMLException(30, 425, this, null);
		}
	}

	public String toString() {
		return name;
	}

	/**
	 * Takes back the change a memento of this node recorded.
	 */
	protected void reset(NodeMemento memento) {
	}

	public void read(StorableInput in) throws IOException {
		name = in.readString();
		title = in.readString();
		mimeType = in.readString();
		acl = (AccessControlList) in.readStorable();
		property = (DFProperty) in.readStorable();
		owner = (Tree.ServerID) in.readStorable();
	}

	public void write(StorableOutput out) throws IOException {
		out.writeString(name);
		out.writeString(title);
		out.writeString(mimeType);
		out.writeStorable(acl);
		out.writeStorable(property);
		out.writeStorable(owner);
	}

	/**
	 * Key 10: a leaf's old value (byte[]), format and mimeType; 11: child added; 12: child deleted
	 * (value is the child).
	 */
	public static class NodeMemento implements Memento {
		public int key;
		public Object value;
		public int format;
		public String mimeType;
		private Node node;

		public NodeMemento(Node node, int key, Object value) {
			this.node = node;
			this.key = key;
			this.value = value;
		}

		public void undo() {
			node.reset(this);
		}
	}
}
