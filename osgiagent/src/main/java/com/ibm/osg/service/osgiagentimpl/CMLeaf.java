/*
 * Holds a typed leaf value and copies it into the ConfigurationAdmin configuration whose pid is
 * the parent node's name, under a property named after this leaf. setValueImpl checks the format,
 * can snapshot the old value for reset, converts the text through setValuePrim, and on alternate
 * calls writes the configuration through setDictionary. The bundle context, ConfigurationAdmin
 * service and log come from the activator's static fields.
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
import java.util.Dictionary;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

public class CMLeaf extends AbstractLeaf {
	protected LogTracker log = OSGiAgentBundleActivator.log;
	private BundleContext bc = OSGiAgentBundleActivator.bc;
	private ConfigurationAdmin cmAdmin = OSGiAgentBundleActivator.configAdminService;

	/**
	 * Holds a String, Boolean, Integer or null depending on the format; the getters and getSize
	 * use its text form.
	 */
	protected Object value = null;
	/**
	 * Flips on each setValueImpl call; while false, the next call writes the configuration.
	 */
	private boolean done = false;

	public CMLeaf() {
		super();
	}

	public CMLeaf(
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
		log.log(log.DEBUG, "aName: " + aName + " aValue: " + aValue);
		// The constructor only converts the value, so it neither writes the configuration nor
		// flips done.
		setValuePrim(aValue);
	}

	protected String getValueImpl() {
		log.log(log.DEBUG, "return: " + value);
		return (null == value) ? null : value.toString();
	}

	public int getSize() {
		// Length of the text form, so Boolean true gives 4 and Integer 42 gives 2.
		return (null == value) ? 0 : value.toString().length();
	}

	protected Memento setValueImpl(boolean aPreserve, int aFormat, String aType, String aValue) {
		Node.NodeMemento aMe = null;
		// A format of -1 counts as 0; only 0 to 6 are accepted, and anything else fails with 415.
		int theFormat = (-1 == aFormat) ? 0 : aFormat;

		if (theFormat >= 0 && theFormat <= 6) {
			if (aPreserve) {
				// Key 10 with the old value, format and MIME type is what reset later restores.
				aMe = new Node.NodeMemento(this, 10, value);
				aMe.format = super.format;
				aMe.mimeType = ((Node) this).mimeType;
			}
			try {
				setValuePrim(aValue);
			} catch (Exception e) {
				throw new SyncMLException(415);
			}

			// the configuration is written on every other call
			if (done == false) {
				done = true;
				setDictionary();
			}
			else {
				done = false;
			}
			return aMe;
		}
		throw new SyncMLException(415);
	}

	protected void setValuePrim(String aValue) {
		// Conversion follows the node's stored format field, not the format passed to
		// setValueImpl.
		switch (super.format) {
			case 0 :
			case 2 :
			case 4 :
			case 5 :
				value = aValue;
				break;

			case 1 :
				// Any text other than exactly "true", including null, gives false.
				value = new Boolean("true".equals(aValue));
				break;

			case 3 :
				// Null or non-numeric text throws NumberFormatException, which setValueImpl
				// reports as 415.
				value = new Integer(Integer.parseInt(aValue));
				break;

			case 6 :
				value = null;
				break;

			default :
				break;
		}
	}

	protected void reset(Node.NodeMemento aMem) {
		super.format = aMem.format;
		((Node) this).mimeType = aMem.mimeType;
		value = aMem.value;
	}

	public void read(StorableInput aInput) throws IOException {
		super.read(aInput);
	}

	public void write(StorableOutput aOutputStream) throws IOException {
		super.write(aOutputStream);
	}

	protected String getMyValue() {				
		log.log(log.DEBUG, "returing: " + value);
		return (null == value) ? null : value.toString();
	}

	/**
	 * Stores this leaf's value in the configuration whose pid is the parent node's name.
	 */
	private void setDictionary(){
		String location = null;
		
		String pid = this.getParent().toString();
		log.log(log.DEBUG, "pid: " + pid);
		
		Dictionary props = null;
			
		try{
			// The matching service only supplies its bundle's location; if none matches, the
			// location stays null.
			ServiceReference[] sr = bc.getServiceReferences(null, "(service.pid="+pid+")" );

			if ( sr == null ){ 
				log.log(log.DEBUG, "Service ref was not found, update failed!");
			}else{
				ServiceReference ref = sr[0];
				if ( ref == null) {
					log.log(log.DEBUG, "Service ref is null, update failed!");
				}else{
					location = ref.getBundle().getLocation();
				}
			}
		
			try{
				Configuration conf = null;
				
				conf = cmAdmin.getConfiguration(pid,location);
	                	
				// get the properties
				props = conf.getProperties();
				log.log(log.DEBUG, "cprops: " + props);
        	
				if ( props == null){
					log.log(log.DEBUG, "Config properties not found.");
					// Thrown inside the inner try, so the catch below rethrows this 404 unchanged.
					throw new SyncMLException(404);
				}else{
					log.log(log.DEBUG, "Found config properties, saving value: " + value.toString());
        				
					// set the value
					props.put( this.toString(), value ); 
        				
					// update
					conf.update(props);         		
				}
			}catch (Exception te){
				log.log(log.DEBUG, "Exception" , te);
				// Other failures, such as a failed update, are reported as 500.
				throw (te instanceof SyncMLException) ? (SyncMLException) te : new SyncMLException(500);
			}
		} catch (InvalidSyntaxException se) {
			log.log(log.DEBUG, "Exception" , se);
			throw new SyncMLException(500);
		}
		
		log.log(log.DEBUG, "EXIT");
		return;
	}
	
	
}
