package com.ibm.osg.service.osgiagentimpl;

import com.ibm.syncml4j.Memento;
import com.ibm.syncml4j.SyncMLException;
import com.ibm.syncml4j.dm.AbstractInterior;
import com.ibm.syncml4j.dm.AccessControlList;
import com.ibm.syncml4j.dm.DFProperty;
import com.ibm.syncml4j.dm.Leaf;
import com.ibm.syncml4j.dm.Tree;
import com.ibm.syncml4j.util.StorableInput;
import com.ibm.syncml4j.util.StorableOutput;

import java.io.IOException;

/**
 * DeviceControllerLeaf.
 * Requests a reboot when set to "reboot" or "reboot|...".
 */

public class DeviceControllerLeaf extends Leaf {

    protected static LogTracker log = OSGiAgentBundleActivator.log;

    public DeviceControllerLeaf() {
        super();
        log.log(4, "");
    }

    public DeviceControllerLeaf(AbstractInterior aParent, AccessControlList anACL, DFProperty aDFProp, String aName,
            String aTitle, String aDefaultType, int aFormat, String aValue, Tree.ServerID anId) {
        super(aParent, anACL, aDFProp, aName, aTitle, aDefaultType, aFormat, aValue, anId);
        log.log(4, "ENTRY");
        log.log(log.DEBUG, "aName: " + aName + " aValue: " + aValue);
        setValueImpl(false, aFormat, aDefaultType, aValue);
        log.log(4, "EXIT");
    }

    // override super class
    public Memento setValueImpl(boolean aPreserve, int aFormat, String anACLStr, String aValue) {
        log.log(4, "ENTRY");

        if (aValue.equalsIgnoreCase("reboot") || aValue.toLowerCase().startsWith("reboot|")) {
            DeviceControllerImpl aDCI = new DeviceControllerImpl();
            aDCI.doReboot(aValue);
        }
        // allow to the acknowledgement for a valid request
        else if (!aValue.equals("0"))
            throw new SyncMLException("FAILED_TO_REPLACE_NODE");

        log.log(4, "EXIT");

        return super.setValueImpl(aPreserve, aFormat, anACLStr, aValue);
    }

    public void read(StorableInput aInput) throws IOException {
        log.log(4, "ENTRY");

        super.read(aInput);
        super.format = 0;
        super.value = "0";

        log.log(4, "EXIT");
    }

    public void write(StorableOutput aOutputStream) throws IOException {
        log.log(4, "ENTRY");

        super.write(aOutputStream);

        log.log(4, "EXIT");
    }

}
