/*
 * PrintWriter whose toString returns the wrapped Writer's toString, so text printed into it can be
 * read back.
 */
package com.ibm.pvc.osgiagent.core.impl;

import java.io.PrintWriter;
import java.io.Writer;

/*
 * Internal class
 */
class DebugWriter extends PrintWriter {
	Writer out;
		
	DebugWriter(Writer out) {
		super(out);
		this.out = out;
	}
	
	public String toString() {
		return out.toString();
	}
}
