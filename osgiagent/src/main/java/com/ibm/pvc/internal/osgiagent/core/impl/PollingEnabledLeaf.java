package com.ibm.pvc.internal.osgiagent.core.impl;

import com.ibm.pvc.osgiagent.core.impl.LogTracker;
import com.ibm.pvc.osgiagent.core.impl.OSGiModel;
import com.ibm.syncml4j.dm.AbstractInterior;
import com.ibm.syncml4j.dm.AccessControlList;
import com.ibm.syncml4j.dm.DFProperty;
import com.ibm.syncml4j.dm.Leaf;
import com.ibm.syncml4j.dm.Memento;
import com.ibm.syncml4j.dm.Tree;

/**
 * The ./OSGiAgent/PollingEnabled leaf. Each value set on it (a server Replace or
 * DefaultData.setPollingEnabled) starts the polling thread of the running agent when the value is
 * "true" (in any letter case, as DefaultData.getPollingEnabled reads it) and stops it otherwise.
 * Building the leaf or reading it back from the tree file sets no value this way; before the agent
 * has started there is no agent to tell.
 */
public class PollingEnabledLeaf extends Leaf {

    private LogTracker log = OSGiAgentBundleActivator.log;

    public PollingEnabledLeaf() {
    }

    public PollingEnabledLeaf(AbstractInterior parent, AccessControlList acl, DFProperty dfp, String name,
            String title, String type, int format, String value, Tree.ServerID owner) {
        super(parent, acl, dfp, name, title, type, format, value, owner);
    }

    protected Memento setValueBytesImpl(boolean remember, int format, String type, byte[] value) {
        log.log(LogTracker.DEBUG, "ENTRY");
        Memento memento = super.setValueBytesImpl(remember, format, type, value);

        OSGiAgentServiceImpl agent = OSGiModel.getCoreAgentServiceImpl();
        if (agent != null) {
            // Both calls do nothing when the thread is already in the state asked for.
            if (Boolean.valueOf(getValue(null)).booleanValue()) {
                agent.startPollingThread();
            } else {
                agent.stopPollingThread();
            }
        }
        log.log(LogTracker.DEBUG, "EXIT");
        return memento;
    }
}
