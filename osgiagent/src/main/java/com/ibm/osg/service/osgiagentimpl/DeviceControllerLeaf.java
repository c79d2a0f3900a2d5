/*
 * A device management tree leaf whose value assignments trigger a reboot request. Setting the
 * value to "reboot" in any letter case, or to anything starting with "reboot|", calls
 * DeviceControllerImpl.doReboot, which writes the marker file. The value "0" is accepted without
 * action, and any other value is rejected with a SyncMLException. The constructor passes its
 * initial value through the same check. After loading, read resets the stored value to "0", so a
 * restored tree does not carry a reboot command.
 */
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
        log.log(log.DEBUG, "");
    }

    public DeviceControllerLeaf(AbstractInterior aParent, AccessControlList anACL, DFProperty aDFProp, String aName,
            String aTitle, String aDefaultType, int aFormat, String aValue, Tree.ServerID anId) {
        super(aParent, anACL, aDFProp, aName, aTitle, aDefaultType, aFormat, aValue, anId);
        log.log(log.DEBUG, "ENTRY");
        log.log(log.DEBUG, "aName: " + aName + " aValue: " + aValue);
        // The initial value goes through the overriding check, so constructing the leaf with
        // "reboot" requests a reboot at once, and a value that is neither "0" nor a reboot form
        // makes construction throw.
        setValueImpl(false, aFormat, aDefaultType, aValue);
        log.log(log.DEBUG, "EXIT");
    }

    // override super class
    public Memento setValueImpl(boolean aPreserve, int aFormat, String aType, String aValue) {
        log.log(log.DEBUG, "ENTRY");

        // For example, "REBOOT" and "Reboot|now" both match, while "rebootx" and "reboot now" do
        // not and are rejected.
        if (aValue.equalsIgnoreCase("reboot") || aValue.toLowerCase().startsWith("reboot|")) {
            DeviceControllerImpl aDCI = new DeviceControllerImpl();
            aDCI.doReboot(aValue);
        }
        // allow to the acknowledgement for a valid request
        else if (!aValue.equals("0"))
            throw new SyncMLException("FAILED_TO_REPLACE_NODE");

        log.log(log.DEBUG, "EXIT");

        // The superclass stores the value only after the checks above pass, so a rejected value or
        // a failed reboot request leaves the stored value unchanged.
        return super.setValueImpl(aPreserve, aFormat, aType, aValue);
    }

    public void read(StorableInput aInput) throws IOException {
        log.log(log.DEBUG, "ENTRY");

        super.read(aInput);
        // Forces format 0 and value "0", the idle value that setValueImpl accepts without action,
        // whatever was read from storage.
        super.format = 0;
        super.value = "0";

        log.log(log.DEBUG, "EXIT");
    }

    public void write(StorableOutput aOutputStream) throws IOException {
        log.log(log.DEBUG, "ENTRY");

        super.write(aOutputStream);

        log.log(log.DEBUG, "EXIT");
    }

}
