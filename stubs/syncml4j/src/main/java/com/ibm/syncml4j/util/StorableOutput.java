/* Stand-in: replaces the outside library com.ibm.syncml4j (not available); only the members the agent calls. */
package com.ibm.syncml4j.util;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.IdentityHashMap;

/**
 * Writes a graph of Storable objects. Each object is written once, as -2, its class name and its
 * own write; later references to the same object are written as its number (0, 1, ...); null is -1.
 * Strings and byte arrays are a length (-1 for null) and the bytes (UTF-8 for Strings).
 */
public class StorableOutput {
	private DataOutputStream out;
	private IdentityHashMap written = new IdentityHashMap();

	public StorableOutput(OutputStream out) {
		this.out = new DataOutputStream(out);
	}

	public void writeStorable(Object o) throws IOException {
		if (o == null) {
			out.writeInt(-1);
			return;
		}
		Integer ref = (Integer) written.get(o);
		if (ref != null) {
			out.writeInt(ref.intValue());
			return;
		}
		if (!(o instanceof Storable)) {
			throw new IOException("not storable: " + o.getClass().getName());
		}
		written.put(o, Integer.valueOf(written.size()));
		out.writeInt(-2);
		writeString(o.getClass().getName());
		((Storable) o).write(this);
	}

	public void writeString(String s) throws IOException {
		writeBytes(s == null ? null : s.getBytes(StandardCharsets.UTF_8));
	}

	public void writeInt(int i) throws IOException {
		out.writeInt(i);
	}

	public void writeBytes(byte[] b) throws IOException {
		if (b == null) {
			out.writeInt(-1);
		} else {
			out.writeInt(b.length);
			out.write(b);
		}
	}

	public void close() throws IOException {
		out.close();
	}
}
