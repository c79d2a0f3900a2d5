/*
 * Declares one operation that receives a device-management Tree whose nodes are to be added.
 */
package com.ibm.pvc.osgiagent.core;

import com.ibm.syncml4j.dm.Tree;

public interface InventoryService {

	public final static String copyrightString = "\n\n(C) Copyright Northwind Systems 2003,2004.\n\n";
	
	public void addTreeNodes(Tree treeToAdd);
	
}
