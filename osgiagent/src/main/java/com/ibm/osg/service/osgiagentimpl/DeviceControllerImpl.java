/*
 * Requests a device reboot by writing a marker file named reboot.txt, containing the line "reboot
 * now", into the JVM temporary directory. The constructor only logs. doReboot builds the file
 * path, writes the file, and turns any failure into a SyncML exception with status 500.
 */
package com.ibm.osg.service.osgiagentimpl;

import com.ibm.osg.service.osgiagent.DeviceController;
import com.ibm.pvc.internal.osgiagent.core.impl.OSGiAgentBundleActivator;
import com.ibm.pvc.osgiagent.core.impl.LogTracker;
import com.ibm.syncml4j.SyncMLException;

import java.io.FileOutputStream;
import java.io.PrintWriter;

// A java class that performs the reboot action
public class DeviceControllerImpl implements DeviceController {
    // tracing
    protected LogTracker log = OSGiAgentBundleActivator.log;
    
    public DeviceControllerImpl() {
        super();
        log.log(log.DEBUG, "");
    }
    
    /**
     * doReboot()
     * This method creates the file reboot.txt in the tmp directory of the JVM
     * to request a reboot.
     */
    public void doReboot(String aCommand){        
        String tempDir = System.getProperty("java.io.tmpdir");
        // Adds a trailing separator when it is missing, so that "/tmp" becomes "/tmp/" and the
        // file name is appended inside the directory rather than onto its name.
        if (!tempDir.endsWith(System.getProperty("file.separator"))) {
            tempDir = tempDir + System.getProperty("file.separator");
        }
        
        log.log(log.DEBUG, "doReboot() : File is going to be placed in "+ tempDir +"reboot.txt");
        
        try {
            // Opening the stream this way truncates an existing reboot.txt, so repeated requests
            // overwrite the marker instead of appending to it.
            FileOutputStream outstream = new FileOutputStream(tempDir+"reboot.txt");
            PrintWriter out = new PrintWriter(outstream);
            out.println("reboot now");
            out.close();
        }
        
        catch (Exception e) {
            log.log(log.DEBUG, "Exception: "+ e );
            // Any failure to create or write the file is reported back as a SyncML error with
            // status 500 and the code INVALID_CMD.
            throw SyncMLException.makeSyncMLException(-1, 500, "INVALID_CMD", e);
        }
    }
}
