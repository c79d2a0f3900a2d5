/* Stand-in: replaces the outside library com.ibm.syncml4j (not available); only the members the agent calls. */
package com.ibm.syncml4j;

import java.io.IOException;

/**
 * Carries the messages of a session to and from a server. Implementations are loaded by class name.
 */
public interface Transport {
	Object getAttribute(String name);
	void setAttribute(String name, Object value);
	void open(String target) throws IOException;
	void close() throws IOException;
	/** Returns the message read, in buffer or in a new array when buffer is too small; maxLength -1 is no limit. */
	byte[] readMessage(byte[] buffer, int maxLength) throws IOException;
	/** The number of valid bytes of the last readMessage result. */
	int readMessageSize();
	void sendMessage(byte[] buf, int offset, int length) throws IOException;
	boolean isSecure();
}
