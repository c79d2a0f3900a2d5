package com.ibm.pvc.internal.osgiagent.core.impl;

import com.ibm.pvc.osgiagent.core.impl.LogTracker;
import com.ibm.syncml4j.SyncMLException;
import com.ibm.syncml4j.dm.AbstractInterior;
import com.ibm.syncml4j.dm.AccessControlList;
import com.ibm.syncml4j.dm.DFProperty;
import com.ibm.syncml4j.dm.Leaf;
import com.ibm.syncml4j.dm.Memento;
import com.ibm.syncml4j.dm.Tree;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The ./OSGi/Execute/exec leaf. A server Exec on it runs the Exec's data as a command line
 * (Runtime.exec, so words are split at white space and nothing is quoted), waits for the command
 * to end, and sets the sibling leaves exitValue, stdout and stderr to its exit value and its
 * output as plain text. The command runs without input.
 */
public class ExecLeaf extends Leaf {

    private LogTracker log = OSGiAgentBundleActivator.log;

    public ExecLeaf() {
    }

    public ExecLeaf(AbstractInterior parent, AccessControlList acl, DFProperty dfp, String name, String title,
            String type, int format, byte[] value, Tree.ServerID owner) {
        super(parent, acl, dfp, name, title, type, format, value, owner);
    }

    /**
     * Runs data and returns when it has ended (also when async is true). A command that cannot be
     * started, or a wait that is interrupted, fails with status 500.
     */
    protected Memento execImpl(boolean async, String data) {
        log.log(LogTracker.DEBUG, "ENTRY");
        log.log(LogTracker.DEBUG, "Executing: " + data);
        try {
            final Process process = Runtime.getRuntime().exec(data);
            process.getOutputStream().close();

            // stderr is read on its own thread, so that a command filling one pipe while the other
            // is being read cannot block.
            final ByteArrayOutputStream stderr = new ByteArrayOutputStream();
            Thread errReader = new Thread() {
                public void run() {
                    readAll(process.getErrorStream(), stderr);
                }
            };
            errReader.start();
            ByteArrayOutputStream stdout = new ByteArrayOutputStream();
            readAll(process.getInputStream(), stdout);
            int exitValue = process.waitFor();
            errReader.join();

            log.log(LogTracker.DEBUG, "exitValue: " + exitValue);
            AbstractInterior parent = getParent();
            parent.getNode("exitValue").setValue(false, 0, OSGiAgentConstants.textplain,
                    Integer.toString(exitValue), null);
            parent.getNode("stdout").setValue(false, 0, OSGiAgentConstants.textplain, stdout.toString(), null);
            parent.getNode("stderr").setValue(false, 0, OSGiAgentConstants.textplain, stderr.toString(), null);
        } catch (IOException e) {
            log.log(LogTracker.ERROR, "Cannot run " + data + ": " + e);
            throw SyncMLException.makeSyncMLException(32, 500, this, e);
        } catch (InterruptedException e) {
            log.log(LogTracker.ERROR, "Interrupted while running " + data);
            throw SyncMLException.makeSyncMLException(32, 500, this, e);
        }
        log.log(LogTracker.DEBUG, "EXIT");
        return null;
    }

    /**
     * Copies in to out until the end of in, then closes in.
     */
    private void readAll(InputStream in, ByteArrayOutputStream out) {
        byte[] buffer = new byte[4096];
        try {
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            in.close();
        } catch (IOException e) {
            log.log(LogTracker.ERROR, "Cannot read the command's output: " + e);
        }
    }
}
