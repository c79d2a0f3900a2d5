/*
 * Makes the core log tracker usable as this package's OSGiLogService, with no added behaviour.
 */
package com.ibm.osg.service.osgiagentimpl;

import com.ibm.osg.service.osgiagent.OSGiLogService;

import java.io.PrintStream;

import org.osgi.framework.BundleContext;

public class LogTracker extends com.ibm.pvc.osgiagent.core.impl.LogTracker implements OSGiLogService {

    public LogTracker(BundleContext context, PrintStream ls) {
        // Both arguments go unchanged to the core constructor.
        super(context, ls);
    }

}
