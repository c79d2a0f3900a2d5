package com.ibm.pvc.osgiagent.core.impl;

import java.io.IOException;
import java.io.Writer;

/*
 * Internal class
 */
class DebugPrintWriter extends Writer {
	/**
	 * Holds at most 4999 characters, because a write must leave the total strictly below this
	 * length.
	 */
	private int bufferLength = 5000;
	private char[] buffer = new char[bufferLength];
	private int bufferPosition = 0;

	/**
	 * Leaves out the last character written, which for a printed stack trace is the final line
	 * break; an empty buffer gives an empty string.
	 */
	public String toString() {
		return new String(buffer, 0, Math.max(0, bufferPosition - 1));
	}
	
	/**
	 * A write that would reach the limit is rejected whole and changes nothing; the buffer is
	 * never reset.
	 */
	public void write(char[] c, int off, int len) throws IOException {
		if((bufferPosition + len) < bufferLength) {
			System.arraycopy(c, off, buffer, bufferPosition, len);
			bufferPosition += len;		
		}
		else
			throw new IOException("Attempt to overflow Tracebuffer");
	}

	public void flush() throws IOException {
		
	}

	public void close() throws IOException {
		flush();
	}

}
