package com.ibm.osg.service.osgiagentimpl;

import java.io.PrintWriter;
import java.io.Writer;

/**
 * toString goes to the wrapped writer, so text written through a DebugPrintWriter can be read
 * back.
 */
class DebugWriter extends PrintWriter
//===================================
{
    Writer out;

    DebugWriter(Writer out)
    //======================
    {
    	super(out);
        this.out = out;
    }

    public String toString()
    //======================
    {
    	return out.toString();
    }
}
