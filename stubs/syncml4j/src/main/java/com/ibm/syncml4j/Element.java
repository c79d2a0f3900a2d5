/* Stand-in: replaces the outside library com.ibm.syncml4j (not available); only the members the agent calls. */
package com.ibm.syncml4j;

import java.nio.charset.StandardCharsets;

/**
 * UTF-8 conversions used by the tree and by the agent's leaves.
 */
public class Element {
	public static byte[] toUTF(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	public static String fromUTF(byte[] buf, int off, int len) {
		return new String(buf, off, len, StandardCharsets.UTF_8);
	}
}
