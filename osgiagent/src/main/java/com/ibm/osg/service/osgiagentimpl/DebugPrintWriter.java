package com.ibm.osg.service.osgiagentimpl;

import java.io.IOException;
import java.io.Writer;

/**
 * Fixed 5000-char in-memory buffer. A write fails once the total would reach 5000, so at most 4999
 * chars are held.
 */
class DebugPrintWriter extends Writer
//=====================================
{
    private int bufferLength = 5000;
    private char[] buffer = new char[bufferLength];
    private int bufferPosition = 0;
    
    public DebugPrintWriter()
    //==========================
    {
    }

    public String toString()
    //======================
    {
    	// Returns all but the last written char: after "ab\n" it gives "ab", and "" when empty.
    	return new String(buffer, 0, Math.max(0, bufferPosition - 1));
    }
    
    public void write(char[] aBuffer, int aOffset, int aLength) throws IOException
    //=============================================================================
    {
    	int lSize = bufferPosition + aLength;
        if (lSize < bufferLength)
        {
        	System.arraycopy(aBuffer, aOffset, buffer, bufferPosition, aLength);
        	bufferPosition += aLength;
        }
        else
        	throw new IOException("Attempt to overflow Tracebuffer");
    }

    /**
     * Nothing to push out, and close leaves the content readable.
     */
    public void flush() throws IOException
    //====================================
    {
    }

    public void close() throws IOException
    //====================================
    {
        flush();
    }
}
