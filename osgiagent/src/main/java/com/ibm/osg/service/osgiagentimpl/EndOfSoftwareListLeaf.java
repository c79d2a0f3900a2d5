/*
 * A device management leaf whose reads alternately fire an END_OF_SOFTWARE_SELECTION_LIST event
 * through OSGiAgentServiceImpl. The sendEvent flag starts true and flips on each getValueImpl
 * call. As a result the first, third and fifth reads send the event, while the reads between them
 * only return the stored value.
 */
package com.ibm.osg.service.osgiagentimpl;

import com.ibm.syncml4j.dm.AbstractInterior;
import com.ibm.syncml4j.dm.AccessControlList;
import com.ibm.syncml4j.dm.DFProperty;
import com.ibm.syncml4j.dm.Leaf;
import com.ibm.syncml4j.dm.Tree;

/**
 * EndOfSoftwareListLeaf - marks the end of the software list;
 * sends an end of software selection list event on every other read.
 */
public class EndOfSoftwareListLeaf extends Leaf {
	protected LogTracker log = OSGiAgentBundleActivator.log;

	private boolean sendEvent = true;

	public EndOfSoftwareListLeaf() {
		super();
	}

	public EndOfSoftwareListLeaf(
		AbstractInterior aParent,
		AccessControlList anACL,
		DFProperty aDFProp,
		String aName,
		String aTitle,
		String aDefaultType,
		int aFormat,
		String aValue,
		Tree.ServerID anId) {
		super(aParent, anACL, aDFProp, aName, aTitle, aDefaultType, aFormat, aValue, anId);

		setValueImpl(false, aFormat, aDefaultType, aValue);

	}

	public String getValueImpl() {

		if (sendEvent == true) {
			OSGiAgentServiceImpl.sendEvent(this, "END_OF_SOFTWARE_SELECTION_LIST");
			// Cleared after sending, so the next read skips the event and sets the flag back to
			// true.
			sendEvent = false;
		}
		else {
			sendEvent = true;
		}

		return super.getValueImpl();
	}

}
