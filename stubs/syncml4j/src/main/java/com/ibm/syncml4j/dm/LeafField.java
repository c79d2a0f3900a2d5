/* Stand-in: replaces the outside library com.ibm.syncml4j (not available); only the members the agent calls. */
package com.ibm.syncml4j.dm;

import com.ibm.syncml4j.Element;
import com.ibm.syncml4j.SyncMLException;
import com.ibm.syncml4j.util.StorableInput;
import com.ibm.syncml4j.util.StorableOutput;

import java.io.IOException;

/**
 * A leaf whose value lives in a Model under a key: every read asks model.get(key), every write
 * calls model.set. Nothing is cached.
 */
public class LeafField extends AbstractLeaf {
	private int format;
	private Model model;
	private int key;

	public LeafField() {
	}

	public LeafField(AbstractInterior parent, AccessControlList acl, DFProperty dfp, String name, String title,
			String type, int format, Model model, int key, Tree.ServerID owner) {
		super(parent, acl, dfp, name, title, type, owner);
		this.format = format;
		this.model = model;
		this.key = key;
	}

	protected byte[] getValueBytesImpl() {
		String s = model.get(key);
		return s == null ? null : Element.toUTF(s);
	}

	/**
	 * The memento (key 10) carries the model's own memento; its undo goes to model.undo.
	 */
	protected Memento setValueBytesImpl(boolean remember, int format, String type, byte[] value) {
		int f = format == -1 ? 0 : format;
		if (f < 0 || f > 6) {
			throw SyncMLException.makeSyncMLException(26, 415, this, null);
		}
		Memento m = model.set(false, key, 0, value == null ? null : Element.fromUTF(value, 0, value.length));
		return remember ? new NodeMemento(this, 10, m) : null;
	}

	protected int getFormat() {
		return format;
	}

	protected void reset(NodeMemento memento) {
		if (memento.key == 10) {
			model.undo((Memento) memento.value);
		}
	}

	public void read(StorableInput in) throws IOException {
		super.read(in);
		format = in.readInt();
		key = in.readInt();
		model = (Model) in.readStorable();
	}

	public void write(StorableOutput out) throws IOException {
		super.write(out);
		out.writeInt(format);
		out.writeInt(key);
		out.writeStorable(model);
	}
}
