/*
 * Stand-in: part of the replacement of the outside library com.ibm.syncml4j.
 * A small WBXML 1.2 writer: a string-table public id, charset UTF-8, tags by name from code page
 * tables, and inline strings (STR_I) for all content.
 */
package com.ibm.syncml4j.util;

import com.ibm.syncml4j.Element;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

public class WbxmlWriter {
	private ByteArrayOutputStream out = new ByteArrayOutputStream();
	private Hashtable tokens = new Hashtable();
	private int page;

	/**
	 * @param publicId the document's public id, written through the string table
	 * @param pages tag names per code page, indexed by token (null where unused)
	 */
	public WbxmlWriter(String publicId, String[][] pages) {
		for (int p = 0; p < pages.length; p++)
			for (int t = 0; t < pages[p].length; t++)
				if (pages[p][t] != null)
					tokens.put(pages[p][t], Integer.valueOf((p << 8) | t));
		byte[] id = Element.toUTF(publicId);
		out.write(0x02); // WBXML 1.2
		out.write(0x00); // public id in the string table ...
		out.write(0x00); // ... at offset 0
		out.write(0x6A); // UTF-8
		writeInt(id.length + 1);
		out.write(id, 0, id.length);
		out.write(0);
	}

	private void writeInt(int v) {
		int n = 0;
		byte[] b = new byte[5];
		do {
			b[n++] = (byte) (v & 0x7F);
			v >>>= 7;
		} while (v != 0);
		while (n > 1)
			out.write(b[--n] | 0x80);
		out.write(b[0]);
	}

	private void tag(String name, int flags) {
		Integer t = (Integer) tokens.get(name);
		if (t == null)
			throw new IllegalArgumentException("No token for " + name);
		int p = t.intValue() >> 8;
		if (p != page) {
			out.write(0x00); // SWITCH_PAGE
			out.write(p);
			page = p;
		}
		out.write((t.intValue() & 0x3F) | flags);
	}

	/** Opens an element with content; close it with end(). */
	public void start(String name) {
		tag(name, 0x40);
	}

	/** Writes an element without content. */
	public void empty(String name) {
		tag(name, 0);
	}

	public void end() {
		out.write(0x01);
	}

	/** Writes text as an inline string (a NUL in the text would end it early, so it is dropped). */
	public void text(String s) {
		out.write(0x03);
		byte[] b = Element.toUTF(s.replace("\0", ""));
		out.write(b, 0, b.length);
		out.write(0);
	}

	/** Writes name with text, an empty element for "", nothing for null. */
	public void element(String name, String text) {
		if (text == null)
			return;
		if (text.length() == 0) {
			empty(name);
			return;
		}
		start(name);
		text(text);
		end();
	}

	public byte[] toByteArray() {
		return out.toByteArray();
	}
}
