/* Stand-in: replaces the outside library com.ibm.syncml4j (not available); only the members the agent calls. */
package com.ibm.syncml4j.util;

import java.util.Base64;

public class BASE64Encoder {
	public static byte[] encode(byte[] data) {
		return Base64.getEncoder().encode(data);
	}
}
