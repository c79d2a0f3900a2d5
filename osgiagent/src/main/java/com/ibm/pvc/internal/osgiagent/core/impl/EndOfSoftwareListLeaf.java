package com.ibm.pvc.internal.osgiagent.core.impl;

import com.ibm.pvc.osgiagent.core.impl.LogTracker;
import com.ibm.syncml4j.Element;
import com.ibm.syncml4j.dm.AbstractInterior;
import com.ibm.syncml4j.dm.AccessControlList;
import com.ibm.syncml4j.dm.DFProperty;
import com.ibm.syncml4j.dm.Leaf;
import com.ibm.syncml4j.dm.Tree;

/**
 * This leaf sends the event indicating the end of the software list.
 * 
 *
 * @see com.ibm.syncml4j.dm.Leaf
 */
public class EndOfSoftwareListLeaf extends Leaf {
    public static final String copyrightString = "\n\nLicensed Materials - Property of Example Corp.\n5724-B07, 5724-D48\nPackage: com.ibm.pvc.osgiagent.core\n(C) Copyright Example Corp. 2003,2004. All Rights Reserved.\nUS Government Users Restricted Rights - Use, duplication or\ndisclosure restricted by GSA ADP Schedule Contract with Example Corp.\n\n";
	/**
	 * log.
	 */
	protected LogTracker log = OSGiAgentBundleActivator.log;
	
	private boolean sendEvent = true;

	/**
	 * Leaf empty constructor.
	 */
	public EndOfSoftwareListLeaf() {
		log.log(log.DEBUG, "");
	}

	
  public EndOfSoftwareListLeaf(AbstractInterior parent, AccessControlList acl,
                               DFProperty attributes, String name,
                               String title,
                               String type, int format,
                               byte[] value, Tree.ServerID owner) {
    super(parent, acl, attributes, name, title,
          type, format, value, owner);
    log.log(log.DEBUG, "ENTRY");
    log.log(log.DEBUG, "aName: " + name + " aValue: " + (null == value ? null : new String(value)));

    setValueBytesImpl(false, format, type, value);
    log.log(log.DEBUG, "EXIT");    
  }
    
  
  public EndOfSoftwareListLeaf(AbstractInterior parent, AccessControlList acl,
                              DFProperty attributes, String name,
                              String title, String type,
                              int format, String value, Tree.ServerID owner) {
    this(parent, acl, attributes, name, title, type,
         format, null == value ? null : Element.toUTF(value), owner);
  }
	
	/**
	* Send the event EndOfSoftwareList.
	*/
    public byte[] getValueBytesImpl() {
    // Every read of this leaf's value sends END_OF_SOFTWARE_SELECTION_LIST, not just the first.
    // The event goes out before the value is returned, so reading the node is what triggers it.
    log.log(log.DEBUG, "ENTRY");
		  log.log(log.DEBUG, "Sending end of software list event");
			OSGiAgentServiceImpl.sendEvent(this,"END_OF_SOFTWARE_SELECTION_LIST");
    log.log(log.DEBUG, "EXIT");
	return super.getValueBytesImpl();
}
}
