/*
 * Per-instance default data: the suffix given at construction keeps each instance's tree file and
 * device id apart. Agent files are never deleted.
 */
package com.ibm.pvc.internal.osgiagent.core.multipleagents;

import com.ibm.osg.service.osgiagentimpl.OSGiAgentServiceImpl;
import com.ibm.pvc.internal.osgiagent.core.impl.DefaultData;
import com.ibm.syncml4j.Device;

import java.io.File;

public class DefaultDataMultiple extends DefaultData {
	protected String suffix;
	
	public DefaultDataMultiple (OSGiAgentServiceImpl _parent, String _suffix ){
		super(_parent);
		this.suffix = _suffix;
	}
	
	 public File getTreeBinPath (){
        File returnPath = super.getTreeBinPath();
        String absolutePath = returnPath.getAbsolutePath();
        // The suffix is appended straight to the absolute path with no separator, e.g. /data/tree
        // with suffix 3 gives /data/treeinst_3.
        return new File(absolutePath+"inst_" + suffix);
    }
    
    protected Device getDeviceImpl(){
    	return new DeviceImplMultiple(suffix);
    }

	protected void deleteOSGiAgentFile(File file) {
		// Do not delete anything
	}
}
