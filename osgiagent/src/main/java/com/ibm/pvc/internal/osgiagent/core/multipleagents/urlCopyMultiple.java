/*
 * UrlCopy for one agent instance. It uses the given data and tree, and appends the instance number
 * to temp file names so instances do not overwrite each other's downloads.
 */
package com.ibm.pvc.internal.osgiagent.core.multipleagents;

import com.ibm.pvc.internal.osgiagent.core.impl.DefaultData;
import com.ibm.pvc.internal.osgiagent.core.impl.UrlCopy;
import com.ibm.pvc.osgiagent.protocol.agentadaptor.DownloadHandler;
import com.ibm.syncml4j.dm.Tree;

import java.io.InterruptedIOException;

public class urlCopyMultiple extends UrlCopy{

	protected int instanceNumber = -1;

	public urlCopyMultiple(DefaultData _dd, Tree _tree, int instanceNumber){
		super();
		log.log(log.DEBUG, "ENTRY");
		dd = _dd;
		// A null tree leaves fTree as it was after super().
		if(_tree != null)
			fTree = _tree;
		this.instanceNumber = instanceNumber;
		log.log(log.DEBUG, "EXIT");
	}
	
	protected void download(DownloadHandler obj, String l, String f, int t) throws InterruptedIOException, Exception{
		obj.download(l, f, t);
	}

	protected String getTempFileName(String name){
		int lastDelimPos = name.lastIndexOf("/");
		return new String(name.substring(lastDelimPos+1) + "_inst" + instanceNumber);
	}

}
