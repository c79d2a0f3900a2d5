/*
 * Holds a leaf value whose writes, after the first one, each raise a CORRELATER event carrying the
 * new value plus the status code and message read from ./OSGi/ClientCommandStatus. After the
 * event, both status nodes and this leaf's own value are set back to "0". The constructor's write
 * uses up the first call, so building the leaf sends no event.
 */
package com.ibm.osg.service.osgiagentimpl;

import com.ibm.syncml4j.Memento;
import com.ibm.syncml4j.SyncMLException;
import com.ibm.syncml4j.dm.AbstractInterior;
import com.ibm.syncml4j.dm.AbstractLeaf;
import com.ibm.syncml4j.dm.AccessControlList;
import com.ibm.syncml4j.dm.DFProperty;
import com.ibm.syncml4j.dm.Node;
import com.ibm.syncml4j.dm.Tree;
import com.ibm.syncml4j.util.StorableInput;
import com.ibm.syncml4j.util.StorableOutput;

import java.io.IOException;

public class CorrelaterLeaf extends AbstractLeaf {
	protected LogTracker log = OSGiAgentBundleActivator.log;

	protected Object value = null;
	/**
	 * False only until the first setValuePrim call; the constructor's call sets it, so each later
	 * write sends an event.
	 */
	private boolean done = false;

	public CorrelaterLeaf() {
		super();
		log.log(log.DEBUG, "");
	}

	public CorrelaterLeaf(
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
		log.log(log.DEBUG, "ENTRY");

		// Going through setValueImpl means a format outside 0 to 6 fails with 415 during
		// construction.
		setValueImpl(false, aFormat, aDefaultType, aValue);

		log.log(log.DEBUG, "EXIT");
	}

	protected String getValueImpl() {
		return (null == value) ? null : value.toString();
	}

	public int getSize() {
		return (null == value) ? 0 : value.toString().length();
	}

	protected Memento setValueImpl(boolean aPreserve, int aFormat, String aType, String aValue) {
		Node.NodeMemento aMe = null;
		int theFormat = (-1 == aFormat) ? 0 : aFormat;

		if (theFormat >= 0 && theFormat <= 6) {
			if (aPreserve) {
				aMe = new Node.NodeMemento(this, 10, value);
				aMe.format = super.format;
				aMe.mimeType = ((Node) this).mimeType;
			}
			try {
				setValuePrim(aValue);
				return aMe;
			} catch (Exception e) {
				throw new SyncMLException(415);
			}
		}
		throw new SyncMLException(415);
	}

	private void setValuePrim(String aValue) {
		
		log.log(log.DEBUG, "ENTRY");
		log.log(log.DEBUG, "aValue: " + aValue);			
		
		switch (super.format) {
			case 0 :
			case 2 :
			case 4 :
			case 5 :
				value = aValue;
				break;

			case 1 :
				value = new Boolean("true".equals(aValue));
				break;

			case 3 :
				value = new Integer(Integer.parseInt(aValue));
				break;

			case 6 :
				value = null;
				break;

			default :
				break;
		}
		
		if ( done == false ) {
			done=true;
		} else {
			// value has been set, send the event
			log.log(log.DEBUG, "Sending correlater event..." );
			// getValueImpl reads the newly converted value before it is replaced; each status
			// getter resets its node after reading it, so an event with no newer status carries
			// "0".
			OSGiAgentServiceImpl.sendEvent(new com.ibm.osg.service.osgiagent.OSGiEventObject(this, "CORRELATER", getValueImpl(), getStatusCode(), getStatusMessage() ));
			
			// set the value to ZERO
			value = "0";
		}
		log.log(log.DEBUG, "EXIT");
	}

	protected void reset(Node.NodeMemento aMem) {
		super.format = aMem.format;
		((Node) this).mimeType = aMem.mimeType;
		value = aMem.value;
	}

	public void read(StorableInput aInput) throws IOException {
		super.read(aInput);
		// Whatever was saved, a loaded leaf starts as plain text "0".
		super.format = 0;
		value = "0";
	}

	public void write(StorableOutput aOutputStream) throws IOException {
		super.write(aOutputStream);
	}

		
	/**
	 * getStatusCode()
	 * Reads the client command status code and resets it to "0".
	 */ 
	private String getStatusCode(){
		
		log.log(log.DEBUG, "ENTRY");
		String code=null;
		
		Node node = OSGiAgentServiceImpl.fTree.getNode("./OSGi/ClientCommandStatus/Code");
		
		// A missing node gives null and resets nothing.
		if (node == null) {	
			log.log(log.DEBUG, "Code node does not exist!");
		
		} else {
			code = node.getValue(null);
			
			// reset for next request
			node.setValue(false, 0, OSGiAgentConstants.textplain, "0", null);
		}
			
		log.log(log.DEBUG, "value: " + code);
				
		log.log(log.DEBUG, "EXIT");
		return code;
	}
	
	/**
	 * getStatusMessage()
	 * Reads the client command status message and resets it to "0".
	 */ 
	private String getStatusMessage(){
		
		log.log(log.DEBUG, "ENTRY");
	
		String message=null;
		
		Node node = OSGiAgentServiceImpl.fTree.getNode("./OSGi/ClientCommandStatus/Message");
		
		// A missing node gives null and resets nothing, as in getStatusCode.
		if (node == null) {	
			log.log(log.DEBUG, "Message node does not exist!");
		} else {
			message = node.getValue(null); 
			
			// reset for next request
			node.setValue(false, 0, OSGiAgentConstants.textplain, "0", null);
		}
			
		log.log(log.DEBUG, "value: " + message);
				
		log.log(log.DEBUG, "EXIT");
		return message;
	}
	
}
