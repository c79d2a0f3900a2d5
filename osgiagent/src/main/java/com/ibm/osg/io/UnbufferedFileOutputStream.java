/*
 * Writes bytes to a file and forces each write onto the storage device before returning. Both
 * write overloads call the parent write and then flush. Here flush calls sync on the stream's file
 * descriptor.
 */
package com.ibm.osg.io;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Extends FileOutputStream and assures each write request is solved immediately, by calling the flush()
 * for each write request.
 */
public class UnbufferedFileOutputStream extends FileOutputStream {

    public UnbufferedFileOutputStream(File file) throws FileNotFoundException {
        super(file);
    }

    public UnbufferedFileOutputStream(FileDescriptor fileDescriptor) {
        super(fileDescriptor);
    }

    public UnbufferedFileOutputStream(String fileName) throws FileNotFoundException {
        super(fileName);
    }

    public UnbufferedFileOutputStream(String fileName, boolean append) throws FileNotFoundException {
        super(fileName, append);
    }
    
    public void flush() throws IOException {
        // sync blocks until the operating system has pushed this file's written data to the
        // device; an IOException is thrown if that fails.
        getFD().sync();
    }
    
    public void write(byte[] b, int off, int len) throws IOException {
        super.write(b, off, len);
        // Flushing after the write includes the bytes just written in the sync; if the sync fails,
        // those bytes have already been handed to the operating system.
        flush();
    }

    public void write(int b) throws IOException {
        super.write(b);
        flush();
    }

}
