/* Stand-in: replaces the outside library com.ibm.syncml4j (not available); only the members the agent calls. */
package com.ibm.syncml4j.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

/**
 * Reads what StorableOutput wrote. A new object is made by its class's public no-arg constructor,
 * numbered, then filled by its own read.
 */
public class StorableInput {
	private DataInputStream in;
	private Vector objects = new Vector();

	public StorableInput(InputStream in) {
		this.in = new DataInputStream(in);
	}

	public Object readStorable() throws IOException {
		int tag = in.readInt();
		if (tag == -1) {
			return null;
		}
		if (tag >= 0) {
			if (tag >= objects.size()) {
				throw new IOException("bad object reference " + tag);
			}
			return objects.elementAt(tag);
		}
		if (tag != -2) {
			throw new IOException("bad object tag " + tag);
		}
		String name = readString();
		Storable o;
		try {
			o = (Storable) load(name).getConstructor().newInstance();
		} catch (Exception e) {
			throw new IOException("cannot make " + name + ": " + e, e);
		}
		objects.addElement(o);
		o.read(this);
		return o;
	}

	/**
	 * The node classes sit in the bundle that embeds this library, so its own loader finds them;
	 * the thread's context loader is the fallback.
	 */
	private Class load(String name) throws ClassNotFoundException {
		try {
			return Class.forName(name, true, StorableInput.class.getClassLoader());
		} catch (ClassNotFoundException e) {
			ClassLoader cl = Thread.currentThread().getContextClassLoader();
			if (cl == null) {
				throw e;
			}
			return Class.forName(name, true, cl);
		}
	}

	public String readString() throws IOException {
		byte[] b = readBytes();
		return b == null ? null : new String(b, StandardCharsets.UTF_8);
	}

	public int readInt() throws IOException {
		return in.readInt();
	}

	public byte[] readBytes() throws IOException {
		int n = in.readInt();
		if (n < 0) {
			return null;
		}
		byte[] b = new byte[n];
		in.readFully(b);
		return b;
	}

	public void close() throws IOException {
		in.close();
	}
}
