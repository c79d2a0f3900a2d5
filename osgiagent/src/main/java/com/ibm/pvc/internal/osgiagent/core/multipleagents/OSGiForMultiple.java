/*
 * OSGi variant that works on the tree passed to its constructor, stored in the inherited fTree
 * field.
 */
package com.ibm.pvc.internal.osgiagent.core.multipleagents;

import com.ibm.pvc.internal.osgiagent.core.impl.OSGi;
import com.ibm.syncml4j.dm.Tree;

public class OSGiForMultiple extends OSGi
{
	public OSGiForMultiple( Tree fTree )
	{
		this.fTree = fTree;
	}
}
