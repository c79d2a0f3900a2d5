/* Stand-in: replaces the outside library com.ibm.syncml4j (not available); only the members the agent calls. */
package com.ibm.syncml4j.dm;

import com.ibm.syncml4j.Element;
import com.ibm.syncml4j.SyncMLException;
import com.ibm.syncml4j.util.StorableInput;
import com.ibm.syncml4j.util.StorableOutput;

import java.io.IOException;

/**
 * A leaf holding its value as bytes. Format 1 keeps "true" or "false", format 3 must parse as an
 * int, format 6 holds no value.
 */
public class Leaf extends AbstractLeaf {
	private byte[] value;
	private int format;

	public Leaf() {
	}

	public Leaf(AbstractInterior parent, AccessControlList acl, DFProperty dfp, String name, String title, String type,
			int format, String value, Tree.ServerID owner) {
		this(parent, acl, dfp, name, title, type, format, value == null ? null : Element.toUTF(value), owner);
	}

	public Leaf(AbstractInterior parent, AccessControlList acl, DFProperty dfp, String name, String title, String type,
			int format, byte[] value, Tree.ServerID owner) {
		super(parent, acl, dfp, name, title, type, owner);
		store(format, value);
	}

	protected byte[] getValueBytesImpl() {
		return value;
	}

	protected Memento setValueBytesImpl(boolean remember, int format, String type, byte[] value) {
		NodeMemento m = null;
		if (remember) {
			m = new NodeMemento(this, 10, this.value);
			m.format = this.format;
			m.mimeType = mimeType;
		}
		store(format, value);
		if (type != null) {
			mimeType = type;
		}
		return m;
	}

	private void store(int format, byte[] value) {
		int f = format == -1 ? 0 : format;
		if (f < 0 || f > 6) {
			throw SyncMLException.makeSyncMLException(26, 415, this, null);
		}
		if (value != null && f == 1) {
			value = Element.toUTF(Boolean.toString(Element.fromUTF(value, 0, value.length).equals("true")));
		} else if (value != null && f == 3) {
			try {
				Integer.parseInt(Element.fromUTF(value, 0, value.length));
			} catch (NumberFormatException e) {
				throw SyncMLException.makeSyncMLException(26, 415, this, e);
			}
		} else if (f == 6) {
			value = null;
		}
		this.format = f;
		this.value = value;
	}

	public int getSize() {
		return value == null ? 0 : value.length;
	}

	protected int getFormat() {
		return format;
	}

	protected void reset(NodeMemento memento) {
		if (memento.key == 10) {
			value = (byte[]) memento.value;
			format = memento.format;
			mimeType = memento.mimeType;
		}
	}

	public void read(StorableInput in) throws IOException {
		super.read(in);
		format = in.readInt();
		value = in.readBytes();
	}

	public void write(StorableOutput out) throws IOException {
		super.write(out);
		out.writeInt(format);
		out.writeBytes(value);
	}
}
